/*
 * Pages through the members of one activity, whose id comes from the intent extra "id", into a
 * FriendsChooseAdapter. The first page loads from the activity's members URL. Each later page uses
 * the relative next link the server returned, prefixed with the API host, and is requested when a
 * scroll state change finds the list unable to scroll further down. Tapping a member opens that
 * member's homepage by invite code.
 */
package com.lorvenia.dotgethersport.business.main.sport;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.bean.MemberBean;
import com.lorvenia.dotgethersport.support.bean.MembersListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class MembersListActivity extends BaseActivity {

    private String activityId;

    private RecyclerView membersView;
    private FriendsChooseAdapter adapter;

    /**
     * nextPageUrl holds the server's next path and is empty when no page is left. currentPage
     * holds the page tag last merged and is used to drop a repeated response.
     */
    private String nextPageUrl;
    private String currentPage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_members_list;
    }

    @Override
    protected void initViews() {
        ImageTextView backView = findViewById(R.id.itv_members_list_back);
        membersView = findViewById(R.id.rv_members_list);
        membersView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        backView.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        activityId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {
        adapter = new FriendsChooseAdapter(this);
        membersView.setAdapter(adapter);
        // Fires on each scroll state change. canScrollVertically(1) returning false means the
        // bottom is reached, so the next page is requested.
        membersView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(!membersView.canScrollVertically(1)){
                    loadMembers(false);
                }
            }
        });
        adapter.setOnMemberClickListener(new FriendsChooseAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(MemberBean member, int position) {
                Navigator.openHomepage(MembersListActivity.this, member.invite_code);
            }
        });
        loadMembers(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.itv_members_list_back:{
                finish();
            }break;
        }
    }

    /**
     * With refresh true, loading restarts at page one: rows and paging state are cleared before
     * the first URL is built. With refresh false, loading continues from nextPageUrl and returns
     * at once when that is empty, meaning the last page is loaded. The list is disabled while a
     * request is pending and re-enabled on a response.
     */
    private void loadMembers(boolean refresh){
        membersView.setEnabled(false);
        String url = "";
        if(refresh){
            adapter.clearMembers();
            nextPageUrl = "";
            currentPage = "";
            url = "https://api.app.example/api/v1/activity/activities/" + activityId + "/members";
        }else{
            if(TextUtils.isEmpty(nextPageUrl)){
                membersView.setEnabled(true);
                return;
            }
            url = "https://api.app.example" + nextPageUrl;
        }
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // Parsing and adapter changes are posted to the UI thread, where RecyclerView
                // adapters must be changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MembersListBean membersListBean = MembersListBean.getBean(response);
                        // A reply for the page already merged is skipped, so two bottom-reached
                        // events on the same next link add rows only once. Example: with
                        // currentPage "2", a reply tagged "2" leaves the list as is.
                        if(!membersListBean.page.equals(currentPage)){
                            nextPageUrl = membersListBean.next;
                            currentPage = membersListBean.page;
                            adapter.addMembers(membersListBean.results);
                        }
                        membersView.setEnabled(true);
                    }
                });
            }
        });
    }

}
