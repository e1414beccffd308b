package com.lorvenia.dotgethersport.business.main.mine.setting;

import android.view.View;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.view.ImageTextView;

/**
 * 设置: its content is not in this code, so the screen shows its title and a back button.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plain;
    }

    @Override
    protected void initViews() {
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_plain_back);
        TextView titleView = (TextView) findViewById(R.id.tv_plain_title);
        titleView.setText("设置");
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_plain_back:
                finish();
                break;
        }
    }
}
