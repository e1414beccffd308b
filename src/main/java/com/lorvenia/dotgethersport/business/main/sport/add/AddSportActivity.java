/*
 * Builds and submits a new sport activity from one form. The user fills text fields, picks one
 * option in each of four collapsible choice groups, picks an address in another screen, and sets
 * start and end times in a popup of five wheels; the add tile accepts new photo picks only while
 * fewer than twelve photos are attached. Address and introduction come back as EventBus events
 * that update fields here. On submit the form is checked in a fixed order, each attached photo is
 * uploaded as an AVFile, and once every upload has reported back, the URLs and form values are
 * posted as one JSON object. A 201 reply opens a result popup whose confirm button leads to
 * MyPartyActivity, and a 400 reply shows the first field error found.
 */
package com.lorvenia.dotgethersport.business.main.sport.add;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.business.main.mine.MyPartyActivity;
import com.lorvenia.dotgethersport.business.main.party.WheelTextAdapter;
import com.lorvenia.dotgethersport.support.dialog.LoadingDialog;
import com.lorvenia.dotgethersport.support.event.OfflineAddressChooseEvent;
import com.lorvenia.dotgethersport.support.event.OnlineAddressChooseEvent;
import com.lorvenia.dotgethersport.support.event.PartyIntroductionSaveEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.AddPartyImageBean;
import com.lorvenia.dotgethersport.view.ImageTextView;
import com.lorvenia.dotgethersport.view.wheelview.OnWheelChangedListener;
import com.lorvenia.dotgethersport.view.wheelview.WheelView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields that are read at submit time; the selection ints and the picked date
 * parts are shared between the click handlers, the wheel listeners and submitActivity.
 */
public class AddSportActivity extends BaseActivity {

    private ImageTextView backButton;
    /**
     * Each arrow switches between the arrow_down and arrow_top strings as its pull panel is hidden
     * or shown.
     */
    private ImageTextView typeArrow, costArrow, detailArrow, phoneArrow, signArrow;
    private TextView typeOption1, typeOption2, typeOption3, typeOption4;
    private TextView addressText, startTimeText, endTimeText;
    private TextView costOption1, costOption2, costOption3;
    private TextView phoneOption1, phoneOption2, signOption1, signOption2;
    private TextView submitButton, agreementText;
    /**
     * Option panels under each group header; onClick toggles them between GONE and VISIBLE.
     */
    private LinearLayout typePull, costPull, detailPull, phonePull, signPull;
    private EditText titleEdit, memberEdit, phoneEdit;
    private TextView typeText, costText, phoneText, signText, detailText;
    /**
     * The wheels are looked up again from a freshly inflated popup each time showDatePicker runs,
     * so these fields always point at the latest popup.
     */
    private WheelView yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel;
    /**
     * Kept so the year and month listeners can refill the day list when the month length changes.
     */
    private WheelTextAdapter dayAdapter;

    /**
     * Set only by the offline address event; it is the source of the longitude and latitude sent
     * on submit, and both go as empty strings while it is null.
     */
    private PoiItem poiItem;
    /**
     * Formatted like "yyyy-M-d HH:mm" by updateDateText and turned into epoch seconds by
     * toTimestamp at submit.
     */
    private String startTime, endTime;
    /**
     * The four selection ints are 1-based and index the string arrays below as value-1.
     * pickerTarget is 1 for start time and 2 for end time. The selected date parts hold the
     * current wheel values, with the month in the range 1 to 12.
     */
    private int typeValue, costType, phoneType, signType, pickerTarget, selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute;
    /**
     * True while the matching pull panel is visible; onClick flips each flag together with the
     * panel visibility and the arrow text.
     */
    private boolean typeExpanded, costExpanded, detailExpanded, phoneExpanded, signExpanded;
    /**
     * These arrays give the wire values sent to the server. For example typeValue 4 picks "other",
     * costType 1 picks "aa", phoneType 1 picks "only" and signType 1 picks "noneed".
     */
    private String[] sportTypes = {"indoor", "outdoor", "maximal", "other"};
    private String[] costTypes = {"aa", "all", "half"};
    private String[] phoneStatuses = {"only", "none"};
    private String[] signWays = {"noneed", "needed"};
    /**
     * Read from the intent. chooseAddress and submitForm compare it with "online" and "offline".
     */
    private String activityType;
    /**
     * Stays null until a PartyIntroductionSaveEvent arrives, and is passed back to the editor so
     * earlier text can be edited.
     */
    private String introduction;
    /**
     * Shared by the date picker and the result popup. Each show call replaces it, so dismissPopup
     * closes whichever popup was opened last.
     */
    private PopupWindow popupWindow;

    private LinearLayoutManager imageLayoutManager;
    private AddPartyImageAdapter imageAdapter;
    /**
     * Index 0 always holds the add tile (isAdd true); photos occupy indices 1 and up.
     */
    private ArrayList<AddPartyImageBean> imageList;
    private RecyclerView imageRecycler;
    /**
     * Request code used with the image picker; onActivityResult accepts picked images only when
     * this code comes back.
     */
    public static int imageRequestCode = 1;

