/*
 * Shows the entry screen: a four-page image pager with four indicator dots, plus login and
 * register buttons that open their own screens. initViews caches the dots and wires the clicks.
 * initData then registers the screen with ActivityUtils, makes the status bar transparent, fills
 * the pager and marks the first dot. Each later page change recolours the dots through updateDots.
 * The back key is taken over so that a first press shows a prompt and a second press within two
 * seconds ends the process.
 */
package com.lorvenia.dotgethersport.business.account;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;

import java.util.ArrayList;

public class BannerActivity extends BaseActivity {
    private ViewPager bannerPager;
    private BannerAdapter bannerAdapter;
    private View firstDot;
    private View secondDot;
    private View thirdDot;
    private View fourthDot;
    /**
     * Time of the press that last showed the exit prompt, from System.currentTimeMillis. It starts
     * at 0, so the first press falls far outside the two-second window.
     */
    private long lastBackPressTime;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_banner;
    }

    @Override
    protected void initViews() {
        bannerPager = (ViewPager) findViewById(R.id.vp_banner);
        TextView loginView = (TextView) findViewById(R.id.tv_banner_login);
        TextView registerView = (TextView) findViewById(R.id.tv_banner_register);
        firstDot = findViewById(R.id.v_dot_1);
        secondDot = findViewById(R.id.v_dot_2);
        thirdDot = findViewById(R.id.v_dot_3);
        fourthDot = findViewById(R.id.v_dot_4);

        loginView.setOnClickListener(this);
        registerView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());
        setTransparentStatusBar();

        // The order of the images sets the page order. Pages 0 to 3 must match the four dot cases
        // in updateDots.
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.mipmap.banner_1);
        images.add(R.mipmap.banner_2);
        images.add(R.mipmap.banner_3);
        images.add(R.mipmap.banner_4);
        bannerAdapter = new BannerAdapter(this, images);
        bannerPager.setAdapter(bannerAdapter);

        // The page listener is attached below and is not told about the starting page, so without
        // this call every dot would stay plain.
        updateDots(0);

        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageSelected(int position) { updateDots(position); }
            @Override public void onPageScrollStateChanged(int state) { }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_banner_login:
                Navigator.startActivity(this, LoginActivity.class);
                break;
            case R.id.tv_banner_register:
                Navigator.startActivity(this, RegisterActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all four dots to the plain shape, then marks the one for position. A position outside
     * 0 to 3 leaves every dot plain; swiping to page 2 leaves only thirdDot selected.
     */
    public void updateDots(int position) {
        firstDot.setBackgroundResource(R.drawable.shape_dot);
        secondDot.setBackgroundResource(R.drawable.shape_dot);
        thirdDot.setBackgroundResource(R.drawable.shape_dot);
        fourthDot.setBackgroundResource(R.drawable.shape_dot);

        switch (position) {
            case 0: firstDot.setBackgroundResource(R.drawable.shape_dot_selected); break;
            case 1: secondDot.setBackgroundResource(R.drawable.shape_dot_selected); break;
            case 2: thirdDot.setBackgroundResource(R.drawable.shape_dot_selected); break;
            case 3: fourthDot.setBackgroundResource(R.drawable.shape_dot_selected); break;
            default: break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果按下的是返回键 并且没有重复
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Returning true consumes the press, so the default back handling does not run for a
            // non-repeated back key.
            exitOnDoubleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitOnDoubleBack() {
        // With lastBackPressTime at 10,000 ms, a press at 11,500 gives a gap of 1,500, which is
        // not over 2,000, so the app exits. A press at 12,500 gives 2,500 and shows the prompt
        // again.
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN lets the content draw under the status bar and LAYOUT_STABLE keeps
            // the insets fixed, so the banner shows through the transparent bar. Below Lollipop
            // nothing changes.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
