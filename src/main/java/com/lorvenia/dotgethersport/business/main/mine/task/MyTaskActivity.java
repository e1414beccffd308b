package com.lorvenia.dotgethersport.business.main.mine.task;

import com.lorvenia.dotgethersport.support.base.PlainActivity;

/**
 * 我的任务: its content is not in this code, so the screen shows its title and a back button.
 */
public class MyTaskActivity extends PlainActivity {

    @Override
    protected String getTitleText() {
        return "我的任务";
    }
}
