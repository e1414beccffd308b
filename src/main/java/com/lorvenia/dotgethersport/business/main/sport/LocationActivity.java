/*
 * Shows one party's place on an AMap map, reading the party bean from the serializable extra
 * "bean". The map gets a custom style file and the user's own location layer. Once the map reports
 * it has loaded, the camera centers on the party at zoom 16 and a single marker carries its title
 * and location. The TextureMapView needs the activity lifecycle forwarded to it, which onCreate,
 * onResume, onPause and onDestroy do; the back button finishes the activity.
 */
package com.lorvenia.dotgethersport.business.main.sport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.StorageDirs;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.io.File;

public class LocationActivity extends AppCompatActivity implements View.OnClickListener{

    private TextureMapView mapView;

    private AMap map;

    private PartyDetailBean party;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        mapView = findViewById(R.id.mv_location_map);
        // The map view must receive onCreate with the saved state before initMap calls getMap.
        mapView.onCreate(savedInstanceState);

        initBackButton();
        // Reads the party before initMap runs, so the loaded callback, which reads the party's
        // coordinates, finds it set.
        loadPartyFromIntent();
    }

    protected void initBackButton(){
        ImageTextView backButton = findViewById(R.id.itv_location_back);
        backButton.setOnClickListener(this);
    }

    protected void loadPartyFromIntent(){
        Intent intent = getIntent();
        party = (PartyDetailBean) intent.getSerializableExtra("bean");
        initMap();
    }

    protected void initMap(){
        map = mapView.getMap();
        // The style comes from a file named style.data in the app's root storage directory. The
        // path is set first, then custom styling is switched on.
        String path = StorageDirs.getInstance(this).getRootDir().getAbsolutePath() + File.separatorChar + "style.data";
        map.setCustomMapStylePath(path);
        map.setMapCustomEnable(true);
        // Camera moves wait for this callback so they apply to a map that has finished loading.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                handleMapLoaded();
            }
        });
        setupLocationStyle();
    }

    private void handleMapLoaded(){
        moveCameraToParty();
    }

    //移动视图到活动的位置
    private void moveCameraToParty(){
        // Two separate camera updates: changeLatLng keeps the current zoom, then zoomTo sets 16
        // around the new center.
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(party.latitude, party.longitude)));
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        showPartyMarker();
    }

    private void setupLocationStyle() {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setLogoBottomMargin(-50);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        View iconView = View.inflate(this,R.layout.item_self_position,null);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(iconView));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.color_text_13));
        // A zero stroke removes the accuracy circle's outline, leaving only its fill color.
        myLocationStyle.strokeWidth(0);
        map.setMyLocationStyle(myLocationStyle);
        // Enabled after the style is set, so the custom icon is used from the start.
        map.setMyLocationEnabled(true);
    }

    private void showPartyMarker(){
        // Clears earlier overlays before adding the one marker, so repeated loads do not stack
        // markers.
        map.clear(true);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(party.latitude, party.longitude));
        markerOptions.title(party.title);
        markerOptions.snippet(party.location);
        map.addMarker(markerOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.itv_location_back:{
                finish();
            } break;
        }
    }
}
