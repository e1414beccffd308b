/*
 * First step of the job picker. It loads the top-level job list from the server into a JobAdapter.
 * A tap passes the chosen JobBean to ChooseJob2Activity through Navigator and finishes this
 * screen. The list arrives on the HTTP callback and is handed to the adapter on the UI thread.
 */
package com.lorvenia.dotgethersport.business.account;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.JobBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

public class ChooseJob1Activity extends BaseActivity {
    private ListView jobListView;
    private JobAdapter jobAdapter;
    public static ChooseJob1Activity instance;

    @Override
    protected int getLayoutId() {
        // ChooseJob2Activity reads this static field to finish this screen. It is set each time
        // the layout is built, so it holds the latest instance, and onDestroy clears it.
        instance = this;
        return R.layout.activity_choose_job;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_choose_job_back);
        jobListView = (ListView) findViewById(R.id.lv_choose_job);

        back.setOnClickListener(this);

        jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                jobAdapter.selectedPosition = position;
                jobAdapter.notifyDataSetChanged();
                // The adapter's items list is indexed by the tapped position, so it has to hold
                // the rows in the order they are shown.
                Navigator.toChooseJob2(ChooseJob1Activity.this, jobAdapter.items.get(position));
                // This screen finishes right after starting the second step, so backing out of
                // that step does not return here.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));

        jobAdapter = new JobAdapter(this);
        jobListView.setAdapter(jobAdapter);
        loadJobs();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_choose_job_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check stops an older instance, destroyed later, from clearing a newer
        // instance that has already replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    private void loadJobs() {
        String httpUrl = "https://api.teamplay.example/api/v1/member/jobs";
        // Both callbacks log the raw body, but only a successful response is parsed. An error
        // leaves the list empty and shows no message.
        HttpClient.get(httpUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseContent) {
                Logger.log(responseContent);
            }

            @Override
            public void onResponse(int statusCode, String responseContent) {
                Logger.log(responseContent);
                // The adapter drives the list view, so parsing and addItems are posted to the UI
                // thread instead of running in the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<JobBean> beans = JobBean.getBeans(responseContent);
                        jobAdapter.addItems(beans);
                    }
                });
            }
        });
    }

    /**
     * From Lollipop on, clearing the translucent flags and adding DRAWS_SYSTEM_BAR_BACKGROUNDS
     * lets the colour apply.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
