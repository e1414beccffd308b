/*
 * Lets the user report one activity, identified by the intent extra "id", by tapping one of five
 * reason rows. Each row maps to a fixed report_type code, which submitReport posts as JSON to the
 * activity's report URL. On success the screen posts a PartyDetailChangeEvent on the default
 * EventBus, shows a toast and closes. A 403 error shows the server's detail message; other errors
 * are only logged.
 */
package com.lorvenia.dotgethersport.business.main.sport;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity {

    private String activityId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = findViewById(R.id.itv_report_back);
        TextView reason1 = findViewById(R.id.tv_report_1);
        TextView reason2 = findViewById(R.id.tv_report_2);
        TextView reason3 = findViewById(R.id.tv_report_3);
        TextView reason4 = findViewById(R.id.tv_report_4);
        TextView reason5 = findViewById(R.id.tv_report_5);

        backView.setOnClickListener(this);
        reason1.setOnClickListener(this);
        reason2.setOnClickListener(this);
        reason3.setOnClickListener(this);
        reason4.setOnClickListener(this);
        reason5.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        activityId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // The back view closes the screen; each reason view sends its own fixed code, and ids not
        // listed do nothing.
        switch (v.getId()){
            case R.id.itv_report_back:{
               finish();
            }break;
            case R.id.tv_report_1:{
                submitReport("sex");
            }break;
            case R.id.tv_report_2:{
                submitReport("molest");
            }break;
            case R.id.tv_report_3:{
                submitReport("advert");
            }break;
            case R.id.tv_report_4:{
                submitReport("fake");
            }break;
            case R.id.tv_report_5:{
                submitReport("tray");
            }break;
        }
    }

    /**
     * Builds {"report_type": reason} and posts it. The catch only guards put, which does not throw
     * for a non-null key and a String value.
     */
    protected void submitReport(String reason){
        String url = "https://api.app.example/api/v1/activity/activities/" + activityId + "/report";
        JSONObject json = new JSONObject();
        try {
            json.put("report_type", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.post(url, json.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                // Only 403 gets user feedback. The body is parsed in the callback, and only the
                // toast is posted to the UI thread.
                if(code==403){
                    // Captured as final for the Runnable. The toast text is its "detail" entry.
                    final HashMap<String, String> errorMap = JsonUtils.parseMap(error);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = errorMap.get("detail");
                            Toast.makeText(ReportActivity.this,text,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // Toast and finish must run on the UI thread, so the success work is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted before finish, so subscribers learn of the change even though
                        // this screen is closing.
                        EventBus.getDefault().post(new PartyDetailChangeEvent());
                        Toast.makeText(ReportActivity.this,"举报成功",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }
}