    /**
     * Collects the AVFile URLs for one submit; it is recreated on every submit, before any upload
     * starts.
     */
    private ArrayList<String> uploadedUrls;
    private LoadingDialog loadingDialog;

    @Override
    protected int getLayoutId() {
        // Registers for the @Subscribe handlers below, which receive the address and introduction
        // results; onDestroy unregisters.
        EventBus.getDefault().register(this);
        return R.layout.activity_add_party;
    }

    @Override
    protected void initViews() {
        backButton = (ImageTextView) findViewById(R.id.itv_add_party_back);

        imageRecycler = (RecyclerView) findViewById(R.id.rv_add_party);

        titleEdit = (EditText) findViewById(R.id.edt_add_party_title);

        LinearLayout typeLayout = (LinearLayout) findViewById(R.id.ll_add_party_type);
        typeText = (TextView) findViewById(R.id.tv_add_party_type);
        typeArrow = (ImageTextView) findViewById(R.id.itv_add_party_type);
        typePull = (LinearLayout) findViewById(R.id.ll_add_party_type_pull);
        typeOption1 = (TextView) findViewById(R.id.tv_add_party_type_1);
        typeOption2 = (TextView) findViewById(R.id.tv_add_party_type_2);
        typeOption3 = (TextView) findViewById(R.id.tv_add_party_type_3);
        typeOption4 = (TextView) findViewById(R.id.tv_add_party_type_4);

        LinearLayout addressLayout = (LinearLayout) findViewById(R.id.ll_add_party_address);
        addressText = (TextView) findViewById(R.id.tv_add_party_address);

        startTimeText = (TextView) findViewById(R.id.tv_add_party_start_time);

        endTimeText = (TextView) findViewById(R.id.tv_add_party_end_time);

        memberEdit = (EditText) findViewById(R.id.edt_add_party_member);
        // Caps the member count as the user types.
        memberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field calls this again with empty text, so the early return also
                // stops that second pass from parsing "".
                if(TextUtils.isEmpty(s)) {
                    return;
                }
                int inputNum = Integer.parseInt(s.toString());
                // For example, typing a third digit that makes "501" clears the field and shows a
                // toast, while "500" is kept.
                if(inputNum > 500) {
                    memberEdit.setText("");
                    Toast.makeText(AddSportActivity.this, "超过人数限制", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayout costLayout = (LinearLayout) findViewById(R.id.ll_add_party_cost);
        costText = (TextView) findViewById(R.id.tv_add_party_cost);
        costArrow = (ImageTextView) findViewById(R.id.itv_add_party_cost);
        costPull = (LinearLayout) findViewById(R.id.ll_add_party_cost_pull);
        costOption1 = (TextView) findViewById(R.id.tv_add_party_cost_1);
        costOption2 = (TextView) findViewById(R.id.tv_add_party_cost_2);
        costOption3 = (TextView) findViewById(R.id.tv_add_party_cost_3);

        LinearLayout detailLayout = (LinearLayout) findViewById(R.id.ll_add_party_detail);
        detailArrow = (ImageTextView) findViewById(R.id.itv_add_party_detail);
        detailPull = (LinearLayout) findViewById(R.id.ll_add_party_detail_pull);

        LinearLayout introductionLayout = (LinearLayout) findViewById(R.id.ll_add_party_introduction);

        phoneEdit = (EditText) findViewById(R.id.edt_add_party_phone);
        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.ll_add_party_phone);
        phoneText = (TextView) findViewById(R.id.tv_add_party_phone);
        phoneArrow = (ImageTextView) findViewById(R.id.itv_add_party_phone);
        phonePull = (LinearLayout) findViewById(R.id.ll_add_party_phone_pull);
        phoneOption1 = (TextView) findViewById(R.id.tv_add_party_phone_1);
        phoneOption2 = (TextView) findViewById(R.id.tv_add_party_phone_2);

        LinearLayout signLayout = (LinearLayout) findViewById(R.id.ll_add_party_sign);
        signText = (TextView) findViewById(R.id.tv_add_party_sign);
        signArrow = (ImageTextView) findViewById(R.id.itv_add_party_sign);
        signPull = (LinearLayout) findViewById(R.id.ll_add_party_sign_pull);
        signOption1 = (TextView) findViewById(R.id.tv_add_party_sign_1);
        signOption2 = (TextView) findViewById(R.id.tv_add_party_sign_2);

        submitButton = (TextView) findViewById(R.id.tv_add_party_submit);

        agreementText = (TextView) findViewById(R.id.tv_add_party_agreement);

        detailText = (TextView) findViewById(R.id.tv_add_sport_detail);

        // Horizontal strip with the add tile first.
        imageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imageRecycler.setLayoutManager(imageLayoutManager);

        // Every listener registered here is the activity itself, so each click arrives in onClick
        // and is sorted by view id.
        backButton.setOnClickListener(this);

        typeLayout.setOnClickListener(this);
        typeOption1.setOnClickListener(this);
        typeOption2.setOnClickListener(this);
        typeOption3.setOnClickListener(this);
        typeOption4.setOnClickListener(this);

        addressLayout.setOnClickListener(this);

        startTimeText.setOnClickListener(this);

        endTimeText.setOnClickListener(this);

        costLayout.setOnClickListener(this);
        costOption1.setOnClickListener(this);
        costOption2.setOnClickListener(this);
        costOption3.setOnClickListener(this);

        detailLayout.setOnClickListener(this);

        introductionLayout.setOnClickListener(this);

        phoneLayout.setOnClickListener(this);
        phoneOption1.setOnClickListener(this);
        phoneOption2.setOnClickListener(this);

        signLayout.setOnClickListener(this);
        signOption1.setOnClickListener(this);
        signOption2.setOnClickListener(this);

        submitButton.setOnClickListener(this);

        agreementText.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Decides which address screen chooseAddress opens and whether submitForm needs a picked
        // POI.
        activityType = intent.getStringExtra("type");
    }

    @Override
    protected void initData() {
        imageAdapter = new AddPartyImageAdapter(this);
        imageRecycler.setAdapter(imageAdapter);

        imageList = new ArrayList<>();
        // Seeds the list with the add tile so it always sits at index 0.
        AddPartyImageBean addPartyImageBean = new AddPartyImageBean();
        addPartyImageBean.isAdd = true;
        imageList.add(addPartyImageBean);
        imageAdapter.setData(imageList);
        imageAdapter.setListener(new AddPartyImageAdapter.AddPartyImageListener() {
            @Override
            public void onItemClick(AddPartyImageBean item, int position) {
                if(imageList.get(position).isAdd) {
                    // A size of 13 means the add tile plus 12 photos, so the picker opens only
                    // while the size is 12 or less.
                    if(imageList.size() < 13) {
                        openImagePicker();
                    } else {
                        Toast.makeText(AddSportActivity.this, "最多添加12张", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onItemDelete(AddPartyImageBean item, int position) {
                // Removes by adapter position, which matches the imageList index because the
                // adapter is given this same list.
                imageList.remove(position);
                imageAdapter.notifyDataSetChanged();
            }
        });

        // These calls also fill the header texts from the option views, so they must run after
        // initViews has found those views.
        selectSportType(4); //默认为其他
        selectCostType(1); //默认为AA
        // Phone option 1 maps to "only" in phoneStatuses.
        selectPhoneType(1);
        selectSignType(1);  //默认为无需报名
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_add_party_back:
                finish();
                break;
            case R.id.ll_add_party_type:
                // Each group header toggles its panel, its arrow text and its expanded flag
                // together; the three must stay in step so the next tap reverses the change.
                if(typeExpanded) {
                    typePull.setVisibility(View.GONE);
                    typeArrow.setText(R.string.arrow_down);
                    typeExpanded = false;
                } else {
                    typePull.setVisibility(View.VISIBLE);
                    typeArrow.setText(R.string.arrow_top);
                    typeExpanded = true;
                }
                break;
            case R.id.tv_add_party_type_1:
                selectSportType(1);
                break;
            case R.id.tv_add_party_type_2:
                selectSportType(2);
                break;
            case R.id.tv_add_party_type_3:
                selectSportType(3);
                break;
            case R.id.tv_add_party_type_4:
                selectSportType(4);
                break;
            case R.id.ll_add_party_address:
                chooseAddress();
                break;
            case R.id.tv_add_party_start_time:
                // Tells updateDateText which field the shared picker result belongs to.
                pickerTarget = 1;
                showDatePicker();
                break;
            case R.id.tv_add_party_end_time:
                pickerTarget = 2;
                showDatePicker();
                break;
            case R.id.ll_add_party_cost:
                if(costExpanded) {
                    costPull.setVisibility(View.GONE);
                    costArrow.setText(R.string.arrow_down);
                    costExpanded = false;
                } else {
                    costPull.setVisibility(View.VISIBLE);
                    costArrow.setText(R.string.arrow_top);
                    costExpanded = true;
                }
                break;
            case R.id.tv_add_party_cost_1:
                selectCostType(1);
                break;
            case R.id.tv_add_party_cost_2:
                selectCostType(2);
                break;
            case R.id.tv_add_party_cost_3:
                selectCostType(3);
                break;
            case R.id.ll_add_party_detail:
                if(detailExpanded) {
                    detailPull.setVisibility(View.GONE);
                    detailArrow.setText(R.string.arrow_down);
                    detailExpanded = false;
                } else {
                    detailPull.setVisibility(View.VISIBLE);
                    detailArrow.setText(R.string.arrow_top);
                    detailExpanded = true;
                }
                break;
            case R.id.ll_add_party_introduction:
                // The edited text comes back through onPartyIntroductionSaveEvent, not through an
                // activity result.
                Navigator.editIntroduction(this, introduction);
                break;
            case R.id.ll_add_party_phone:
                if(phoneExpanded) {
                    phonePull.setVisibility(View.GONE);
                    phoneArrow.setText(R.string.arrow_down);
                    phoneExpanded = false;
                } else {
                    phonePull.setVisibility(View.VISIBLE);
                    phoneArrow.setText(R.string.arrow_top);
                    phoneExpanded = true;
                }
                break;
            case R.id.tv_add_party_phone_1:
                selectPhoneType(1);
                break;
            case R.id.tv_add_party_phone_2:
                selectPhoneType(2);
                break;
            case R.id.ll_add_party_sign:
                if(signExpanded) {
                    signPull.setVisibility(View.GONE);
                    signArrow.setText(R.string.arrow_down);
                    signExpanded = false;
                } else {
                    signPull.setVisibility(View.VISIBLE);
                    signArrow.setText(R.string.arrow_top);
                    signExpanded = true;
                }
                break;
            case R.id.tv_add_party_sign_1:
                selectSignType(1);
                break;
            case R.id.tv_add_party_sign_2:
                selectSignType(2);
                break;
            case R.id.tv_add_party_submit:
                submitForm();
                break;
            case R.id.tv_add_party_agreement:
                Navigator.openWebPage(this, "http://www.sportapp.example/supports/service-agreement.html");
                break;
            // These ids belong to views inside the date picker popup; showDatePicker points them
            // at this handler.
            case R.id.tv_datepicker_confirm:
                // Writes the wheel selection before closing; cancel closes without touching
                // startTime or endTime.
                updateDateText();
                dismissPopup();
                break;
            case R.id.tv_datepicker_cancel:
                dismissPopup();
                break;
            case R.id.tv_popupwindow_result_confirm:
                // Only reached from the result popup shown after a 201 reply; it opens the
                // activity list and closes this form.
                Navigator.startActivity(this, MyPartyActivity.class);
                finish();
                break;
        }
    }

    /**
     * Inserts each picked image right after the add tile, so a batch picked in the order A, B, C
     * ends up as [add, C, B, A], with the newest first.
     */
    private void addImages(ArrayList<ImageItem> images) {
        for(int i=0; i<images.size(); i++) {
            AddPartyImageBean addPartyImageBean = new AddPartyImageBean();
            addPartyImageBean.path = images.get(i).path;

            // Once a photo exists, new ones go to index 1. With only the add tile, appending also
            // lands at index 1.
            if(imageList.size() > 1) {
                imageList.add(1, addPartyImageBean);
            } else {
                imageList.add(addPartyImageBean);
            }
            // Runs once per image, so the adapter is refreshed and the strip scrolled back to the
            // start after every insert.
            imageAdapter.setData(imageList);
            scrollToFirstImage();
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivityForResult(intent, imageRequestCode);
    }

    private void scrollToFirstImage() {
        // Position 0 is the add tile, so the strip shows it next to the newest photo.
        imageLayoutManager.scrollToPositionWithOffset(0,0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1004 is handled; any other result, including a cancelled pick, is
        // ignored with no message.
        if (resultCode == 1004) {
            if (data != null && requestCode == imageRequestCode) {
                // The picker returns its selection as a serializable list under
                // "extra_result_items".
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                addImages(images);
            } else {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears all four options, then marks one, copies its label to the header and stores its
     * 1-based value. A value outside 1 to 4 leaves every option unselected and typeValue
     * unchanged.
     */
    private void selectSportType(int type) {
        typeOption1.setSelected(false);
        typeOption2.setSelected(false);
        typeOption3.setSelected(false);
        typeOption4.setSelected(false);

        switch (type) {
            case 1:
                typeOption1.setSelected(true);
                typeText.setText(typeOption1.getText().toString());
                typeValue = 1;
                break;
            case 2:
                typeOption2.setSelected(true);
                typeText.setText(typeOption2.getText().toString());
                typeValue = 2;
                break;
            case 3:
                typeOption3.setSelected(true);
                typeText.setText(typeOption3.getText().toString());
                typeValue = 3;
                break;
            case 4:
                typeOption4.setSelected(true);
                typeText.setText(typeOption4.getText().toString());
                typeValue = 4;
                break;
        }
    }

    /**
     * Same pattern for the three cost options; the stored costType indexes costTypes at submit.
     */
    private void selectCostType(int type) {
        costOption1.setSelected(false);
        costOption2.setSelected(false);
        costOption3.setSelected(false);

        switch (type) {
            case 1:
                costOption1.setSelected(true);
                costText.setText(costOption1.getText().toString());
                costType = 1;
                break;
            case 2:
                costOption2.setSelected(true);
                costText.setText(costOption2.getText().toString());
                costType = 2;
                break;
            case 3:
                costOption3.setSelected(true);
                costText.setText(costOption3.getText().toString());
                costType = 3;
                break;
        }
    }

    /**
     * Same pattern for the two phone options; phoneType indexes phoneStatuses at submit.
     */
    private void selectPhoneType(int type) {
        phoneOption1.setSelected(false);
        phoneOption2.setSelected(false);

        switch (type) {
            case 1:
                phoneOption1.setSelected(true);
                phoneText.setText(phoneOption1.getText().toString());
                phoneType = 1;
                break;
            case 2:
                phoneOption2.setSelected(true);
                phoneText.setText(phoneOption2.getText().toString());
                phoneType = 2;
                break;
        }
    }

    /**
     * Same pattern for the two sign-up options; signType indexes signWays at submit.
     */
    private void selectSignType(int type) {
        signOption1.setSelected(false);
        signOption2.setSelected(false);

        switch (type) {
            case 1:
                signOption1.setSelected(true);
                signText.setText(signOption1.getText().toString());
                signType = 1;
                break;
            case 2:
                signOption2.setSelected(true);
                signText.setText(signOption2.getText().toString());
                signType = 2;
                break;
        }
    }

    /**
     * Dims the activity, inflates a new date picker popup, binds the five wheel fields to it and
     * shows it at the bottom. Each opening restarts from the current time, because initDatePickers
     * reads the clock again.
     */
    private void showDatePicker() {
        setWindowAlpha(0.7f);

        View view = View.inflate(this, R.layout.popupwindow_datepicker, null);
        // A new PopupWindow each time; the previous one is no longer referenced once this field is
        // replaced.
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        yearWheel = (WheelView) view.findViewById(R.id.wv_year);
        monthWheel = (WheelView) view.findViewById(R.id.wv_month);
        dayWheel = (WheelView) view.findViewById(R.id.wv_day);
        hourWheel = (WheelView) view.findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) view.findViewById(R.id.wv_minute);
        TextView confirmButton = (TextView) view.findViewById(R.id.tv_datepicker_confirm);
        TextView cancelButton = (TextView) view.findViewById(R.id.tv_datepicker_cancel);

        // Must run after the wheel lookups above, since every init step configures these fields.
        initDatePickers();

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The dismiss listener restores full opacity, so the dim is undone whether confirm, cancel
        // or any other dismissal closes the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });

        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Full-screen, centred popup shown after a successful submit; its confirm button is handled in
     * onClick.
     */
    private void showResultPopup() {
        setWindowAlpha(0.7f);

        View view = View.inflate(this, R.layout.popupwindow_result, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        TextView confirmButton = (TextView) view.findViewById(R.id.tv_popupwindow_result_confirm);

        confirmButton.setOnClickListener(this);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Dismisses the popup held in popupWindow, which is the latest one shown.
     */
    protected void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * Sets the window alpha and adds FLAG_DIM_BEHIND for any value other than 1.0, or clears the
     * flag at exactly 1.0. The callers pass 0.7 when a popup opens and 1.0 when it closes.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        if(params.alpha == 1.0f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    //<editor-fold desc="date picker logic">

    private void initDatePickers() {
        // The current time must be read first, because each wheel init looks up the selected value
        // to set its starting position.
        initCurrentDate();
        initYearWheel();
        initMonthWheel();
        // The year and month listeners use dayAdapter, which is created here, so they only work
        // once this step has run in the same sequence.
        initDayWheel();
        initHourWheel();
        initMinuteWheel();
    }
    private void initYearWheel() {
        // 101 entries, from 1970 to 2070 inclusive.
        final ArrayList<String> years = buildYears();

        WheelTextAdapter adapter = new WheelTextAdapter(AddSportActivity.this, years);

        yearWheel.setViewAdapter(adapter);
        yearWheel.setCyclic(true);

        // If the current year is not in the list, the wheel starts at index 0, which is 1970.
        int currentYearIndex = 0;
        for(int i=0; i<years.size(); i++) {
            if(years.get(i).equals("" + selectedYear)) {
                currentYearIndex = i;
                break;
            }
        }

        yearWheel.setCurrentItem(currentYearIndex);

        yearWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A year change can alter February's length, so the day list is rebuilt and the
                // day wheel moved back to its first entry, day 1.
                selectedYear = Integer.parseInt(years.get(newValue));
                dayAdapter.setItems(buildDays(selectedYear, selectedMonth));
                dayWheel.setCurrentItem(0);
            }
        });
    }

    private void initMonthWheel() {
        // Month strings are unpadded ("1" to "12"), so the lookup compares against "" +
        // selectedMonth.
        final ArrayList<String> months = buildMonths();

        WheelTextAdapter adapter = new WheelTextAdapter(AddSportActivity.this, months);

        monthWheel.setViewAdapter(adapter);
        monthWheel.setCyclic(true);

        int currentMonthIndex = 0;
        for(int i=0; i<months.size(); i++) {
            if(months.get(i).equals("" + selectedMonth)) {
                currentMonthIndex = i;
                break;
            }
        }

        monthWheel.setCurrentItem(currentMonthIndex);

        monthWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month length can change, so days are rebuilt for the new month and the
                // selection returns to day 1.
                selectedMonth = Integer.parseInt(months.get(newValue));
                dayAdapter.setItems(buildDays(selectedYear, selectedMonth));
                dayWheel.setCurrentItem(0);
            }
        });
    }

    private void initDayWheel() {
        // Built from the selected year and month; for a month outside 1 to 12 it is empty.
        final ArrayList<String> days = buildDays(selectedYear, selectedMonth);

        dayAdapter = new WheelTextAdapter(AddSportActivity.this, days);

        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCyclic(true);

        int currentDayIndex = 0;
        for(int i=0; i<days.size(); i++) {
            if(days.get(i).equals("" + selectedDay)) {
                currentDayIndex = i;
                break;
            }
        }

        dayWheel.setCurrentItem(currentDayIndex);

        dayWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The size guard skips parsing when the captured day list has no entries.
                if(days.size() > 0) {
                    selectedDay = Integer.parseInt(days.get(newValue));
                }
            }
        });
    }

    /**
     * Hour strings are zero-padded ("00" to "23"), so the current hour is padded the same way
     * before the lookup. For example hour 7 looks for "07".
     */
    private void initHourWheel() {
        final ArrayList<String> hours = buildHours();

        WheelTextAdapter adapter = new WheelTextAdapter(AddSportActivity.this, hours);

        hourWheel.setViewAdapter(adapter);
        hourWheel.setCyclic(true);

        String selectedHourString = "";
        if(selectedHour < 10) {
            selectedHourString = "0" + selectedHour;
        } else {
            selectedHourString = "" + selectedHour;
        }

        int currentHourIndex = 0;
        for(int i=0; i<hours.size(); i++) {
            if(hours.get(i).equals(selectedHourString)) {
                currentHourIndex = i;
                break;
            }
        }

        hourWheel.setCurrentItem(currentHourIndex);

        hourWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Parsing the padded text gives the plain int back, for example "07" gives 7.
                selectedHour = Integer.parseInt(hours.get(newValue));
            }
        });
    }

