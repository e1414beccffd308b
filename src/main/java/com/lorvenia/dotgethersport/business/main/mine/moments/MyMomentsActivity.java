/*
 * Lists the moments returned by the moments mine endpoint in one paged list. Tapping a row opens
 * that moment's detail screen, and each row's menu offers a delete. loadMoments follows the
 * server's next path when the list can no longer scroll down, keeping a reply only if it is still
 * current and carries a new page label. Opening the menu stores the row's moment in
 * selectedMoment, which deleteMoment reads. A 204 reply shows a toast and reloads the list from
 * page one.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.support.bean.MomentsListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class MyMomentsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_moments;
    }

    private RecyclerView momentList;
    private MomentAdapter momentAdapter;
    /**
     * Server path of the next page, appended to the API host; empty means there are no more pages.
     */
    private String nextUrl;
    /**
     * Page label of the last page added; a reply with the same label is not added again.
     */
    private String currentPage;
    private PopupWindow popupWindow;
    private TextView deleteOption;
    /**
     * Set when a row's menu opens and read by deleteMoment, so the delete targets the row whose
     * menu was tapped.
     */
    private MomentsBean selectedMoment;

    @Override
    protected void initViews() {
        ImageTextView backButton = findViewById(R.id.itv_my_moments_back);
        TextView albumButton = findViewById(R.id.tv_my_moments_album);
        momentList = findViewById(R.id.rv_my_moments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        momentList.setLayoutManager(layoutManager);

        backButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // White status bar, applied only on API 21 and above.
        applyStatusBarColor(Color.WHITE);

        momentAdapter = new MomentAdapter(this);
        momentList.setAdapter(momentAdapter);
        momentAdapter.setListener(new MomentAdapter.MomentListener() {
            @Override
            public void onItemClick(MomentsBean moment, int position) {
                Navigator.openMomentDetail(MyMomentsActivity.this, moment.id);
            }

            @Override
            public void onMenuClick(MomentsBean moment, View view, int position) {
                selectedMoment = moment;
                showFilterPopup(view);
            }
        });
        momentList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                // At the bottom, every scroll state change calls loadMoments(false), which returns
                // at once when nextUrl is empty.
                boolean atEnd = !momentList.canScrollVertically(1);
                if (atEnd) {
                    loadMoments(false);
                }
            }
        });

        loadMoments(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_my_moments_back:
            {
                finish();
                break;
            }
            // deleteMoment reads selectedMoment and sends its request before the menu closes; the
            // list changes only once the reply arrives.
            case R.id.tv_my_moments_filter_delete:
            {
                deleteMoment();
                dismissPopup();
                break;
            }
            case R.id.tv_my_moments_album:
            {
                Navigator.startActivity(MyMomentsActivity.this, MomentsAlbumActivity.class);
                break;
            }
        }
    }

    /**
     * With firstLoad, clears the adapter, resets paging and requests page one; otherwise follows
     * nextUrl, or returns when it is empty. The list is disabled while a request is out and
     * enabled again on either reply or error.
     */
    private void loadMoments(boolean firstLoad) {
        momentList.setEnabled(false);
        String url = "";
        if (firstLoad) {
            momentAdapter.clear();
            nextUrl = "";
            currentPage = "";
            url = "https://game-api.dotgether.com/api/v1/moment/moments/mine";
        } else {
            if (TextUtils.isEmpty(nextUrl)) {
                momentList.setEnabled(true);
                return;
            } else {
                url = "https://game-api.dotgether.com" + nextUrl;
            }
        }
        // The next link this request was sent from; a reload or a later page makes it stale.
        final String requestedNext = nextUrl;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                MyMomentsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MomentsListBean bean =
                                MomentsListBean.getBean(responseText);
                        // Drops a response whose page label matches the last one added, or that
                        // was sent before a reload or a later page. After a reset currentPage is "",
                        // so page one is kept.
                        if (requestedNext.equals(nextUrl) && !bean.page.equals(currentPage)) {
                            nextUrl = bean.next;
                            currentPage = bean.page;
                            momentAdapter.addData(bean.results);
                        }
                        momentList.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
                momentList.setEnabled(true);
            }
        });
    }

    /**
     * Only a 204 reply counts as success, showing a toast and reloading from page one; any other
     * code or an error is only logged and leaves the list as it is.
     */
    private void deleteMoment() {
        String url = "https://game-api.dotgether.com/api/v1/moment/moments/" + selectedMoment.id + "/delete";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                if (responseCode == 204) {
                    MyMomentsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyMomentsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            loadMoments(true);
                        }
                    });
                }
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
            }
        });
    }

    /**
     * Drops the delete menu below the tapped row's menu view at a fixed width of 300 pixels,
     * dimming the window to 0.7 until dismissal restores it.
     */
    private void showFilterPopup(View view) {
        setWindowAlpha(0.7f);
        View filterPopup = View.inflate(this, R.layout.popupwindow_my_moments_filter, null);
        popupWindow = new PopupWindow(filterPopup);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(300);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteOption = filterPopup.findViewById(R.id.tv_my_moments_filter_delete);
        deleteOption.setOnClickListener(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        popupWindow.showAsDropDown(view);
    }

    protected void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * An alpha of 1 clears FLAG_DIM_BEHIND and any other value adds it before the attributes are
     * applied.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        if (params.alpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    public void applyStatusBarColor(int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Window.setStatusBarColor only takes effect while the window draws system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(statusColor);
        }
    }

}
