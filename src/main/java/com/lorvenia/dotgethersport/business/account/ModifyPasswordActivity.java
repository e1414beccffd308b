/*
 * Resets a forgotten password in two server round trips: one requests an SMS code for the entered
 * mobile number, and one posts the mobile number, the code and the new password. Clicks go through
 * onClick to sendCode or submit, which check the fields locally before the request helpers run.
 * Toasts and finish are posted back with runOnUiThread from the HttpClient callbacks. A successful
 * code request also starts ModifyPasswordCountDownTask, which holds the send-code view disabled
 * for about a minute.
 */
package com.lorvenia.dotgethersport.business.account;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ModifyPasswordActivity extends BaseActivity {

    private EditText mobileEdit;
    private EditText codeEdit;
    private TextView sendCodeView;
    private EditText passwordEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_modify_password_back);
        mobileEdit = (EditText) findViewById(R.id.edt_modify_password_mobile);
        codeEdit = (EditText) findViewById(R.id.edt_modify_password_code);
        sendCodeView = (TextView) findViewById(R.id.tv_modify_password_send_code);
        passwordEdit = (EditText) findViewById(R.id.edt_modify_password_password);
        TextView submitView = (TextView) findViewById(R.id.tv_modify_password_submit);

        backView.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        setStatusBarColor(getResources().getColor(R.color.color_background_4th));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_modify_password_back:
                finish();
                break;
            case R.id.tv_modify_password_send_code:
                sendCode();
                break;
            case R.id.tv_modify_password_submit:
                submit();
                break;
        }
    }

    /**
     * Requires only a non-empty mobile number. The 11-character rule is applied later, in submit.
     */
    private void sendCode() {
        String mobile = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(this, "手机号不符合要求", Toast.LENGTH_SHORT).show();
        } else {
            requestSmsCode();
        }
    }

    /**
     * Requests a code in the forget context. Any error, whatever its status code, shows the same
     * fixed toast. Any response starts the countdown and disables the send-code view.
     */
    private void requestSmsCode() {
        String url = "https://game-api.sportclub.example/api/v1/auth/send-sms-code";
        String query = "mobile=" + mobileEdit.getText().toString() + "&context=forget";
        HttpClient.request(url, query, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ModifyPasswordActivity.this, "手机号错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // Creating the task is enough to start it, because its constructor schedules it on
                // its own Timer. No reference is kept here.
                new ModifyPasswordCountDownTask();
                sendCodeView.setEnabled(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ModifyPasswordActivity.this, "短信已发送", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Checks the mobile number (exactly 11 characters), then the code (exactly 6), then the
     * password (at least 6), and reports only the first failure. For example, a 10-character
     * mobile number with an empty code reports only the mobile number.
     */
    private void submit() {
        String mobile = mobileEdit.getText().toString();
        String smsCode = codeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
            Toast.makeText(this, "手机号不符合要求", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(smsCode) || smsCode.length() != 6) {
            Toast.makeText(this, "验证码不符合要求", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password) || password.length() < 6) {
            Toast.makeText(this, "密码不符合要求", Toast.LENGTH_SHORT).show();
        } else {
            resetPassword();
        }
    }

    /**
     * Only the password is URI-encoded, so characters such as & or = inside it stay within the
     * new_password value. The mobile number and the code are sent as typed.
     */
    private void resetPassword() {
        String url = "https://game-api.sportclub.example/api/v1/auth/forget-password";
        String query = "mobile=" + mobileEdit.getText().toString()
                + "&code=" + codeEdit.getText().toString()
                + "&new_password=" + Uri.encode(passwordEdit.getText().toString());
        HttpClient.request(url, query, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                // Only a 400 reply is parsed into a field-to-message map. Any other error code is
                // only logged.
                if (code == 400) {
                    HashMap<String, String> errors = JsonUtils.parseMap(error);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the first field error reported by the server
                            String hint = errors.get("mobile");
                            // Falls back in a fixed order: mobile, then code, then new_password.
                            if (TextUtils.isEmpty(hint)) {
                                hint = errors.get("code");
                                if (TextUtils.isEmpty(hint)) {
                                    hint = errors.get("new_password");
                                }
                            }
                            Toast.makeText(ModifyPasswordActivity.this, hint, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // A response with any other code is only logged, and the screen stays open.
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ModifyPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * From API 21 on, clears the translucent status and navigation flags and sets
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which the window needs before setStatusBarColor shows the
     * colour. Older versions leave the bar unchanged.
     */
    public void setStatusBarColor(int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);

        }
    }

    // Counts down the resend delay of the send-code button once per second
    public class ModifyPasswordCountDownTask extends TimerTask {
        private Timer timer;
        /**
         * Starts at 60 and is decremented before each display, so the first tick shows 59.
         */
        private int secondsLeft;

        public ModifyPasswordCountDownTask() {
            secondsLeft = 60;
            timer = new Timer();
            // The first run is one second after construction, then one run every second. A
            // TimerTask can be scheduled only once, so each countdown needs a new task.
            timer.schedule(this, 1000, 1000);
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread so the counter and the view change together. Ticks 1
                    // to 60 show 59 down to 0. Tick 61 reaches -1, cancels the timer and restores
                    // the label, background and enabled state, about 61 seconds after the start.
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
