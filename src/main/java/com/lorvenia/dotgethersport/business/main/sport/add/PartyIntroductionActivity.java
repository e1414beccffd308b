/*
 * Edits a party's introduction and returns it through a PartyIntroductionSaveEvent on the
 * EventBus. BaseActivity calls initViews before handleIntent, so introductionEdit is already found
 * when the extra is loaded into it. Save then posts whatever the box holds.
 */
package com.lorvenia.dotgethersport.business.main.sport.add;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.event.PartyIntroductionSaveEvent;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * The party introduction editor. It opens with the current text ("introduction" extra); saving
 * posts the text and closes.
 */
public class PartyIntroductionActivity extends BaseActivity {

    private EditText introductionEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_party_introduction;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_party_introduction_back);
        TextView saveView = (TextView) findViewById(R.id.tv_party_introduction_save);
        introductionEdit = (EditText) findViewById(R.id.edt_party_introduction);

        backView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Without the extra, getStringExtra gives null, so the box starts empty.
        String introduction = intent.getStringExtra("introduction");
        if (introduction != null) {
            introductionEdit.setText(introduction);
            // Puts the cursor after the last character, index 12 for a 12-character text, so
            // typing continues the existing introduction.
            introductionEdit.setSelection(introduction.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_party_introduction_back:
                finish();
                break;
            case R.id.tv_party_introduction_save:
                // Unlike the online address screen, save posts the text untrimmed and even when
                // empty, so a cleared box saves an empty introduction.
                EventBus.getDefault().post(new PartyIntroductionSaveEvent(introductionEdit.getText().toString()));
                finish();
                break;
        }
    }
}
