/*
 * Lets the user compose a moment from text, picked photos and an optional place, then publishes
 * it. Picked images sit in imageBeans behind a fixed add tile at index 0. The place arrives
 * through an EventBus event, and setLocationMode switches between the empty and the filled
 * location rows. On submit, each photo is uploaded as an AVFile in the background and its URL is
 * stored in imagePaths; once every slot is filled, postMoment sends text, photo URLs and place as
 * JSON. A 201 answer broadcasts MomentRemovedEvent and closes the screen.
 */
package com.lorvenia.dotgethersport.business.main;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.SaveCallback;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.business.main.sport.add.AddPartyImageAdapter;
import com.lorvenia.dotgethersport.business.main.sport.add.AddressChooseActivity;
import com.lorvenia.dotgethersport.support.dialog.LoadingDialog;
import com.lorvenia.dotgethersport.support.event.MomentRemovedEvent;
import com.lorvenia.dotgethersport.support.event.OfflineAddressChooseEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.AddPartyImageBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMomentsActivity extends BaseActivity {


    private RecyclerView rvImages;
    private EditText contentEdit;

    private ArrayList<AddPartyImageBean> imageBeans;
    private AddPartyImageAdapter imageAdapter;
    //添加和显示图片选择
    public static int requestCodeImage = 1;
    private LinearLayoutManager layoutManager;
    //位置
    private LinearLayout llLocationChoose; //没有选定位置
    private LinearLayout llLocation; //已经选定位置
    private TextView tvLocation; //位置名称
    /**
     * Set only by onOfflineAddressChooseEvent, and read in postMoment only while hasLocation is
     * true.
     */
    private PoiItem poiItem;

    //已经上传的照片地址字符串数组，用于提交
    private ArrayList<String> imagePaths;

    //加载条
    private LoadingDialog loadingDialog;

    @Override
    protected int getLayoutId() {
        // Subscribes this screen to OfflineAddressChooseEvent; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
        return R.layout.activity_add_moments;
    }

    @Override
    protected void initViews() {
        ImageTextView ivBack = (ImageTextView) findViewById(R.id.itv_add_moments_back);
        rvImages = (RecyclerView) findViewById(R.id.rv_add_moments);
        // A horizontal strip, so the add tile and the photos scroll sideways; scrollToFirstImage
        // works through this manager.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvImages.setLayoutManager(layoutManager);
        contentEdit = (EditText) findViewById(R.id.edt_add_moments_content);
        TextView submitText = (TextView) findViewById(R.id.tv_add_moments_submit);
        TextView tvAgreement = (TextView) findViewById(R.id.tv_add_moments_agreement);
        //背景容器，点击后弹出键盘
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_container);
        llLocationChoose = (LinearLayout) findViewById(R.id.ll_add_moments_location_choose);
        llLocation = (LinearLayout) findViewById(R.id.ll_add_moments_location);
        tvLocation = (TextView) findViewById(R.id.tv_add_moments_location);
        ImageTextView itvLocationClear = (ImageTextView) findViewById(R.id.itv_add_moments_location_x); //清除位置

        ivBack.setOnClickListener(this);
        submitText.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
        llContainer.setOnClickListener(this);
        llLocationChoose.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        itvLocationClear.setOnClickListener(this);
    }

    @Override
    protected void initData() {

        // Starts with the "choose location" row shown and hasLocation false.
        setLocationMode(false);

        imageAdapter = new AddPartyImageAdapter(this);
        rvImages.setAdapter(imageAdapter);
        imageBeans = new ArrayList<>();

        // This tile stays at index 0 and opens the picker; photos are added after it, so
        // imageBeans.size() - 1 is the photo count.
        AddPartyImageBean addBean = new AddPartyImageBean();
        addBean.isAdd = true;
        imageBeans.add(addBean);

        imageAdapter.setData(imageBeans);
        imageAdapter.setListener(new AddPartyImageAdapter.AddPartyImageListener() {
            @Override
            public void onItemClick(AddPartyImageBean bean, int position) {

                // Only the add tile reacts to a tap. The picker opens while the list has fewer
                // than nine entries, tile included; with eight photos the list holds nine and the
                // toast appears instead.
                if (imageBeans.get(position).isAdd) {
                    if (imageBeans.size() < 9) {
                        openImagePicker();
                    } else {
                        Toast.makeText(AddMomentsActivity.this, "最多添加9张", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onItemDelete(AddPartyImageBean bean, int position) {
                // The position indexes imageBeans directly, and the change is then pushed to the
                // adapter.
                imageBeans.remove(position);
                imageAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.itv_add_moments_back:
                finish();
                break;
            // A tap on the blank background focuses the text box and asks the input method to show
            // the keyboard.
            case R.id.ll_container:
                contentEdit.setFocusable(true); //设置输入框可聚集
                contentEdit.setFocusableInTouchMode(true);//设置触摸聚焦
                contentEdit.requestFocus();//请求焦点
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(contentEdit, 0);
                break;
            // Both the empty and the filled location rows open the chooser; the pick comes back as
            // OfflineAddressChooseEvent, not as an activity result.
            case R.id.ll_add_moments_location_choose:
            case R.id.tv_add_moments_location:
                Navigator.startActivity(this, AddressChooseActivity.class);
                break;
            case R.id.itv_add_moments_location_x:
                // Hides the filled row so postMoment leaves out geo; poiItem itself is kept until
                // the next pick.
                setLocationMode(false);
                break;
            case R.id.tv_add_moments_submit:
                submit();
                break;
            case R.id.tv_add_moments_agreement:
                Navigator.openWebPage(this, "http://www.app.example/supports/service-agreement.html");
                break;
        }

    }

    /**
     * Whether a place is attached; it changes only through setLocationMode.
     */
    private boolean hasLocation;


    //设置位置的状态
    private void setLocationMode(boolean hasLocation) {
        this.hasLocation = hasLocation;
        if (hasLocation) {
            llLocationChoose.setVisibility(View.GONE);
            llLocation.setVisibility(View.VISIBLE);
        } else {
            llLocationChoose.setVisibility(View.VISIBLE);
            llLocation.setVisibility(View.GONE);
        }
    }

    /**
     * 打开图片选择界面
     */
    private void openImagePicker() {
        startActivityForResult(new Intent(this, ImageGridActivity.class), requestCodeImage);
    }

    /**
     * 滑动到第一张图片
     */
    private void scrollToFirstImage() {
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * 添加图片到界面上
     */
    private void addSelectedImages(ArrayList<ImageItem> selectImages) {
        //先将图片添加到列表中
        for (int i = 0; i < selectImages.size(); i++) {
            AddPartyImageBean selectImageBean = new AddPartyImageBean();
            selectImageBean.path = selectImages.get(i).path;
            // Each new photo goes to index 1, just after the add tile, so a batch ends up
            // reversed: from [add], picking A then B gives [add, A] and then [add, B, A].
            if (imageBeans.size() > 1) {
                imageBeans.add(1, selectImageBean);
            } else {
                imageBeans.add(selectImageBean);
            }
            // The adapter is refreshed and scrolled to the start for every item, so the newest
            // photo is in view.
            imageAdapter.setData(imageBeans);
            scrollToFirstImage();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //如果有返回值，显示到image中
        if (resultCode == 1004) {
            //添加图片返回
            if (data != null && requestCode == requestCodeImage) {
                // The picker returns the chosen items as a serialized ArrayList under
                // "extra_result_items".
                ArrayList<ImageItem> addImages = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                addSelectedImages(addImages);
            } else {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 提交
     */
    private void submit() {

        String content = contentEdit.getText().toString();

        // Empty text with only the add tile left means there is nothing to publish; text alone or
        // photos alone is enough.
        if (TextUtils.isEmpty(content) && imageBeans.size() == 1) {
            Toast.makeText(this, "不能发布完全是空信息的动态", Toast.LENGTH_SHORT).show();
        } else {
            uploadImagesAndPost();
        }
    }

    /**
     * 上传图片并且post动态内容
     */
    private void uploadImagesAndPost() {

        // This dialog is dismissed when the post answers or an image cannot be uploaded.
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();

        // Reset on every submit. It holds one slot per image, in display order, filled with the
        // uploaded URL as each save completes.
        imagePaths = new ArrayList<>(Collections.nCopies(imageBeans.size() - 1, (String) null));
        // With no photos imagePaths is empty, so the moment is posted at once with an empty photos
        // array.
        if (imageBeans.size() < 2) {
            postMoment();
        } else {

            try {
                for (int i = 1; i < imageBeans.size(); i++) {
                    // Uploads are named by list index, so the first photo after the tile becomes
                    // "moments_1.jpg", and slot = i - 1 maps it to imagePaths index 0.
                    final AVFile file = AVFile.withAbsoluteLocalPath("moments_" + i + ".jpg", imageBeans.get(i).path);
                    final int slot = i - 1;
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // Saves finish in any order; each URL goes to its image's slot. A failed
                            // save releases the screen and nothing is posted.
                            Logger.log(file.getUrl());
                            if (e != null) {
                                loadingDialog.dismiss();
                                return;
                            }
                            imagePaths.set(slot, file.getUrl());
                            //判断是否这是最后一张，如果是则提交动态
                            if (!imagePaths.contains(null)) {
                                postMoment();
                            }
                        }
                    });
                }
            } catch (IOException err) {
                err.printStackTrace();
                loadingDialog.dismiss();
            }
        }

    }

    /**
     * POST动态到服务器
     */
    private void postMoment() {

        //组装
        String content = contentEdit.getText().toString();
        // The body holds content, a photos array of {"url": ...} objects and, when a place is
        // attached, a geo object with its title, latitude and longitude.
        JSONArray photos = new JSONArray();
        JSONObject jsonValue = new JSONObject();

        try {

            // Photos go out in imagePaths order, the order they are shown in.
            for (int i = 0; i < imagePaths.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("url", imagePaths.get(i));
                photos.put(i, item);
            }

            jsonValue.put("content", content);
            jsonValue.put("photos", photos);

            if (hasLocation) {
                JSONObject geo = new JSONObject();
                geo.put("location", poiItem.getTitle());
                geo.put("latitude", poiItem.getLatLonPoint().getLatitude());
                geo.put("longitude", poiItem.getLatLonPoint().getLongitude());
                jsonValue.put("geo", geo);
            }

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // Only 201 counts as success; any other answer dismisses the dialog and keeps the form.
        HttpClient.post("https://game-api.app.example/api/v1/moment/moments", jsonValue.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String err) {
                Logger.log(err);
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(int code, String res) {
                Logger.log(res);
                if (code == 201) {
                    // On success, runOnUiThread carries out the dismiss, the broadcast and finish
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // Tells other EventBus subscribers that the moment list has changed
                            // once the new moment is created.
                            EventBus.getDefault().post(new MomentRemovedEvent());
                            finish();
                        }
                    });
                } else {
                    loadingDialog.dismiss();
                }
            }
        });
    }


      /* 事件处理 */

    /*位置回调*/
    @Subscribe
    public void onOfflineAddressChooseEvent(OfflineAddressChooseEvent event) {
        // Receives the place picked in the chooser; its title fills the location row and later
        // feeds the geo part of the post.
        poiItem = event.poiItem;
        tvLocation.setText(poiItem.getTitle());
        setLocationMode(true);

    }



    /* 销毁事件 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in getLayoutId, so the finished screen stops receiving location
        // events.
        EventBus.getDefault().unregister(this);
    }

}
