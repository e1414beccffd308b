/*
 * First step of the address picker. It fetches the province list from the server and shows it in
 * an AddressChooseAdapter. A tap opens ChooseCityActivity with the chosen AddressBean while this
 * screen stays open. After a city is picked, the city screen closes this one through the static
 * instance field, so the two screens act as one choice. The response is parsed and added to the
 * adapter on the UI thread.
 */
package com.lorvenia.dotgethersport.business.account;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.AddressBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

public class ChooseProvinceActivity extends BaseActivity {
    private ListView provinceListView;
    private AddressChooseAdapter provinceAdapter;
    /**
     * Set in getLayoutId and read by ChooseCityActivity to finish this screen. It points at the
     * most recently built instance.
     */
    public static ChooseProvinceActivity instance;

    @Override
    protected int getLayoutId() {
        instance = this;
        return R.layout.activity_choose_province;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_choose_province_back);
        provinceListView = (ListView) findViewById(R.id.lv_choose_province);

        back.setOnClickListener(this);

        provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                provinceAdapter.selectedPosition = position;
                provinceAdapter.notifyDataSetChanged();
                // Unlike the job picker, this screen does not finish here. Backing out of the city
                // screen returns to this list, and ChooseCityActivity closes it once a city is
                // chosen.
                Navigator.toChooseCity(ChooseProvinceActivity.this, provinceAdapter.addresses.get(position));
            }
        });
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        applyStatusBarColor(getResources().getColor(R.color.color_background_4th));
        loadProvinces();
        provinceAdapter = new AddressChooseAdapter(this);
        provinceListView.setAdapter(provinceAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_choose_province_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void loadProvinces() {
        String httpUrl = "https://api.teamplay.example/api/v1/member/cities";
        HttpClient.get(httpUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseContent) {
                // A failed request is only logged, so the list stays empty and the user sees no
                // message.
                Logger.log(responseContent);
            }

            @Override
            public void onResponse(int statusCode, String responseContent) {
                Logger.log(responseContent);
                // Parsing and addAddresses are posted to the UI thread because the adapter drives
                // the list view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<AddressBean> beans = AddressBean.getBeans(responseContent);
                        provinceAdapter.addAddresses(beans);
                    }
                });
            }
        });
    }

    /**
     * From Lollipop on, clearing the translucent flags and adding DRAWS_SYSTEM_BAR_BACKGROUNDS
     * lets the chosen colour apply.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
