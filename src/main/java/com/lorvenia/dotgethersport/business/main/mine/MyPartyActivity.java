/*
 * Lists the parties the signed-in member takes part in, two per row, page by page.
 * loadParties(true) clears the list and fetches the first page by invite code. Reaching the bottom
 * calls loadParties(false), which follows the stored next link. nextPageUrl and currentPage are
 * shared between calls, and a response whose page equals currentPage is dropped.
 * PartyDetailChangeEvent triggers a full refresh, so the EventBus registration spans from layout
 * creation to onDestroy.
 */
package com.lorvenia.dotgethersport.business.main.mine;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.PartyListBean;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The signed-in member's own parties, as the homepage's party tab lists them. A tap opens the
 * party's detail; the list follows the server's next link at its bottom.
 */
public class MyPartyActivity extends BaseActivity {

    private RecyclerView partyList;
    private RecommendAdapter partyAdapter;
    /**
     * A path the server returned, prefixed with the host before use; an empty value makes a bottom
     * scroll fetch nothing.
     */
    private String nextPageUrl;
    /**
     * The page marker of the last page added, compared with each new response to skip a repeat.
     */
    private String currentPage;

    @Override
    protected int getLayoutId() {
        // Registration happens when the base class asks for the layout, before any view exists;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        return R.layout.activity_my_party;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = (ImageTextView) findViewById(R.id.itv_my_party_back);
        partyList = (RecyclerView) findViewById(R.id.rv_my_party);
        // The span count of 2 lays the parties out two per row.
        partyList.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        backView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        partyAdapter = new RecommendAdapter(this);
        partyList.setAdapter(partyAdapter);
        partyAdapter.setOnItemClickListener(new RecommendAdapter.RecommendClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's own items, so it matches what is drawn.
                Navigator.openPartyDetail(MyPartyActivity.this, partyAdapter.items.get(position).id);
            }
        });
        partyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom, and every scroll state change
                // there calls this. Several calls can therefore request the same next link.
                if (!partyList.canScrollVertically(1)) {
                    loadParties(false);
                }
            }
        });
        loadParties(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itv_my_party_back:
                finish();
                break;
        }
    }

    private void loadParties(boolean isRefresh) {
        String url;
        if (isRefresh) {
            // The markers are reset along with the list, so the first page is taken even if its
            // page value matches the one added before the refresh.
            partyAdapter.clear();
            nextPageUrl = "";
            currentPage = "";
            url = "https://api.sports.example/api/v1/activity/activity-participate/someone?invite_code="
                    + BaseApplication.getInstance().getProfile().invite_code;
        } else if (TextUtils.isEmpty(nextPageUrl)) {
            // With no next link stored, a bottom scroll makes no request.
            return;
        } else {
            url = "https://api.sports.example" + nextPageUrl;
        }
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                // A failed page is only logged, and the list and markers stay as they were.
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bean is parsed on the UI thread so the markers and the adapter
                        // change on one thread.
                        PartyListBean bean = PartyListBean.getBean(response);
                        // a page already added (two bottom events for one next link) is dropped
                        if (!bean.page.equals(currentPage)) {
                            // The next link and page are taken from the same response whose
                            // results are added, keeping the markers in step with the list.
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            partyAdapter.addItems(bean.results);
                        }
                    }
                });
            }
        });
    }

    @Subscribe
    public void onPartyDetailChangeEvent(PartyDetailChangeEvent event) {
        // A change to any party reloads from the first page, replacing every page loaded so far.
        loadParties(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
