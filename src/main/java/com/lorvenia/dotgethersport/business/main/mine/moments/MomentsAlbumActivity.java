/*
 * Shows the moments photo album as a three-column grid that loads from the server one page at a
 * time. initData attaches the adapter, a scroll listener and an item click handler, then runs the
 * first load. Each later load follows the next link returned with the previous page. The fields
 * nextPageUrl and currentPage carry paging state between requests, and the reply handler checks
 * them so that repeated or outdated pages are not appended. Tapping a cell opens the detail screen
 * for that item.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.MomentsAlbumListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class MomentsAlbumActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MomentsAlbumAdapter adapter;
    /**
     * Server-relative link to the next page. It is joined to the host in loadAlbum, and an empty
     * or null value means there are no more pages.
     */
    private String nextPageUrl;
    /**
     * Page value of the last page added. Each new reply is compared with it so that a page
     * arriving twice is dropped.
     */
    private String currentPage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_moments_album;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_moments_album_detail_back);
        recyclerView = (RecyclerView) findViewById(R.id.rv_moments_album);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

        back.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        setWhiteStatusBar();
        adapter = new MomentsAlbumAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fetch the next page once the list reaches its end
                if (!recyclerView.canScrollVertically(1)) {
                    // This fires on every scroll state change while the list is at its end, so
                    // several loads can start for the same next link. The check in the reply
                    // handler keeps only one of them.
                    loadAlbum(false);
                }
            }
        });

        adapter.setOnItemClickListener(new MomentsAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // pos indexes the adapter's data list, so the tapped item itself is handed to the
                // detail screen.
                Navigator.toMomentsAlbumDetail(MomentsAlbumActivity.this, adapter.data.get(pos));
            }
        });

        loadAlbum(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_moments_album_detail_back:
                finish();
                break;
        }
    }

    private void loadAlbum(boolean firstLoad) {
        // Disabled while a request is in flight. It is re-enabled when a response is applied or
        // fails, or at once when there is no next page.
        recyclerView.setEnabled(false);

        String url = "";
        if (firstLoad) {
            // A first load empties the list and resets both paging fields to empty strings. The
            // first reply therefore passes the check, since its captured link is "" and its page
            // differs from "".
            adapter.clear();
            nextPageUrl = "";
            currentPage = "";
            url = "https://api.service.example/api/v1/moment/moments/photo-album";
        } else {
            if (TextUtils.isEmpty(nextPageUrl)) {
                recyclerView.setEnabled(true);
                return;
            }
            url = "https://api.service.example" + nextPageUrl;
        }
        // The next link this request was sent from; an answer is added only while it is current.
        final String requestedNext = nextPageUrl;

        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
                // A failure leaves the paging fields unchanged, so the next scroll to the end
                // retries the same link.
                recyclerView.setEnabled(true);
            }

            @Override
            public void onResponse(int responseCode, final String responseMsg) {
                Logger.log(responseMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is parsed and applied inside runOnUiThread, the main thread,
                        // which the scroll listener also runs on.
                        MomentsAlbumListBean bean = MomentsAlbumListBean.getBean(responseMsg);
                        // A repeated page, or one whose next link was already followed, is skipped
                        // but still re-enables the list.
                        if (requestedNext.equals(nextPageUrl) && !bean.page.equals(currentPage)) {
                            // Example: two loads start while nextPageUrl is "/p2", and both
                            // capture "/p2". The first reply sets nextPageUrl to "/p3" and is
                            // added. The second then finds "/p3" unequal to "/p2" and is dropped.
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            adapter.addData(bean.results);
                        }
                        recyclerView.setEnabled(true);
                    }
                });
            }
        });

    }


    public void setWhiteStatusBar() {
        // Below Lollipop nothing changes. From Lollipop on, the translucent flags are cleared and
        // system bar backgrounds are drawn, which setStatusBarColor needs in order to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
        }
    }
}
