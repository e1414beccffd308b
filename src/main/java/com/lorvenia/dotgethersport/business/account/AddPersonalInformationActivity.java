/*
 * Collects a new member's nickname, gender, hometown code and job on one screen and saves them as
 * the member's own profile. Gender comes from two taps on this screen, while hometown and job come
 * from picker activities that answer over EventBus, so the activity is registered from initData
 * until onDestroy. Clicks and events fill the fields gender, hometownCode and job, and submit
 * reads them. submit checks the fields in a fixed order, and only when all are filled does save
 * post them as JSON. On success the returned profile replaces the app's stored one before the
 * screen moves home.
 */
package com.lorvenia.dotgethersport.business.account;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.support.dialog.LoadingDialog;
import com.lorvenia.dotgethersport.support.event.AddressSelectedEvent;
import com.lorvenia.dotgethersport.support.event.JobSelectedEvent;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal information after registration, or after a login whose profile has no nickname:
 * nickname, gender ("0" female, "1" male), hometown (province then city) and job (two steps). The
 * pickers answer through AddressSelectedEvent and JobSelectedEvent. Saving stores the returned
 * profile, posts ProfileChangeEvent and goes home.
 */
public class AddPersonalInformationActivity extends BaseActivity {
    /**
     * The nickname is read from here only on submit, trimmed, so leading and trailing spaces are
     * never sent.
     */
    private EditText nicknameEdit;
    private ImageTextView femaleView;
    private ImageTextView maleView;
    private TextView hometownView;
    private TextView jobView;
    private LoadingDialog loadingDialog;

    /**
     * Holds "0" or "1" once a gender row is tapped, and null before that, which submit rejects.
     */
    private String gender;
    /**
     * Filled by AddressSelectedEvent; only this code is sent as "hometown", while the address text
     * is just shown.
     */
    private String hometownCode;
    /**
     * The same job string from JobSelectedEvent is both shown and sent.
     */
    private String job;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_personal_information;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_add_personal_information_back);
        nicknameEdit = (EditText) findViewById(R.id.edt_add_personal_information_nickname);
        LinearLayout femaleLayout = (LinearLayout) findViewById(R.id.ll_add_personal_information_female);
        LinearLayout maleLayout = (LinearLayout) findViewById(R.id.ll_add_personal_information_male);
        femaleView = (ImageTextView) findViewById(R.id.itv_add_personal_information_female);
        maleView = (ImageTextView) findViewById(R.id.itv_add_personal_information_male);
        hometownView = (TextView) findViewById(R.id.tv_add_personal_information_hometown);
        jobView = (TextView) findViewById(R.id.tv_add_personal_information_job);
        TextView submitView = (TextView) findViewById(R.id.tv_add_personal_information_submit);

        back.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        maleLayout.setOnClickListener(this);
        hometownView.setOnClickListener(this);
        jobView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));
        // Picker events posted before this registration or after onDestroy's unregister are not
        // received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_add_personal_information_back:
                finish();
                break;
            case R.id.ll_add_personal_information_female:
                updateGender("0");
                break;
            case R.id.ll_add_personal_information_male:
                updateGender("1");
                break;
            case R.id.tv_add_personal_information_hometown:
                Navigator.startActivity(this, ChooseProvinceActivity.class);
                break;
            case R.id.tv_add_personal_information_job:
                Navigator.startActivity(this, ChooseJob1Activity.class);
                break;
            case R.id.tv_add_personal_information_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of the two views is marked chosen; for example value "1" sets femaleView to
     * choose_not and maleView to choose, and tapping the other row simply flips them.
     */
    private void updateGender(String value) {
        gender = value;
        femaleView.setText("0".equals(value) ? R.string.choose : R.string.choose_not);
        maleView.setText("1".equals(value) ? R.string.choose : R.string.choose_not);
    }

    @Subscribe
    public void onAddressSelectedEvent(final AddressSelectedEvent event) {
        // A plain @Subscribe method runs on the thread that posted the event, so both the field
        // write and the view update are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hometownCode = event.code;
                hometownView.setText(event.address);
            }
        });
    }

    @Subscribe
    public void onJobSelectedEvent(final JobSelectedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                job = event.job;
                jobView.setText(event.job);
            }
        });
    }

    /**
     * The first empty field decides the toast: a nickname of only spaces trims to "" and asks for
     * the nickname even when gender, hometown and job are also missing.
     */
    private void submit() {
        String nickname = nicknameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(gender)) {
            Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(hometownCode)) {
            Toast.makeText(this, "请选择家乡", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(job)) {
            Toast.makeText(this, "请选择职业", Toast.LENGTH_SHORT).show();
        } else {
            save(nickname);
        }
    }

    private void save(String nickname) {
        // The dialog is kept in a field so each HTTP callback can dismiss it, whichever one the
        // request ends in.
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();

        // The four keys match the fields checked in submit, so each one is non-empty by the time
        // it is put here.
        JSONObject params = new JSONObject();
        try {
            params.put("nickname", nickname);
            params.put("gender", gender);
            params.put("hometown", hometownCode);
            params.put("job", job);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String httpUrl = "https://api.teamplay.example/api/v1/member/members/me";
        // The body is the JSON text; on error the toast is shown and the dialog dismissed on the
        // UI thread, leaving the filled form in place for another try.
        HttpClient.post(httpUrl, params.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseContent) {
                Logger.log(responseContent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddPersonalInformationActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(int statusCode, String responseContent) {
                Logger.log(responseContent);
                // The response body is parsed as the member's new profile and stored app-wide.
                // ProfileChangeEvent then lets registered screens reload from it before home is
                // opened.
                ProfileBean profile = ProfileBean.getBean(responseContent);
                BaseApplication.getInstance().setProfile(profile);
                EventBus.getDefault().post(new ProfileChangeEvent());
                loadingDialog.dismiss();
                Navigator.toHome(AddPersonalInformationActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in initData, so a finished activity no longer receives picker
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The translucent flags are cleared so the solid color applies. Below API 21 the window is
     * left as it is.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
