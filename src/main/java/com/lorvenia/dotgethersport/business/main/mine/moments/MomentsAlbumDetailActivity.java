/*
 * Shows one album item: its title, its image loaded from the item's url and the text of the moment
 * it belongs to. The item arrives whole as a serializable intent extra named "bean", so this
 * screen makes no request. initData sets a black status bar and fills the views from that item.
 * Both the back button and the next area close the screen.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.MomentsAlbumListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class MomentsAlbumDetailActivity extends BaseActivity {

    private TextView titleView;
    private ImageView imageView;
    private TextView contentView;
    /**
     * Set from the intent in handleIntent. bindData reads this item and its moment, so both must
     * be non-null when bindData runs.
     */
    private MomentsAlbumListBean.Results albumResult;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_moments_album_detail;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_moments_album_detail_back);
        titleView = (TextView) findViewById(R.id.tv_moments_album_detail_title);
        imageView = (ImageView) findViewById(R.id.iv_moments_album_detail_image);
        LinearLayout next = (LinearLayout) findViewById(R.id.ll_moments_album_detail_next);
        contentView = (TextView) findViewById(R.id.tv_moments_album_detail_content);

        back.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        albumResult = (MomentsAlbumListBean.Results) intent.getSerializableExtra("bean");
    }

    @Override
    protected void initData() {
        setBlackStatusBar();

        bindData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_moments_album_detail_back:
                finish();
                break;
            case R.id.ll_moments_album_detail_next:
                finish();
                break;
        }
    }

    private void bindData() {

        titleView.setText(albumResult.title);
        // Image loading is handed to ImageLoader with this activity as context and the item's url
        // as source.
        ImageLoader.load(this, albumResult.url, imageView);
        contentView.setText(albumResult.moment.content);

    }

    public void setBlackStatusBar() {
        // Below Lollipop nothing changes. From Lollipop on, the translucent flags are cleared and
        // bar backgrounds drawn so that the black status bar colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
