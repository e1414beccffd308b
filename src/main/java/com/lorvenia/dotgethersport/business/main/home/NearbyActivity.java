/*
 * Shows a custom-styled map centered on the device's position and places nearby activities on it
 * as clustered markers. Once the map finishes loading, the activity takes one battery-saving
 * location fix. A successful fix moves the camera, shows the city and posts the coordinates to the
 * server, and the server's answer starts the nearby-activities request. The parsed results become
 * cluster items for a new ClusterManager, whose icon and click callbacks call back into this
 * activity. Tapping a cluster of one party opens that party's detail, and a larger cluster opens a
 * dimmed bottom popup listing its parties.
 */
package com.lorvenia.dotgethersport.business.main.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.StorageDirs;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.NearbySportListBean;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.support.cluster.ClusterClickListener;
import com.lorvenia.dotgethersport.support.cluster.ClusterIconProvider;
import com.lorvenia.dotgethersport.support.cluster.ClusterItem;
import com.lorvenia.dotgethersport.support.cluster.ClusterManager;
import com.lorvenia.dotgethersport.support.cluster.PartyClusterItem;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyActivity extends AppCompatActivity implements View.OnClickListener {
    
    private TextureMapView mapView;
    private TextView cityText;
    private AMap map;
    /**
     * Coordinates of the last successful fix. They stay 0 until the first fix arrives, and both
     * moveCameraToLocation and uploadLocation read them.
     */
    private double latitude;
    private double longitude;
    /**
     * This value is in dp and is converted to pixels with dpToPx before it reaches the
     * ClusterManager.
     */
    private int clusterSize = 50;
    /**
     * Holds at most four icons, one for each size bucket chosen in getClusterIcon, and each is
     * created the first time it is needed.
     */
    private Map<Integer, Drawable> drawableCache = new HashMap<>();
    /**
     * Each showPartiesPopup call replaces this, so dismissPopup closes whichever popup was created
     * last.
     */
    private PopupWindow popupWindow;
    /**
     * Each list of activities that is shown gets a new instance here.
     */
    private ClusterManager clusterManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        mapView = findViewById(R.id.mv_home_map);
        // The map view must get onCreate with the saved state before initMap calls getMap, which
        // is why initMap runs after this line.
        mapView.onCreate(savedInstanceState);
        initViews();
        initMap();
    }
    
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_nearby_back);
        cityText = (TextView) findViewById(R.id.tv_home_city);
        ImageTextView refresh = (ImageTextView) findViewById(R.id.itv_home_refresh);
        ImageTextView self = (ImageTextView) findViewById(R.id.itv_home_self);
        
        back.setOnClickListener(this);
        refresh.setOnClickListener(this);
        self.setOnClickListener(this);
    }
    
    protected void initMap() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        setTransparentStatusBar();
        map = mapView.getMap();
        // The style file is read from the app's storage root. The path is only set here, with no
        // check that the file exists.
        String customMapPath = StorageDirs.getInstance(this).getRootDir().getAbsolutePath() + File.separatorChar + "style.data";

        map.setCustomMapStylePath(customMapPath);
        // Turning custom style on applies the file set above to the map.
        map.setMapCustomEnable(true);
        // Locating waits for the load callback, so the first camera move happens on a map that has
        // finished loading.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                onMapLoadedLocate();
            }
        });
        initMyLocation();
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_nearby_back:
                finish();
                break;
            // Refresh repeats only the activity request and reuses the coordinates already
            // uploaded. The self button takes a new fix instead, which again moves the camera,
            // uploads the position and reloads the list.
            case R.id.itv_home_refresh:
                loadNearbyActivities();
                break;
            case R.id.itv_home_self:
                startLocation();
                break;
            default:
                break;
        }
    }
    
    private void initMyLocation() {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        // A negative margin moves the map logo below its default bottom position.
        uiSettings.setLogoBottomMargin(-50);
        
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // SHOW mode draws the location dot without moving the camera. Centering is done by
        // moveCameraToLocation after each fix.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        View iconRoot = View.inflate(this, R.layout.item_self_position, null);
        // The inflated layout is rendered into a bitmap that serves as the location icon.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(iconRoot));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.color_text_13));
        // With a stroke width of zero, the accuracy circle shows only its fill color.
        myLocationStyle.strokeWidth(0);
        map.setMyLocationStyle(myLocationStyle);
        map.setMyLocationEnabled(true);
    }
    
    private void onMapLoadedLocate() {
        startLocation();
    }
    
    /**
     * Each call builds a new client set up for one fix in battery-saving mode, and its listener
     * handles that single result.
     */
    private void startLocation() {
        //初始化client
        AMapLocationClient locationClient = new AMapLocationClient(this);
        //设置定位参数
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置定位模式为低功耗模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // In one-shot mode the client stops after its first result, so getting another fix takes
        // another call to this method.
        option.setOnceLocation(true);
        // 设置定位参数
        locationClient.setLocationOption(option);
        
        // 设置定位监听
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation == null)
                    return;
                // An error code of 0 marks a valid fix. Any other code only logs the code and
                // message, so the previous coordinates, city text and camera stay as they were.
                if (aMapLocation.getErrorCode() == 0) {
                    latitude = aMapLocation.getLatitude();
                    longitude = aMapLocation.getLongitude();
                    cityText.setText(aMapLocation.getCity());
                    // Both calls read the fields set just above. The upload's answer is what
                    // starts loading activities.
                    moveCameraToLocation();
                    uploadLocation();
                } else {
                    Logger.log("location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        });
        
        // 启动定位
        locationClient.startLocation();
    }
    
    private void moveCameraToLocation() {
        LatLng latLng = new LatLng(latitude, longitude);
        // changeLatLng keeps the current zoom, so a separate zoomTo 16 follows it. Both moves are
        // instant, not animated.
        CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(latLng);
        map.moveCamera(cameraUpdate);
        cameraUpdate = CameraUpdateFactory.zoomTo(16.0F);
        map.moveCamera(cameraUpdate);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The map view needs each lifecycle call passed on so it can pause and resume its
        // rendering and release itself in onDestroy.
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
    
    private void uploadLocation() {
        JSONObject jsonObject = new JSONObject();
        // put throws JSONException only for numbers that aren't finite. In that case the catch
        // prints the stack trace and the object is sent with whatever fields were put before the
        // failure.
        try {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The nearby list is requested from inside the response callback, so activities load only
        // after the server has answered the location post. A failed post is logged and loads
        // nothing.
        HttpClient.post("https://api.sportclub.example/api/v1/member/members/location", jsonObject.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
            }
            
            @Override
            public void onResponse(int statusCode, final String response) {
                Logger.log(response);
                loadNearbyActivities();
            }
        });
    }
    
    private void loadNearbyActivities() {
        HttpClient.get("https://api.sportclub.example/api/v1/activity/activities/nearest", new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
            }
            
            @Override
            public void onResponse(int statusCode, final String response) {
                Logger.log(response);
                // The callback may arrive off the main thread, so parsing and all map updates are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NearbySportListBean bean = NearbySportListBean.getBean(response);
                        showNearbyActivities(bean);
                    }
                });
            }
        });
    }
    
    private void showNearbyActivities(NearbySportListBean bean) {
        // Passing true keeps the my-location overlay while removing the markers of the previous
        // activity list.
        map.clear(true);
        List<ClusterItem> clusterItemList = new ArrayList<>();
        for (int i = 0; i < bean.results.size(); i++) {
            PartyDetailBean partyDetailBean = bean.results.get(i);
            // The false flag skips LatLng's range check, so the server's coordinates are used
            // exactly as given.
            LatLng latLng = new LatLng(partyDetailBean.latitude, partyDetailBean.longitude, false);
            ClusterItem clusterItem = new PartyClusterItem(latLng, partyDetailBean);
            clusterItemList.add(clusterItem);
        }
        // The cluster size goes in as pixels: 50dp at density 3.0 becomes 150px.
        clusterManager = new ClusterManager(map, clusterItemList, dpToPx(this, clusterSize), this);
        // Both callbacks forward to methods of this activity, so icon caching and click handling
        // stay in one place.
        clusterManager.setIconProvider(new ClusterIconProvider() {
            @Override
            public Drawable getClusterIcon(int count) {
                return NearbyActivity.this.getClusterIcon(count);
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClusterClick(Marker marker, List<ClusterItem> clusterItems) {
                NearbyActivity.this.onClusterClick(marker, clusterItems);
            }
        });
    }
    
    public void onClusterClick(Marker marker, List<ClusterItem> clusterItems) {
        // The list must not be empty. One item opens that party's detail by id, and two or more
        // open the picker popup listing them.
        if (clusterItems.size() > 1) {
            showPartiesPopup(clusterItems);
        } else {
            Navigator.openPartyDetail(this, clusterItems.get(0).getPartyDetail().id);
        }
    }
    
    /**
     * Icons are grouped into buckets, not made per count. A count of 1 uses the marker image, 2–4
     * a circle of 40dp radius, 5–9 of 50dp and 10 and up of 60dp. Cache keys 1–4 name these
     * buckets, so every cluster in a bucket shares one Drawable instance. A count of 0 or below
     * falls into the 2–4 bucket.
     */
    public Drawable getClusterIcon(int clusterNum) {
        Drawable drawable;
        if (clusterNum == 1) {
            drawable = drawableCache.get(1);
            if (drawable == null) {
                Resources resources = getApplication().getResources();
                drawable = resources.getDrawable(R.mipmap.icon_openmap_mark);
                drawableCache.put(1, drawable);
            }
        } else if (clusterNum < 5) {
            // At density 2.0 the 40dp radius is 80px, which gives a 160×160 bitmap. The radius is
            // computed on every call but used only while the bucket has no icon yet.
            int radius = dpToPx(getApplicationContext(), 40);
            drawable = drawableCache.get(2);
            if (drawable == null) {
                drawable = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(2, drawable);
            }
        } else if (clusterNum < 10) {
            int radius = dpToPx(getApplicationContext(), 50);
            drawable = drawableCache.get(3);
            if (drawable == null) {
                drawable = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(3, drawable);
            }
        } else {
            int radius = dpToPx(getApplicationContext(), 60);
            drawable = drawableCache.get(4);
            if (drawable == null) {
                drawable = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(4, drawable);
            }
        }
        return drawable;
    }
    
    private Bitmap createCircleBitmap(int radius, int color) {
        // The bitmap is twice the radius on each side. A new ARGB_8888 bitmap starts fully
        // transparent, so only the disc drawn below is visible.
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        // The oval bounds match the bitmap, so a 360-degree sweep that includes the center fills a
        // full circle touching all four edges.
        final RectF rectF = new RectF(0, 0, radius * 2, radius * 2);
        // Set the paint color
        paint.setColor(color);
        
        // Draw the oval for main bubble
        canvas.drawArc(rectF, 0, 360, true, paint);
        return bitmap;
    }
    
    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 50dp at density 0.75 is 37.5, plus 0.5 is 38.0, which becomes 38.
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * The window is dimmed before the popup shows. The dismiss listener restores full opacity
     * however the popup closes, including after a party is picked.
     */
    private void showPartiesPopup(List<ClusterItem> clusterItems) {
        // setWindowAlpha with 0.7 lowers the window's opacity and turns on dim-behind before the
        // popup appears.
        setWindowAlpha(0.7f);
        View popupView = View.inflate(this, R.layout.popupwindow_nearby_members, null);
        popupWindow = new PopupWindow(popupView);
        // Focusable together with outside-touchable lets a tap outside the popup or the back key
        // close it, and closing it runs the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The transparent background lets outside touches dismiss the popup on older platform
        // versions without drawing any color of its own.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        TextView countText = popupView.findViewById(R.id.tv_popupwindow_nearby_members_count);
        RecyclerView partyList = popupView.findViewById(R.id.rv_popupwindow_nearby_members);
        partyList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The count is the number of parties in the tapped cluster, for example "3" for three
        // items.
        countText.setText("" + clusterItems.size());
        
        final RecommendAdapter partyAdapter = new RecommendAdapter(this);
        partyList.setAdapter(partyAdapter);
        // Party details are copied in cluster order, so each adapter position matches the same
        // index in clusterItems.
        ArrayList<PartyDetailBean> parties = new ArrayList<>();
        for (int i = 0; i < clusterItems.size(); i++) {
            ClusterItem clusterItem = clusterItems.get(i);
            parties.add(clusterItem.getPartyDetail());
        }
        partyAdapter.addItems(parties);
        
        partyAdapter.setOnItemClickListener(new RecommendAdapter.RecommendClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Dismissing first restores window opacity through the dismiss listener, and only
                // then does the detail screen open for the tapped row.
                dismissPopup();
                Navigator.openPartyDetail(NearbyActivity.this, partyAdapter.items.get(position).id);
            }
        });
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        
        // The popup is anchored at the bottom of the screen at full width, and its content sets
        // its height.
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
    }
    
    protected void dismissPopup() {
        // This closes the popup from the latest showPartiesPopup call, so one must have been shown
        // first.
        popupWindow.dismiss();
    }
    
    /**
     * @param alpha 透明度
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        // The exact float comparison works because callers pass the literal 1f. A value of 1f
        // clears dim-behind and 0.7f sets it, then setAttributes applies alpha and flags together.
        if (lp.alpha == 1f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(lp);
    }
    
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // These flags let the layout extend under the status bar, so the map fills the screen
            // top behind a transparent bar. Below API 21 the window is left unchanged.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
