/*
 * Second step of the address picker. It takes the chosen province from the intent, lists that
 * province's child entries, and on a tap posts an AddressSelectedEvent on the default EventBus. It
 * then closes both itself and the province screen. selectedAddress has to be set from the intent
 * before initData, because initData and the click handler both read its child list.
 */
package com.lorvenia.dotgethersport.business.account;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.support.event.AddressSelectedEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.AddressBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

public class ChooseCityActivity extends BaseActivity {
    private ListView cityListView;
    private AddressAdapter cityAdapter;
    /**
     * Province passed in by the previous screen. Its child list backs the list view, so a tapped
     * position indexes straight into child.
     */
    private AddressBean selectedAddress;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_city;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_choose_city_back);
        cityListView = (ListView) findViewById(R.id.lv_choose_city);

        back.setOnClickListener(this);

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityAdapter.selectedPosition = position;
                cityAdapter.notifyDataSetChanged();
                // The text joins the province name directly to the city name with no separator, so
                // province A and city B give AB. The city code travels alongside it.
                EventBus.getDefault().post(new AddressSelectedEvent(
                        selectedAddress.name + selectedAddress.child.get(position).name,
                        selectedAddress.child.get(position).code));
                // The province screen is reached through the static instance it stores in
                // getLayoutId, so the two picker screens close together.
                ChooseProvinceActivity.instance.finish();
                finish();
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        //未加判空处理，慎用
        selectedAddress = (AddressBean) intent.getSerializableExtra("bean");
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));

        cityAdapter = new AddressAdapter(this);
        cityListView.setAdapter(cityAdapter);
        cityAdapter.addItems(selectedAddress.child);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_choose_city_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * From Lollipop on, clearing the translucent flags and adding DRAWS_SYSTEM_BAR_BACKGROUNDS
     * lets setStatusBarColor take effect. Older versions keep the theme colour.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
