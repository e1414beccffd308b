package com.lorvenia.dotgethersport.business.main.mine.setting;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 位置隐私: its content is not in this code, so the screen shows its title and a back button.
 */
public class LocationSecretActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "位置隐私";
    }
}
