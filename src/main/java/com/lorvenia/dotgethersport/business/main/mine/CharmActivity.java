package com.lorvenia.dotgethersport.business.main.mine;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 魅力值: its content is not in this code, so the screen shows its title and a back button.
 */
public class CharmActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "魅力值";
    }
}
