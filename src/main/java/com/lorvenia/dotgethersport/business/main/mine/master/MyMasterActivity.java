package com.lorvenia.dotgethersport.business.main.mine.master;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 我的师徒: its content is not in this code, so the screen shows its title and a back button.
 */
public class MyMasterActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "我的师徒";
    }
}