    /**
     * Minutes use the same zero-padded form as hours, so minute 5 is looked up as "05".
     */
    private void initMinuteWheel() {
        final ArrayList<String> minutes = buildMinutes();
        WheelTextAdapter adapter = new WheelTextAdapter(AddSportActivity.this, minutes);
        minuteWheel.setViewAdapter(adapter);
        minuteWheel.setCyclic(true);

        String selectedMinuteString = "";
        if(selectedMinute < 10) {
            selectedMinuteString = "0" + selectedMinute;
        } else {
            selectedMinuteString = "" + selectedMinute;
        }

        int currentMinuteIndex = 0;
        for(int i=0; i<minutes.size(); i++) {
            if(minutes.get(i).equals(selectedMinuteString)) {
                currentMinuteIndex = i;
                break;
            }
        }

        minuteWheel.setCurrentItem(currentMinuteIndex);

        minuteWheel.addChangedListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMinute = Integer.parseInt(minutes.get(newValue));
            }
        });
    }

    private void initCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so 1 is added to match the 1-based month wheel strings.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        // Calendar.DATE is the day of the month, matching the unpadded day strings.
        selectedDay = calendar.get(Calendar.DATE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectedMinute = calendar.get(Calendar.MINUTE);
    }

    private ArrayList<String> buildYears() {
        ArrayList<String> years = new ArrayList<>();
        for(int i=1970; i<=2070; i++) {
            years.add("" + i);
        }
        return years;
    }

    private ArrayList<String> buildMonths() {
        ArrayList<String> months = new ArrayList<>();

        for(int i=1; i<=12; i++) {
            months.add("" + i);
        }

        return months;
    }

    /**
     * Returns the day numbers "1" up to the month length as strings. A month outside 1 to 12
     * leaves days at 0 and gives an empty list.
     */
    private ArrayList<String> buildDays(int year, int month) {
        int days = 0;

        if(month == 2) {
            // February gets 29 days whenever the year is divisible by 4, and 28 otherwise.
            if(year%4 == 0) {
                days = 29;
            } else {
                days = 28;
            }
        } else {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    days = 31;
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    days = 30;
                    break;
            }
        }

        ArrayList<String> daysList = new ArrayList<>();
        for(int i=1; i<=days; i++) {
            daysList.add("" + i);
        }

        return daysList;
    }

    /**
     * Returns 24 zero-padded strings; the padding keeps the wheel labels two characters wide.
     */
    private ArrayList<String> buildHours() {
        ArrayList<String> hours = new ArrayList<>();
        for(int i=0; i<=23; i++) {
            if(i < 10) {
                hours.add("0" + i);
            } else {
                hours.add("" + i);
            }
        }
        return hours;
    }

    /**
     * Returns 60 zero-padded strings, "00" to "59".
     */
    private ArrayList<String> buildMinutes() {
        ArrayList<String> minutes = new ArrayList<>();
        for(int i=0; i<=59; i++) {
            if(i < 10) {
                minutes.add("0" + i);
            } else {
                minutes.add("" + i);
            }
        }
        return minutes;
    }

    /**
     * Builds "year-month-day HH:mm" from the wheel state, padding only the hour and the minute.
     * For example month 3, day 9, hour 7 and minute 5 give "...-3-9 07:05". The result goes into
     * the start or end field according to pickerTarget.
     */
    private void updateDateText() {
        String selectedHourString = "";
        if(selectedHour < 10) {
            selectedHourString = "0" + selectedHour;
        } else {
            selectedHourString = "" + selectedHour;
        }

        String selectedMinuteString = "";
        if(selectedMinute < 10) {
            selectedMinuteString = "0" + selectedMinute;
        } else {
            selectedMinuteString = "" + selectedMinute;
        }

        if(pickerTarget == 1) {
            // The unpadded month and day still parse in toTimestamp, because SimpleDateFormat
            // ignores the number of pattern letters for numeric fields when parsing and the
            // separators mark where each field ends.
            startTime = selectedYear + "-" + selectedMonth + "-" + selectedDay + " " + selectedHourString + ":" + selectedMinuteString;
            startTimeText.setText(startTime);
        } else if(pickerTarget == 2) {
            endTime = selectedYear + "-" + selectedMonth + "-" + selectedDay + " " + selectedHourString + ":" + selectedMinuteString;
            endTimeText.setText(endTime);
        }
    }

    //</editor-fold>

    private void submitForm()
    {
        // Checks run in this order and stop at the first failure: title, address, start time, end
        // time, offline POI, member count. Only when all pass do the upload and the post start.
        if(TextUtils.isEmpty(titleEdit.getText().toString())) {
            Toast.makeText(this, "标题不能为空",Toast.LENGTH_SHORT).show();
        } else {
            String address = addressText.getText().toString();
            // An address equal to the fixed prompt string counts as not chosen.
            if(TextUtils.isEmpty(address) || address.equals("请选择地点")) {
                Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
            } else {
                // This local variable hides the field of the same name; submitActivity later reads
                // the field, which updateDateText set from the same picker value.
                String startTime = startTimeText.getText().toString();
                if(TextUtils.isEmpty(startTime) || startTime.equals("请选择时间")) {
                    Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    String endTime = endTimeText.getText().toString();
                    if(TextUtils.isEmpty(endTime) || endTime.equals("请选择时间")) {
                        Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        if(activityType.equals("offline") && poiItem == null) {
                            //线下活动未选择地点时不提交
                        } else {
                            // An empty member count is rejected here; the text watcher has already
                            // kept typed values at 500 or below.
                            if(TextUtils.isEmpty(memberEdit.getText().toString())) {
                                Toast.makeText(this, "参与人数不能为空", Toast.LENGTH_SHORT).show();
                            } else {
                                uploadImagesThenSubmit();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 of imageList is always the "add" tile, so real photos sit at indices 1..size-1 and a
     * size below 2 means there is nothing to upload. The loading dialog is created before either
     * branch; a failed upload or unreadable photo dismisses it, else the result handlers in
     * submitActivity do.
     */
    private void uploadImagesThenSubmit() {
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();
        // Reset per submit so URLs from an earlier attempt are never counted or sent.
        uploadedUrls = new ArrayList<>();

        if(imageList.size() < 2) {
            submitActivity();
        } else {
            try {
                for(int i=1; i<imageList.size(); i++) {
                    // Each upload is named from the title plus the list index, for example title
                    // "Run" and index 2 give "Run2.jpg"; the local file path comes from the picked
                    // image.
                    final AVFile file = AVFile.withAbsoluteLocalPath(titleEdit.getText().toString() + i + ".jpg", imageList.get(i).path);
                    // Uploads start together, and each callback adds its URL in the order the
                    // callbacks arrive, not in list order.
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            Logger.log(file.getUrl());
                            // A failed upload submits nothing: the dialog closes and the form stays.
                            if(e != null) {
                                loadingDialog.dismiss();
                                Toast.makeText(AddSportActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            uploadedUrls.add(file.getUrl());

                            // The post is sent only when the URL count reaches the number of
                            // photos, which is size - 1 because of the add tile. For example, 3
                            // photos need 3 successful callbacks.
                            if(uploadedUrls.size() == imageList.size() - 1) {
                                submitActivity();
                            }
                        }
                    });
                }
            } catch(IOException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the form into a JSON object, posts it, and handles the reply. It relies on the
     * selection ints being 1 or more, which the defaults in initData guarantee, and on startTime
     * and endTime having been set by the picker.
     */
    private void submitActivity() {
        String title = titleEdit.getText().toString();
        String location = addressText.getText().toString();
        // The 1-based selection picks the wire value, for example typeValue 2 gives sportTypes[1],
        // "outdoor".
        String type = sportTypes[typeValue-1];
        String way = signWays[signType-1];

        // Converted from the fields that updateDateText filled, giving epoch seconds as strings.
        String startTime = toTimestamp(this.startTime);
        String endTime = toTimestamp(this.endTime);

        String totalCount = memberEdit.getText().toString();
        String fee = costTypes[costType-1];
        // Without a POI, as for an online address, both coordinates go out as empty strings.
        String longitude = poiItem != null ? poiItem.getLatLonPoint().getLongitude() + "" : "";
        String latitude = poiItem != null ? poiItem.getLatLonPoint().getLatitude() + "" : "";
        String tel = phoneEdit.getText().toString();
        String telStatus = phoneStatuses[phoneType-1];

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            for(int i=0; i<uploadedUrls.size(); i++) {
                // Puts each URL at its own index, so the array follows uploadedUrls order.
                jsonArray.put(i, uploadedUrls.get(i));
            }

            jsonObject.put("title", title);
            jsonObject.put("location", location);
            jsonObject.put("way", way);
            jsonObject.put("start_time", startTime);
            jsonObject.put("end_time", endTime);
            jsonObject.put("total_count", totalCount);
            jsonObject.put("image", jsonArray);
            // org.json's put removes the key when the value is null, so "info" is left out if no
            // introduction was saved.
            jsonObject.put("info", introduction);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
            jsonObject.put("tel", tel);
            jsonObject.put("tel_status", telStatus);
            jsonObject.put("sport_type", type);
            jsonObject.put("fee", fee);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = jsonObject.toString();
        HttpClient.post("https://game-api.sportapp.example/api/v1/activity/activities", content, new HttpClient.HttpCallback() {
            @Override
            public void onError(final int code, String response) {
                Logger.log(response);
                // A 400 response is turned into a message: the per-field errors are checked in this
                // order, and the first non-empty one is shown. Any other failure says 未知错误.
                if(code == 400) {
                    // The 400 body is read as a field-to-message map; the toast and the dismiss
                    // run on the UI thread.
                    final HashMap<String, String> map = JsonUtils.parseMap(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String toast = map.get("title");
                            if(TextUtils.isEmpty(toast)) {
                                toast = map.get("location");
                                if(TextUtils.isEmpty(toast)) {
                                    toast = map.get("start_time");
                                    if(TextUtils.isEmpty(toast)) {
                                        toast = map.get("end_time");
                                        if(TextUtils.isEmpty(toast)) {
                                            toast = map.get("total_count");
                                            if(TextUtils.isEmpty(toast)) {
                                                toast = map.get("fee");
                                                if(TextUtils.isEmpty(toast)) {
                                                    toast = "未知错误";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Toast.makeText(AddSportActivity.this, toast, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                } else {
                    Toast.makeText(AddSportActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);

                // Only a 201 reply closes the dialog and opens the result popup.
                if(code == 201) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            showResultPopup();
                        }
                    });
                }
            }
        });
    }

    /**
     * Online activities open OnlineAddressActivity; "offline" and any other value open
     * AddressChooseActivity. Each screen reports back through one of the events below.
     */
    private void chooseAddress() {
        switch (activityType) {
            case "online":
                Navigator.startActivity(this, OnlineAddressActivity.class);
                break;
            case "offline":
                Navigator.startActivity(this, AddressChooseActivity.class);
                break;
            default:
                Navigator.startActivity(this, AddressChooseActivity.class);
                break;
        }
    }

    @Subscribe
    public void onOfflineAddressChooseEvent(OfflineAddressChooseEvent event) {
        // Keeps the whole POI for its coordinates and shows its title as the address text.
        poiItem = event.poiItem;
        addressText.setText(poiItem.getTitle());
    }

    @Subscribe
    public void onOnlineAddressChooseEvent(OnlineAddressChooseEvent event) {
        // Sets only the text; poiItem keeps whatever value it already had.
        addressText.setText(event.address);
    }

    @Subscribe
    public void onPartyIntroductionSaveEvent(PartyIntroductionSaveEvent event) {
        // Stores the text for the post and the next editor launch, and reveals the detail text
        // view.
        introduction = event.introduction;
        detailText.setText(event.introduction);
        detailText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in getLayoutId, so this activity stops receiving events after
        // it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm" string in the default time zone and returns whole seconds since
     * the epoch as a decimal string.
     */
    public static String toTimestamp(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date dt = null;
        try {
            dt = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // getTime gives milliseconds, and the integer division drops the remainder, so 1500 ms
        // becomes "1".
        return String.valueOf(dt.getTime() / 1000);
    }
}
