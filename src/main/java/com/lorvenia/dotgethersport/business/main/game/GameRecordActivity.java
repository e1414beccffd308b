package com.lorvenia.dotgethersport.business.main.game;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 游戏记录: its content is not in this code, so the screen shows its title and a back button.
 */
public class GameRecordActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "游戏记录";
    }
}
