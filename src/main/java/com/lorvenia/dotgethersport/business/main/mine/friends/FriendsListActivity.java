/*
 * Shows one of three member lists of the signed-in user (friends, followees or followers). Each
 * list is paged from the backend, with a tab bar to switch lists and follow or unfollow actions on
 * each row. The starting list comes from the "type" intent extra. Each tab click calls switchTab
 * and then loadList(true, ...), which clears the adapter and fetches the first page; reaching the
 * bottom calls loadList(false, ...) to follow the server's next link. listType, nextPageUrl and
 * currentPage are shared between these calls and the response handlers, which run on the UI
 * thread.
 */
package com.lorvenia.dotgethersport.business.main.mine.friends;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.event.FriendsChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.FriendsListBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

public class FriendsListActivity extends BaseActivity {

    /**
     * Tab being shown: "friends", "followed" or "followers". It is read from the intent and then
     * set by every refresh, and response handlers compare it with the tab they were fetched for.
     */
    private String listType;
    private TextView titleView;
    private TextView countView;
    private View friendsTab;
    private View followedTab;
    private View followersTab;
    private TextView searchView;
    private RecyclerView recyclerView;
    private FriendsListAdapter adapter;
    /**
     * Server-given path of the next page, joined to the backend host. It is null before the first
     * load and empty after a refresh; either value stops loadList(false, ...).
     */
    private String nextPageUrl;
    /**
     * page value of the last page appended. A response carrying the same page again is not
     * appended a second time.
     */
    private String currentPage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friends_list;
    }

    @Override
    protected void initViews() {
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_friends_list_back);
        titleView = (TextView) findViewById(R.id.tv_friends_list_title);
        countView = (TextView) findViewById(R.id.tv_friends_list_count);
        RelativeLayout friendsLayout = (RelativeLayout) findViewById(R.id.rl_friends_list_friends);
        RelativeLayout followedLayout = (RelativeLayout) findViewById(R.id.rl_friends_list_followed);
        RelativeLayout followersLayout = (RelativeLayout) findViewById(R.id.rl_friends_list_followers);
        friendsTab = findViewById(R.id.v_friends_list_friends);
        followedTab = findViewById(R.id.v_friends_list_followed);
        followersTab = findViewById(R.id.v_friends_list_followers);
        searchView = (TextView) findViewById(R.id.tv_friends_list_search);
        recyclerView = (RecyclerView) findViewById(R.id.rv_friends_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        backButton.setOnClickListener(this);
        friendsLayout.setOnClickListener(this);
        followedLayout.setOnClickListener(this);
        followersLayout.setOnClickListener(this);
        searchView.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // initData passes this value straight to switchTab and loadList. A value other than the
        // three tab names leaves every tab indicator hidden and no list URL chosen.
        listType = intent.getStringExtra("type");
    }

    @Override
    protected void initData() {
        applyStatusBarColor(0xFFF6F5F8);
        // switchTab runs before the adapter exists, which works because it touches only the title
        // and the tab indicators.
        switchTab(listType);
        adapter = new FriendsListAdapter(this);
        recyclerView.setAdapter(adapter);
        // Whenever the scroll state changes and the list cannot move further down, the next page
        // is requested. The type argument is ignored when refresh is false. If two such calls
        // fetch the same page, the second answer fails the page check in loadList and is not
        // appended again.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!FriendsListActivity.this.recyclerView.canScrollVertically(1)) {
                    loadList(false, "");
                }
            }
        });

        // Both unfollow callbacks send the same request; only the button that was visible on the
        // row differs.
        adapter.setListener(new FriendsListAdapter.FriendsAdapterListener() {
            @Override
            public void onProfileClick(FriendsListBean.Results row, int position) {
                Navigator.openHomepage(FriendsListActivity.this, row.invite_code);
            }

            @Override
            public void onUnfollowFriendClick(FriendsListBean.Results row, int position) {
                unfollowMember(row.invite_code, position);
            }

            @Override
            public void onUnfollowFolloweeClick(FriendsListBean.Results row, int position) {
                unfollowMember(row.invite_code, position);
            }

            @Override
            public void onFollowClick(FriendsListBean.Results row, int position) {
                followMember(row.invite_code, position);
            }
        });
        // The first load uses the intent's tab and stores it in listType again as part of the
        // refresh.
        loadList(true, listType);
    }

    @Override
    public void onClick(View view) {
        // A tab click refreshes even when that tab is already shown, clearing the rows and
        // reloading from page one.
        switch (view.getId()) {
            case R.id.itv_friends_list_back:
                finish();
                break;
            case R.id.rl_friends_list_friends:
                switchTab("friends");
                loadList(true, "friends");
                break;
            case R.id.rl_friends_list_followed:
                switchTab("followed");
                loadList(true, "followed");
                break;
            case R.id.rl_friends_list_followers:
                switchTab("followers");
                loadList(true, "followers");
                break;
            case R.id.tv_friends_list_search:
                Navigator.startActivity(this, SearchActivity.class);
                break;
        }
    }

    /**
     * Hides all three indicators first so that exactly one is visible afterwards. An unknown tab
     * leaves all three hidden and the title unchanged.
     */
    private void switchTab(String tab) {
        friendsTab.setVisibility(View.GONE);
        followedTab.setVisibility(View.GONE);
        followersTab.setVisibility(View.GONE);
        switch (tab) {
            case "friends":
                titleView.setText("好友");
                friendsTab.setVisibility(View.VISIBLE);
                break;
            case "followed":
                titleView.setText("关注");
                followedTab.setVisibility(View.VISIBLE);
                break;
            case "followers":
                titleView.setText("粉丝");
                followersTab.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * With refresh set, it clears the rows, resets paging, records type as listType and fetches
     * the first page of that list. Otherwise it fetches nextPageUrl if there is one, and type is
     * not used. The list is disabled while a request is open and enabled again on an error, on an
     * empty next link, or when an answer for the current tab is applied.
     */
    private void loadList(boolean refresh, String type) {
        recyclerView.setEnabled(false);
        String url = "";
        if (refresh) {
            adapter.clearItems();
            // Resetting currentPage to "" lets the first page of a new tab pass the duplicate
            // check below. listType follows the tab shown, so a late answer of another tab is
            // dropped below.
            nextPageUrl = "";
            currentPage = "";
            listType = type;

            // The tab name maps to an index and the index maps to an endpoint. The default of -1
            // matches no URL case, so url stays empty.
            int pageType;
            switch (type) {
                case "friends":
                    pageType = 0;
                    break;
                case "followed":
                    pageType = 1;
                    break;
                case "followers":
                    pageType = 2;
                    break;
                default:
                    pageType = -1;
                    break;
            }

            switch (pageType) {
                case 0:
                    url = "https://backend.example/api/v1/member/members/friends";
                    break;
                case 1:
                    url = "https://backend.example/api/v1/member/members/followees";
                    break;
                case 2:
                    url = "https://backend.example/api/v1/member/members/followers";
                    break;
            }
        } else {
            // No further page to fetch
            if (TextUtils.isEmpty(nextPageUrl)) {
                recyclerView.setEnabled(true);
                return;
            }
            // bean.next is appended directly to the host, so it carries the path and query of the
            // next page.
            url = "https://backend.example" + nextPageUrl;
        }

        final String requestType = listType;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                // The error is only logged. nextPageUrl is unchanged, so reaching the bottom again
                // retries the same page.
                recyclerView.setEnabled(true);
            }

            @Override
            public void onResponse(int code, final String body) {
                Logger.log(body);
                // Parsing and list changes run on the UI thread, the same thread on which tab
                // clicks change listType.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!requestType.equals(listType)) return;
                        FriendsListBean bean = FriendsListBean.getBean(body);
                        // Only append a page that has not been added yet
                        if(!bean.page.equals(currentPage)) {
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            adapter.addItems(bean.results);
                        }
                        recyclerView.setEnabled(true);
                        // The count is rewritten from bean.count, e.g. "(12)", on every applied
                        // answer, even when the page itself was a repeat.
                        countView.setText("(" + bean.count + ")");
                    }
                });
            }
        });
    }

    /**
     * Only a 200 response is applied. The row stays in the list, and only its relationship, and so
     * its action button, changes. position is the adapter index captured when the row was bound;
     * the row is taken at the tap, so a tab switch before the answer changes no other row.
     */
    private void unfollowMember(String inviteCode, final int position) {
        final FriendsListBean.Results row = adapter.items.get(position);
        HttpClient.post("https://backend.example/api/v1/member/members/" + inviteCode + "/unfollow", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, final String body) {
                Logger.log(body);
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean newBean = ProfileBean.getBean(body);
                            ProfileBean currentBean = BaseApplication.getInstance().getProfile();
                            // The profile object returned by BaseApplication is changed in place
                            // rather than replaced, so any holder of that object sees the new
                            // counts.
                            currentBean.friends_count = newBean.friends_count;
                            currentBean.followees_count = newBean.followees_count;
                            currentBean.followers_count = newBean.followers_count;

                            row.relationship = newBean.relationship;
                            // A full rebind makes onBindViewHolder choose the action button for
                            // the new relationship.
                            adapter.notifyDataSetChanged();

                            EventBus.getDefault().post(new FriendsChangeEvent());
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like unfollowMember but posts to the follow endpoint. The same rule applies (only a
     * 200 answer is used), and the profile counts, row relationship, rebind and event follow in
     * the same order.
     */
    private void followMember(String inviteCode, final int position) {
        final FriendsListBean.Results row = adapter.items.get(position);
        HttpClient.post("https://backend.example/api/v1/member/members/" + inviteCode + "/follow", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, final String body) {
                Logger.log(body);
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean newBean = ProfileBean.getBean(body);
                            ProfileBean currentBean = BaseApplication.getInstance().getProfile();
                            currentBean.friends_count = newBean.friends_count;
                            currentBean.followees_count = newBean.followees_count;
                            currentBean.followers_count = newBean.followers_count;

                            row.relationship = newBean.relationship;
                            adapter.notifyDataSetChanged();

                            EventBus.getDefault().post(new FriendsChangeEvent());
                        }
                    });
                }
            }
        });
    }

    public void applyStatusBarColor(int color) {
        // Runs only on API 21 and later, and does nothing on older versions. The translucent flags
        // are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set because setStatusBarColor takes
        // effect only with that window state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
