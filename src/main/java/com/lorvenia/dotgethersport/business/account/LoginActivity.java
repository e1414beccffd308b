/*
 * Logs a member in with phone number and password. A login tap first makes sure coarse location
 * and external storage write are granted, asking for them one at a time. Validation and the
 * request run only once both are held, either straight from onClick or from
 * onRequestPermissionsResult. login posts the credentials and stores the returned token in
 * BaseApplication and PreferenceStore. fetchProfile then loads the member profile and opens the
 * add-personal-information screen when the nickname is empty, or home otherwise. One loadingDialog
 * spans both requests.
 */
package com.lorvenia.dotgethersport.business.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.PreferenceStore;
import com.lorvenia.dotgethersport.support.dialog.LoadingDialog;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText phoneInput;
    private EditText passwordInput;
    /**
     * Created anew by each login call and shown across the login and profile requests.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_login_back);
        phoneInput = (EditText) findViewById(R.id.edt_login_mobile);
        passwordInput = (EditText) findViewById(R.id.edt_login_password);
        TextView loginView = (TextView) findViewById(R.id.tv_login_login);
        TextView modifyView = (TextView) findViewById(R.id.tv_login_modify_password);

        back.setOnClickListener(this);
        loginView.setOnClickListener(this);
        modifyView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_login_back:
                finish();
                break;
            case R.id.tv_login_login:
                // Permissions are checked in a fixed order: location with request code 1, then
                // storage with code 2. The codes tie each request to its branch in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    validateInput();
                }
                break;
            case R.id.tv_login_modify_password:
                Navigator.startActivity(this, ModifyPasswordActivity.class);
                break;
            default:
                break;
        }
    }

    private void validateInput() {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The phone must be exactly 11 characters, and only the length is checked. Any 11
        // characters pass, while a 10-character entry shows the phone error.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            Toast.makeText(this, "手机号不符合要求", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 24) {
            Toast.makeText(this, "密码不符合要求", Toast.LENGTH_SHORT).show();
        } else {
            login();
        }
    }

    private void login() {
        // This dialog is dismissed by the error callback below or by either fetchProfile callback.
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();

        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The body is a JSON object whose username is the phone number and whose password is the
        // text as typed.
        JSONObject params = new JSONObject();
        try {
            params.put("username", phone);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String httpUrl = "https://api.teamplay.example/api/v1/auth/login";
        HttpClient.post(httpUrl, params.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseContent) {
                Logger.log(responseContent);
                // Only status 400 is reported as wrong credentials; any other error is unknown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, statusCode == 400 ? "手机号或密码错误" : "未知错误", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(int statusCode, String responseContent) {
                // Only status 200 counts as success. The token is stored in the application object
                // and in PreferenceStore before fetchProfile is called.
                if (statusCode == 200) {
                    try {
                        JSONObject response = new JSONObject(responseContent);
                        String token = response.getString("token");
                        BaseApplication.getInstance().setToken(token);
                        PreferenceStore.put(LoginActivity.this, PreferenceStore.KEY_TOKEN, token);
                        fetchProfile();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void fetchProfile() {
        String httpUrl = "https://api.teamplay.example/api/v1/member/members/me";
        HttpClient.get(httpUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseContent) {
                Logger.log(responseContent);
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(int statusCode, String responseContent) {
                Logger.log(responseContent);
                // Routing rests on profile.profile.nickname. TextUtils.isEmpty treats both null
                // and an empty string as a member who still has to add personal details.
                ProfileBean profile = ProfileBean.getBean(responseContent);
                BaseApplication.getInstance().setProfile(profile);
                if (TextUtils.isEmpty(profile.profile.nickname)) {
                    Navigator.startActivity(LoginActivity.this, AddPersonalInformationActivity.class);
                } else {
                    Navigator.toHome(LoginActivity.this);
                }
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant continues the same chain as onClick: code 1 goes on to check storage, and
        // code 2 goes straight to validation. A denial, or an empty result array from a cancelled
        // request, ends the chain with no message.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If storage is already granted, validation runs without showing a second
                    // dialog.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        validateInput();
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateInput();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * From Lollipop on, clearing the translucent flags and adding DRAWS_SYSTEM_BAR_BACKGROUNDS
     * lets setStatusBarColor take effect.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
