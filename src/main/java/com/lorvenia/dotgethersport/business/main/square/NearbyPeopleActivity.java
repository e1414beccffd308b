/*
 * Shows a map of nearby members filtered by gender and lets the user open their profiles. Once the
 * map has loaded, a single location fix stores the coordinates, sets the city label and centres
 * the camera, then posts the position to the server. When the server answers, the nearest-members
 * list is fetched and turned into clustered markers by ClusterManager. Tapping a cluster opens a
 * bottom list popup; tapping a single member opens a centred detail popup. The detail popup and
 * onClick share inviteCode, and both popups share popupWindow and the window dimming.
 */
package com.lorvenia.dotgethersport.business.main.square;

import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.StorageDirs;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.business.main.mine.setting.LocationSecretActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.NearbyListBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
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

/**
 * Acts as the click listener for its own buttons and for the detail container inside the member
 * popup.
 */
public class NearbyPeopleActivity extends AppCompatActivity implements View.OnClickListener {

    private TextureMapView mapView;
    private TextView mCityView;
    private TextView mMaleView;
    private TextView mFemaleView;
    private AMap map;
    /**
     * Written only by a successful location callback and read by moveToLocation and
     * uploadLocation; both stay 0.0 until the first fix arrives.
     */
    private double latitude;
    private double longitude;

