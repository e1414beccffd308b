/*
 * Second step of the job picker. It shows the child jobs of the JobBean passed in the intent. On a
 * tap it posts a JobSelectedEvent with the child's name on the default EventBus, then closes
 * itself and, if it is still alive, the first-step screen. handleIntent has to set parentJob
 * before initData, which reads its child list.
 */
package com.lorvenia.dotgethersport.business.account;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.support.event.JobSelectedEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.JobBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

public class ChooseJob2Activity extends BaseActivity {
    private ListView jobListView;
    private JobChildAdapter subJobAdapter;
    /**
     * Parent job from the first step. Only its child list is used, and list positions index
     * directly into it.
     */
    private JobBean parentJob;

    @Override
    protected int getLayoutId() {
        // Reuses the first step's layout, so the same back button and list view ids are looked up
        // below.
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
                subJobAdapter.selectedPosition = position;
                subJobAdapter.notifyDataSetChanged();
                // Only the child's name is sent. Unlike the address picker, no code or parent name
                // goes with it.
                EventBus.getDefault().post(new JobSelectedEvent(subJobAdapter.items.get(position).name));
                // This uses the static reference ChooseJob1Activity sets when it builds its
                // layout, and clears when it is destroyed.
                if (ChooseJob1Activity.instance != null) {
                    ChooseJob1Activity.instance.finish();
                }
                finish();
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        //未加判空处理，慎用
        parentJob = (JobBean) intent.getSerializableExtra("bean");
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));

        subJobAdapter = new JobChildAdapter(this);
        jobListView.setAdapter(subJobAdapter);
        // The children come from the intent, so no request is made here and the list is filled at
        // once.
        subJobAdapter.addItems(parentJob.child);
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
