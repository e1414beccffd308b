/*
 * Shows one image full screen. The URL arrives as the "url" intent extra, initData darkens the
 * status bar and loads the URL into the ImageView, and the back control closes the activity.
 */
package com.lorvenia.dotgethersport.business.main.square;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class ImageActivity extends BaseActivity {

    private ImageView image;

    private String imageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_image_back);
        image = (ImageView) findViewById(R.id.iv_image);

        back.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // There is no null check, so without the extra imageUrl stays null and is passed as it is
        // to ImageLoader.load in initData.
        imageUrl = intent.getStringExtra("url");
    }

    @Override
    protected void initData() {
        ActivityUtils.setup(this, BaseApplication.getInstance().getOpenScreens());

        applyStatusBarColor(getResources().getColor(R.color.color_black));

        ImageLoader.load(this, imageUrl, image);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_image_back:
                finish();
                break;
        }
    }

    /**
     * Only API 21 and later change anything; on older devices this call does nothing.
     */
    public void applyStatusBarColor(int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status and navigation flags keep the bar from showing a colour, so they
            // are cleared, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor
            // to take effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusColor);
        }
    }
}
