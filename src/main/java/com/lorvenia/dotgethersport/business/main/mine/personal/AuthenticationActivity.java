package com.lorvenia.dotgethersport.business.main.mine.personal;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 实名认证: its content is not in this code, so the screen shows its title and a back button.
 */
public class AuthenticationActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "实名认证";
    }
}