    /**
     * Holds "0" or "1" once initMap has run, and is sent as the gender query parameter of the
     * nearby request.
     */
    private String gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_people);
        mapView = (TextureMapView) findViewById(R.id.mv_home_map);
        // The map view must receive onCreate with the saved state before getMap is used; onResume,
        // onPause and onDestroy are forwarded below for the same reason.
        mapView.onCreate(savedInstanceState);
        initViews();
        initMap();
    }

    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_nearby_people_back);
        mCityView = (TextView) findViewById(R.id.tv_home_city);
        mMaleView = (TextView) findViewById(R.id.tv_home_choose_male);
        mFemaleView = (TextView) findViewById(R.id.tv_home_choose_female);
        ImageTextView refresh = (ImageTextView) findViewById(R.id.itv_home_refresh);
        ImageTextView self = (ImageTextView) findViewById(R.id.itv_home_self);
        ImageTextView secret = (ImageTextView) findViewById(R.id.itv_home_secret);

        back.setOnClickListener(this);
        mMaleView.setOnClickListener(this);
        mFemaleView.setOnClickListener(this);
        refresh.setOnClickListener(this);
        self.setOnClickListener(this);
        secret.setOnClickListener(this);
    }

    protected void initMap() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        setupStatusBar();
        // The starting filter is the opposite of the user's own gender: a profile gender of "0"
        // selects index 1 (gender "1"), and any other value selects index 0 (gender "0").
        if (BaseApplication.getInstance().getProfile().profile.gender.equals("0")) {
            updateGenderSelection(1);
        } else {
            updateGenderSelection(0);
        }
        map = mapView.getMap();

        // The custom style file is read from the app's storage root and enabled before the map
        // finishes loading.
        String customStylePath = StorageDirs.getInstance(this).getRootDir().getAbsolutePath() + File.separatorChar + "style_people.data";
        map.setCustomMapStylePath(customStylePath);
        map.setMapCustomEnable(true);
        // Location is only requested after the map reports it has loaded, so the camera move in
        // the callback acts on a ready map.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                handleMapLoaded();
            }
        });
        initMyLocationStyle();
    }


    @Override
    public void onClick(View v) {
        // The gender buttons change the filter and refetch, refresh refetches with the current
        // filter without relocating, and self runs a new location fix and upload.
        switch (v.getId()) {
            case R.id.itv_nearby_people_back:
                finish();
                break;
            case R.id.tv_home_choose_male:
                updateGenderSelection(1);
                loadNearbyMembers();
                break;
            case R.id.tv_home_choose_female:
                updateGenderSelection(0);
                loadNearbyMembers();
                break;
            case R.id.itv_home_secret:
                Navigator.startActivity(this, LocationSecretActivity.class);
                break;
            case R.id.itv_home_refresh:
                loadNearbyMembers();
                break;
            case R.id.itv_home_self:
                locate();
                break;
            // This id belongs to the member popup's container, which registers this activity as
            // its listener; inviteCode is the one stored by the last showMemberPopup.
            case R.id.ll_nearby_detail_container:
                Navigator.openMemberDetail(this, inviteCode);
                break;
        }
    }

    /**
     * Both buttons are first reset to unselected grey, then one is highlighted; an index other
     * than 0 or 1 leaves both unselected and keeps the previous gender.
     */
    private void updateGenderSelection(int index) {
        mMaleView.setSelected(false);
        mMaleView.setTextColor(0xff8c8c8c);
        mFemaleView.setSelected(false);
        mFemaleView.setTextColor(0xff8c8c8c);
        switch (index) {
            case 0: // 女生
                mFemaleView.setSelected(true);
                mFemaleView.setTextColor(Color.WHITE);
                gender = "0";
                break;
            case 1: // 男生
                mMaleView.setSelected(true);
                mMaleView.setTextColor(Color.WHITE);
                gender = "1";
                break;
        }
    }

    private void initMyLocationStyle() {
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // A negative bottom margin pushes the map logo down past the bottom edge.
        settings.setLogoBottomMargin(-50);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The location style only shows the position marker, so moveToLocation moves the camera
        // itself.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(View.inflate(this, R.layout.item_self_position, null));
        myLocationStyle.myLocationIcon(descriptor);
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.color_text_13));
        myLocationStyle.strokeWidth(0.0f);
        map.setMyLocationStyle(myLocationStyle);
        map.setMyLocationEnabled(true);
    }

    private void handleMapLoaded() {
        locate();
    }

    /**
     * Each call builds a new one-shot client in battery-saving mode, so every tap on the self
     * button triggers a fresh fix, upload and reload.
     */
    private void locate() {
        AMapLocationClient client = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        option.setOnceLocation(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null result or a non-zero error code only logs; the coordinates keep their
                // previous values and no upload or reload happens.
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        latitude = aMapLocation.getLatitude();//获取纬度
                        longitude = aMapLocation.getLongitude();//获取经度
                        mCityView.setText(aMapLocation.getCity());
                        // The fields are set first because moveToLocation and uploadLocation both
                        // read them, not the callback's argument.
                        moveToLocation();
                        // 上传自己的位置信息
                        uploadLocation();
                    } else {
                        //ErrCode是错误码，errInfo是错误信息
                        Logger.log("location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                    }
                }
            }
        });
        client.startLocation();
    }

    private void moveToLocation() {
        // Two separate camera updates are applied: first the centre, then zoom level 16.
        LatLng latLng = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    /**
     * The remaining lifecycle callbacks are forwarded to the map view, which needs them to manage
     * its rendering.
     */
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

    private void uploadLocation() {
        // The body is {"latitude":…,"longitude":…}; org.json throws JSONException only for NaN or
        // infinite doubles, and then the object is posted without those keys.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.post("https://game-api.service.example/api/v1/member/members/location", jsonObject.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.log(errorMessage);
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // The nearby list is fetched only after the upload reaches onResponse, whatever
                // the response code; on onError nothing is reloaded.
                loadNearbyMembers();
            }
        });
    }

    private void loadNearbyMembers() {
        // The current gender is appended as the only query parameter, so a fetch always follows
        // the last button chosen.
        HttpClient.get("https://game-api.service.example/api/v1/member/members/nearest?gender=" + gender, new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.log(errorMessage);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                // Parsing and marker building are posted to the UI thread because they change the
                // map.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NearbyListBean bean = NearbyListBean.getBean(response);
                        showClusters(bean);
                    }
                });
            }
        });
    }

    private ClusterManager clusterManager;
    private int clusterSizeDp = 50;

    private void showClusters(NearbyListBean bean) {
        // clear(true) removes the previous markers while keeping the my-location overlay, so each
        // load replaces the former clusters.
        map.clear(true);

        // position and item
        List<ClusterItem> items = new ArrayList<>();
        for (int i = 0; i < bean.results.size(); i++) {
            ProfileBean profileBean = bean.results.get(i);
            // The false argument builds the LatLng without range checking, so server coordinates
            // are used as given.
            LatLng latLng = new LatLng(profileBean.location.latitude, profileBean.location.longitude, false);
            PartyClusterItem item = new PartyClusterItem(latLng, profileBean);
            items.add(item);
        }

        // A new manager is built on every load; the 50 dp cluster size is converted to pixels,
        // e.g. 150 px at density 3.
        clusterManager = new ClusterManager(map, items, dpToPx(this, clusterSizeDp), this);

        // Cluster icons come from getClusterIcon, which picks and caches a drawable by size
        // bucket.
        clusterManager.setIconProvider(new ClusterIconProvider() {
            @Override
            public Drawable getClusterIcon(int clusterSize) {
                return NearbyPeopleActivity.this.getClusterIcon(clusterSize);
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClusterClick(Marker marker, List<ClusterItem> clusterItems) {
                onMarkerClick(marker, clusterItems);
            }
        });
    }

    /**
     * A cluster with more than one member opens the list popup; otherwise the first and only
     * item's profile opens the detail popup.
     */
    public void onMarkerClick(Marker marker, List<ClusterItem> clusterItems) {
        if (clusterItems.size() > 1) {
            // 展示列表
            showMembersPopup(clusterItems);
        } else {
            // 展示详情
            showMemberPopup(clusterItems.get(0).getProfile());
        }
    }

    /**
     * Keyed by size bucket 1 to 4, not by exact size, so all clusters in one bucket share the same
     * Drawable instance.
     */
    private Map<Integer, Drawable> drawableCache = new HashMap<>();

    /**
     * Buckets: size 1 uses the marker image, 2–4 a 40 dp-radius circle, 5–9 50 dp, and 10 or more
     * 60 dp. For example, size 7 maps to key 3; at density 2 its radius is 100 px, giving a
     * 200×200 bitmap.
     */
    public Drawable getClusterIcon(int clusterSize) {
        Drawable clusterIcon = null;
        if (clusterSize == 1) {
            clusterIcon = drawableCache.get(1);
            if (clusterIcon == null) {
                clusterIcon = getApplication().getResources().getDrawable(R.mipmap.icon_openmap_mark);
                drawableCache.put(1, clusterIcon);
            }
        } else if (clusterSize < 5) {
            int radius = dpToPx(getApplicationContext(), 40);
            clusterIcon = drawableCache.get(2);
            if (clusterIcon == null) {
                clusterIcon = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(2, clusterIcon);
            }
        } else if (clusterSize < 10) {
            int radius = dpToPx(getApplicationContext(), 50);
            clusterIcon = drawableCache.get(3);
            if (clusterIcon == null) {
                clusterIcon = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(3, clusterIcon);
            }
        } else {
            int radius = dpToPx(getApplicationContext(), 60);
            clusterIcon = drawableCache.get(4);
            if (clusterIcon == null) {
                clusterIcon = new BitmapDrawable(null, createCircleBitmap(radius, getResources().getColor(R.color.color_text_4)));
                drawableCache.put(4, clusterIcon);
            }
        }
        return clusterIcon;
    }

    private Bitmap createCircleBitmap(int radius, int color) {
        // The bitmap is a square of side 2·radius; ARGB_8888 starts fully transparent, so only the
        // filled disc drawn below is visible and the corners stay clear.
        Bitmap bitmap = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        RectF rectf = new RectF(0, 0, 2 * radius, 2 * radius);
        paint.setColor(color);
        // A 360° sweep with useCenter true fills the whole oval, which is a circle because the
        // rect is square.
        canvas.drawArc(rectf, 0, 360, true, paint);
        return bitmap;
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating to round to the nearest pixel,
     * e.g. 50 dp at density 1.33 gives 66.5 + 0.5, so 67.
     */
    public int dpToPx(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }


    /**
     * Holds only the most recently shown popup; dismissPopup acts on this one.
     */
    private PopupWindow popupWindow;

    private void showMembersPopup(List<ClusterItem> clusterItems) {
        // Dims the activity window; the dismiss listener set below restores full opacity.
        setBackgroundAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_nearby_members, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is set so that outside touches and the back key can dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView total = (TextView) view.findViewById(R.id.tv_popupwindow_nearby_members_count);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_popupwindow_nearby_members);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The header shows the number of members in the tapped cluster.
        total.setText("" + clusterItems.size());
        NearbyMembersAdapter adapter = new NearbyMembersAdapter(this);
        list.setAdapter(adapter);
        ArrayList<ProfileBean> profiles = new ArrayList<>();
        for (int i = 0; i < clusterItems.size(); i++) {
            profiles.add(clusterItems.get(i).getProfile());
        }
        adapter.setData(profiles);
        // Choosing a member closes the list, which restores the alpha through its dismiss
        // listener, then opens the detail popup, which dims again.
        adapter.setOnMemberClickListener(new NearbyMembersAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(ProfileBean profileBean, int index) {
                dismissPopup();
                showMemberPopup(profileBean);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private String inviteCode;

    private void showMemberPopup(ProfileBean profileBean) {
        // Stored before the popup is shown so that the container's click in onClick opens this
        // member's detail.
        inviteCode = profileBean.invite_code;
        setBackgroundAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_nearby_result, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_nearby_detail_container);
        ImageView image = (ImageView) view.findViewById(R.id.iv_game_image);
        TextView name = (TextView) view.findViewById(R.id.tv_game_name);
        ImageTextView genderView = (ImageTextView) view.findViewById(R.id.itv_game_gender);
        TextView distance = (TextView) view.findViewById(R.id.tv_game_distance);
        TextView tag1 = (TextView) view.findViewById(R.id.tv_game_tag_1);
        TextView tag2 = (TextView) view.findViewById(R.id.tv_game_tag_2);
        TextView tag3 = (TextView) view.findViewById(R.id.tv_game_tag_3);
        TextView tag4 = (TextView) view.findViewById(R.id.tv_game_tag_4);
        ImageView authenticated = (ImageView) view.findViewById(R.id.iv_game_authentication);
        container.setOnClickListener(this);

        ImageLoader.loadAvatar(this, profileBean.profile.avatar, image);
        name.setText(profileBean.profile.nickname);
        if (profileBean.is_identified) {
            authenticated.setVisibility(View.VISIBLE);
        } else {
            authenticated.setVisibility(View.GONE);
        }
        // A gender other than "0" or "1" leaves the gender view with its layout text and color.
        switch (profileBean.profile.gender) {
            case "0":
                genderView.setText(R.string.female);
                genderView.setTextColor(0xfff7669a);
                break;
            case "1":
                genderView.setText(R.string.male);
                genderView.setTextColor(0xff2ea8e7);
                break;
        }
        distance.setText(profileBean.distance);
        tag1.setText(profileBean.profile.age);
        tag2.setText(profileBean.profile.hometown_detail.province);
        tag3.setText(profileBean.profile.star_sign);
        tag4.setText(profileBean.profile.job);


        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
        // The detail popup is centred, while the members list is anchored to the bottom.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    protected void dismissPopup() {
        popupWindow.dismiss();
    }


    //设置添加屏幕的背景透明度
    private void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // An alpha of exactly 1 clears the dim flag, and any other value sets it; setAttributes
        // then applies the change to the window.
        if (lp.alpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(lp);
    }

    private void setupStatusBar() {
        // On Lollipop and later the layout extends under a transparent status bar, so the map
        // fills the screen top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
