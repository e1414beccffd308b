/*
 * Lets the user type the address of an online party and hands it back through an
 * OnlineAddressChooseEvent on the EventBus. BaseActivity.onCreate sets the layout before
 * initViews, so the findViewById lookups find their views. Both buttons send their clicks to this
 * activity's onClick.
 */
package com.lorvenia.dotgethersport.business.main.sport.add;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.event.OnlineAddressChooseEvent;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

/**
 * The address of an online party: a text box. Confirming posts the text and closes.
 */
public class OnlineAddressActivity extends BaseActivity {

    private EditText addressEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_online_address;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_online_address_back);
        TextView confirmView = (TextView) findViewById(R.id.tv_online_address_confirm);
        addressEdit = (EditText) findViewById(R.id.edt_online_address);

        backView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_online_address_back:
                finish();
                break;
            case R.id.tv_online_address_confirm:
                // Trimming first means input of only spaces counts as empty: "   " shows the toast
                // and keeps the screen open.
                String address = addressEdit.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The address travels only through the event. The screen sets no result, so
                    // the caller gets it only by subscribing to OnlineAddressChooseEvent.
                    EventBus.getDefault().post(new OnlineAddressChooseEvent(address));
                    finish();
                }
                break;
        }
    }
}
