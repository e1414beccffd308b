package com.lorvenia.dotgethersport.support.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of every screen. onCreate sets the layout, then calls initViews, handleIntent and initData
 * in this order.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
        handleIntent(getIntent());
        initData();
    }

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void handleIntent(Intent intent) {
    }

    protected void initData() {
    }

    @Override
    public void onClick(View v) {
    }
}
