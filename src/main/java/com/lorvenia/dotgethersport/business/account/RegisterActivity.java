/*
 * Signs up a new member by mobile number, then logs in and loads the profile. Typing an
 * 11-character number triggers a server check that sets mobileValid and the warn icon, and both
 * sending an SMS code and submitting require that flag. Submitting runs a chain: register; on a
 * 200, log in and store the token in BaseApplication and PreferenceStore; then fetch the profile.
 * The profile decides between the personal-information screen and home. Toasts and mobileValid
 * updates from callbacks go through runOnUiThread.
 */
package com.lorvenia.dotgethersport.business.account;

import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.PreferenceStore;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private LinearLayout mobileLayout;
    private EditText mobileEdit;
    private ImageTextView warnView;
    private EditText passwordEdit;
    private EditText codeEdit;
    private TextView sendCodeView;

    /**
     * Becomes true only when the server reports the number as not registered. Edits that leave a
     * length other than 11 do not reset it, but submit and sendSmsCode also check the length.
     */
    private boolean mobileValid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_register_back);
        mobileLayout = (LinearLayout) findViewById(R.id.ll_register_mobile);
        mobileEdit = (EditText) findViewById(R.id.edt_register_mobile);
        warnView = (ImageTextView) findViewById(R.id.itv_register_warn);
        passwordEdit = (EditText) findViewById(R.id.edt_register_password);
        codeEdit = (EditText) findViewById(R.id.edt_register_code);
        sendCodeView = (TextView) findViewById(R.id.tv_register_send_code);
        TextView registerView = (TextView) findViewById(R.id.tv_register_register);
        TextView agreementView = (TextView) findViewById(R.id.tv_register_agreement);

        backView.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        setStatusBarColor(getResources().getColor(R.color.color_background_4th));

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves exactly 11 characters after trimming, so
                // retyping the last digit checks the number again.
                if (s.toString().trim().length() == 11) {
                    checkMobileRegistered();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_register_back:
                finish();
                break;
            case R.id.tv_register_send_code:
                sendSmsCode();
                break;
            case R.id.tv_register_agreement:
                Navigator.openWebPage(this, "http://www.sportclub.example/supports/service-agreement.html");
                break;
            case R.id.tv_register_register:
                submit();
                break;
        }
    }

    /**
     * Asks the server whether the number is already taken. A 400 reply is parsed as a field map,
     * and its username message is shown with the invalid state. In a normal reply,
     * is_user_registered decides the state: true means the number cannot be used. Other error
     * codes change nothing.
     */
    private void checkMobileRegistered() {
        String url = "https://game-api.sportclub.example/api/v1/auth/is-user-registered";
        String query = "username=" + mobileEdit.getText().toString() + "&type=mobile";
        HttpClient.request(url, query, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                if (code == 400) {
                    final HashMap<String, String> errors = JsonUtils.parseMap(error);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mobileValid = false;
                            Toast.makeText(RegisterActivity.this, errors.get("username"), Toast.LENGTH_SHORT).show();
                            showMobileStatus(false);
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                try {
                    JSONObject object = new JSONObject(response);
                    boolean isUserRegistered = object.getBoolean("is_user_registered");
                    if (isUserRegistered) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileValid = false;
                                Toast.makeText(RegisterActivity.this, "手机号已注册", Toast.LENGTH_SHORT).show();
                                showMobileStatus(false);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileValid = true;
                                showMobileStatus(true);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A reply without a usable is_user_registered value leaves mobileValid and the
                    // icon as they were.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One icon view serves both states, switching its text resource and its ARGB colour. It is
     * made visible in both branches, and nothing here hides it again.
     */
    private void showMobileStatus(boolean isValid) {
        if (isValid) {
            warnView.setText(R.string.correct);
            warnView.setTextColor(0xFF7ED321);
            warnView.setVisibility(View.VISIBLE);
        } else {
            warnView.setText(R.string.warn);
            warnView.setTextColor(0xFFD0021B);
            warnView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs an 11-character number that the server check has approved before a register-context
     * code is requested. An error reply changes nothing on screen. A success starts a
     * RegisterCountDownTask and disables the send-code view on the UI thread.
     */
    private void sendSmsCode() {
        String mobile = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11 || !mobileValid) {
            Toast.makeText(this, "手机号不符合要求", Toast.LENGTH_SHORT).show();
        } else {
            String url = "https://game-api.sportclub.example/api/v1/auth/send-sms-code";
            String query = "mobile=" + mobile + "&context=register";
            HttpClient.request(url, query, new HttpClient.HttpCallback() {
                @Override
                public void onError(int code, String error) {
                }

                @Override
                public void onResponse(int code, String response) {
                    // The task starts itself in its constructor. Its own timer is cancelled once
                    // the count passes zero.
                    new RegisterCountDownTask();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCodeView.setEnabled(false);
                            Toast.makeText(RegisterActivity.this, "短信已发送", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks the mobile number (11 characters and server-approved), then the password (at least
     * 6), then the code (exactly 6), showing only the first failure. For example, a valid number
     * with a 5-character password and an empty code reports only the password.
     */
    private void submit() {
        String mobile = mobileEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11 || !mobileValid) {
            Toast.makeText(this, "手机号不符合要求", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password) || password.length() < 6) {
            Toast.makeText(this, "密码不符合要求", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code) || code.length() != 6) {
            Toast.makeText(this, "验证码不符合要求", Toast.LENGTH_SHORT).show();
        } else {
            registerAccount();
        }
    }

    /**
     * Registers with only the password URI-encoded. Every error reply, whatever its code, is
     * parsed as a field map. The first non-empty message among mobile, code and password is shown,
     * with a fixed unknown-error text when all three are empty.
     */
    private void registerAccount() {
        final String mobile = mobileEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        String code = codeEdit.getText().toString();
        String queryRegisterAccount = "mobile=" + mobile + "&code=" + code + "&password=" + Uri.encode(password);
        HttpClient.request("https://game-api.sportclub.example/api/v1/member/members/register", queryRegisterAccount, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);

                final HashMap<String, String> errors = JsonUtils.parseMap(error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show the first field error reported by the server
                        String hint = errors.get("mobile");
                        if (TextUtils.isEmpty(hint)) {
                            hint = errors.get("code");
                            if (TextUtils.isEmpty(hint)) {
                                hint = errors.get("password");
                                if (TextUtils.isEmpty(hint)) {
                                    hint = "未知错误";
                                }
                            }
                        }
                        Toast.makeText(RegisterActivity.this, hint, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // Only a 200 continues to login. Any other code is logged and the user stays on
                // this screen.
                if (code == 200) {
                    login();
                }
            }
        });
    }

    /**
     * Logs in with the same mobile number and password, read again from the fields. On a 200 the
     * token goes to the application singleton and to PreferenceStore under KEY_TOKEN, and only
     * then is fetchProfile called. A reply without a token string ends the chain with a stack
     * trace, and other codes are ignored.
     */
    private void login() {
        String query = "username=" + mobileEdit.getText().toString() + "&password=" + Uri.encode(passwordEdit.getText().toString());
        HttpClient.request("https://game-api.sportclub.example/api/v1/auth/login", query, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, String response) {
                if (code == 200) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String token = object.getString("token");
                        BaseApplication.getInstance().setToken(token);
                        PreferenceStore.put(RegisterActivity.this, PreferenceStore.KEY_TOKEN, token);
                        fetchProfile();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void fetchProfile() {
        HttpClient.request("https://game-api.sportclub.example/api/v1/member/members/me", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // The parsed bean becomes the application-wide profile, and its nickname decides
                // the next screen.
                ProfileBean bean = ProfileBean.getBean(response);
                BaseApplication.getInstance().setProfile(bean);
                // An empty or null nickname opens AddPersonalInformationActivity and finishes this
                // activity. Otherwise Navigator.toHome is called, and this method does not finish
                // the activity.
                if (TextUtils.isEmpty(bean.profile.nickname)) {
                    Navigator.startActivity(RegisterActivity.this, AddPersonalInformationActivity.class);
                    finish();
                } else {
                    Navigator.toHome(RegisterActivity.this);
                }
            }
        });
    }

    /**
     * On API 21 and later the translucent flags are cleared and system-bar background drawing is
     * enabled, because setStatusBarColor has no visible effect without them. Earlier versions keep
     * the default bar.
     */
    public void setStatusBarColor(int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    // Counts down the resend delay of the send-code button once per second
    public class RegisterCountDownTask extends TimerTask {
        private Timer timer;
        /**
         * Starts at 60 and drops by one before each display.
         */
        private int secondsLeft;

        public RegisterCountDownTask() {
            secondsLeft = 60;
            timer = new Timer();
            // Scheduling happens in the constructor, so creating the task starts it. The first
            // tick comes after one second, then one per second.
            timer.schedule(this, 1000, 1000);
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The counter changes on the UI thread together with the view. Ticks 1 to 60
                    // show 59 down to 0. Tick 61 gives -1, which cancels the timer and restores
                    // the label, background and enabled state.
                    secondsLeft--;
                    sendCodeView.setText(secondsLeft + "s后再试");
                    if (secondsLeft < 0) {
                        timer.cancel();
                        sendCodeView.setBackgroundResource(R.drawable.shape_gradient_verification_code);
                        sendCodeView.setText("获取验证码");
                        sendCodeView.setEnabled(true);
                    }
                }
            });
        }
    }
}
