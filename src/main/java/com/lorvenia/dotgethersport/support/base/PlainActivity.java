/*
 * Gives subclasses a shared layout with a title bar. They supply only the title text; initViews
 * puts it in the title view and wires the back button to finish the screen.
 */
package com.lorvenia.dotgethersport.support.base;

import android.view.View;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.view.ImageTextView;

/**
 * A screen whose content is not in this code: it shows its title and a back button.
 */
public abstract class PlainActivity extends BaseActivity {

    protected abstract String getTitleText();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plain;
    }

    @Override
    protected void initViews() {
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_plain_back);
        TextView titleView = (TextView) findViewById(R.id.tv_plain_title);
        // getTitleText is called during onCreate, before handleIntent and initData, so it must not
        // rely on state those set.
        titleView.setText(getTitleText());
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
