/*
 * Lists another member's friends, followees or followers in one RecyclerView, with three tabs that
 * each restart the list from its first page. The intent supplies the member id and the starting
 * tab. loadFriends then fetches pages and keeps the next-page path and the last page id, so
 * scrolling to the bottom appends the following page once. Answers are applied on the UI thread
 * and are dropped if their tab is no longer shown. Follow and unfollow post to the server, copy
 * the returned counts into the app-wide profile, update the tapped row's relationship and post a
 * ProfileChangeEvent.
 */
package com.lorvenia.dotgethersport.business.main.mine.personal;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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
import com.lorvenia.dotgethersport.business.main.mine.friends.FriendsListAdapter;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.FriendsListBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

/**
 * 列表
 */
public class OtherFriendsListActivity extends BaseActivity {

    private TextView titleText;
    private TextView countText;
    private View friendsTab;
    private View followedTab;
    private View followersTab;

    private RecyclerView friendsRecycler;
    private FriendsListAdapter friendsAdapter;
    private String userId;
    /**
     * The tab shown now. loadFriends sets it on every first-page load and compares answers against
     * it to discard those meant for another tab.
     */
    private String listType;
    /**
     * The next page's path as returned by the server, without the host. An empty value means there
     * is no further page to fetch.
     */
    private String nextPageUrl;
    /**
     * Page id of the last page appended, used to ignore a page that arrives twice.
     */
    private String lastPage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friends_list_other;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_friends_list_back);
        titleText = (TextView) findViewById(R.id.tv_friends_list_title);
        countText = (TextView) findViewById(R.id.tv_friends_list_count);
        RelativeLayout tabFriends = (RelativeLayout) findViewById(R.id.rl_friends_list_friends);
        RelativeLayout tabFollowed = (RelativeLayout) findViewById(R.id.rl_friends_list_followed);
        RelativeLayout tabFollowers = (RelativeLayout) findViewById(R.id.rl_friends_list_followers);
        friendsTab = findViewById(R.id.v_friends_list_friends);
        followedTab = findViewById(R.id.v_friends_list_followed);
        followersTab = findViewById(R.id.v_friends_list_followers);

        friendsRecycler = (RecyclerView) findViewById(R.id.rv_friends_list);
        LinearLayoutManager manager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        friendsRecycler.setLayoutManager(manager);

        back.setOnClickListener(this);
        tabFriends.setOnClickListener(this);
        tabFollowed.setOnClickListener(this);
        tabFollowers.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        userId = intent.getStringExtra("id");
        // The type is expected to be friends, followed or followers and must not be null, because
        // switchTab switches on it.
        listType = intent.getStringExtra("type");
    }

    @Override
    protected void initData() {
        // This relies on the views from initViews and the listType from handleIntent being set
        // already.
        applyStatusBarColor(0xFFF6F5F8);
        switchTab(listType);
        friendsAdapter = new FriendsListAdapter(this);
        friendsRecycler.setAdapter(friendsAdapter);
        // This fires on every scroll state change. Once the list can no longer scroll down, the
        // next page is requested, and the empty type is ignored because later pages reuse
        // listType.
        friendsRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!friendsRecycler.canScrollVertically(1)) {
                    loadFriends(false, "");
                }
            }
        });
        friendsAdapter.setListener(new FriendsListAdapter.FriendsAdapterListener() {
            @Override
            public void onProfileClick(FriendsListBean.Results data, int position) {
                Navigator.openHomepage(OtherFriendsListActivity.this, data.invite_code);
            }

            @Override
            public void onUnfollowFriendClick(FriendsListBean.Results data, int position) {
                // Both unfollow callbacks end in the same request.
                unfollowUser(data.invite_code, position);
            }

            @Override
            public void onUnfollowFolloweeClick(FriendsListBean.Results data, int position) {
                unfollowUser(data.invite_code, position);
            }

            @Override
            public void onFollowClick(FriendsListBean.Results data, int position) {
                followUser(data.invite_code, position);
            }
        });
        // This runs after the adapter is attached, because loadFriends clears and fills it.
        loadFriends(true, listType);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_friends_list_back:
                finish();
                break;
            case R.id.rl_friends_list_friends:
                // A tab click always resets the list and reloads it, even when that tab is already
                // shown.
                switchTab("friends");
                loadFriends(true, "friends");
                break;
            case R.id.rl_friends_list_followed:
                switchTab("followed");
                loadFriends(true, "followed");
                break;
            case R.id.rl_friends_list_followers:
                switchTab("followers");
                loadFriends(true, "followers");
                break;
            default:
                break;
        }
    }

    private void switchTab(String type) {
        // All three indicators are hidden first so that only the matching one shows. An unknown
        // type leaves none visible and the title unchanged.
        friendsTab.setVisibility(View.GONE);
        followedTab.setVisibility(View.GONE);
        followersTab.setVisibility(View.GONE);
        switch (type) {
            case "friends":
                titleText.setText("好友");
                friendsTab.setVisibility(View.VISIBLE);
                break;
            case "followed":
                titleText.setText("关注");
                followedTab.setVisibility(View.VISIBLE);
                break;
            case "followers":
                titleText.setText("粉丝");
                followersTab.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void loadFriends(boolean isFirstPage, String type) {
        // The list stays disabled while a request is open. It is enabled again on error, when an
        // answer for the current tab is stored, or when there is no next page.
        friendsRecycler.setEnabled(false);
        String url = "";
        if (isFirstPage) {
            friendsAdapter.clearItems();
            nextPageUrl = "";
            lastPage = "";
            // listType follows the tab shown, so a late answer of another tab is dropped below.
            listType = type;
            // The type maps to an index and the index to an endpoint. An unknown type leaves the
            // url empty.
            int tabPosition = -1;
            switch (type) {
                case "friends":
                    tabPosition = 0;
                    break;
                case "followed":
                    tabPosition = 1;
                    break;
                case "followers":
                    tabPosition = 2;
                    break;
            }
            switch (tabPosition) {
                case 0:
                    url = "https://api.sportclub.example/api/v1/member/members/" + userId + "/friends";
                    break;
                case 1:
                    url = "https://api.sportclub.example/api/v1/member/members/" + userId + "/followees";
                    break;
                case 2:
                    url = "https://api.sportclub.example/api/v1/member/members/" + userId + "/followers";
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(nextPageUrl)) {
                // Later pages join the host with the server's relative path. When no page is left,
                // the method re-enables the list and sends nothing.
                url = "https://api.sportclub.example" + nextPageUrl;
            } else {
                friendsRecycler.setEnabled(true);
                return;
            }
        }
        // Captured now so the answer can be compared with the tab that is shown when it arrives.
        final String requestType = listType;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
                friendsRecycler.setEnabled(true);
            }

            @Override
            public void onResponse(int statusCode, final String response) {
                Logger.log(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: friends page one is in flight and the user taps followers.
                        // listType becomes followers, so the friends answer fails this check and
                        // is discarded.
                        if (!requestType.equals(listType)) return;
                        FriendsListBean bean = FriendsListBean.getBean(response);
                        // Two bottom-of-list scrolls can request the same nextPageUrl. The second
                        // answer carries the page already in lastPage, so it is not appended
                        // again, though the count still updates.
                        if (!bean.page.equals(lastPage)) {
                            nextPageUrl = bean.next;
                            lastPage = bean.page;
                            friendsAdapter.addItems(bean.results);
                        }
                        friendsRecycler.setEnabled(true);
                        // The total comes from the server's count, for example "(37)", not from
                        // the number of rows loaded so far.
                        countText.setText("(" + bean.count + ")");
                    }
                });
            }
        });
    }

    private void unfollowUser(String personId, final int position) {
        // The row is read before the request is sent, so position must be a valid index into the
        // adapter's items.
        final FriendsListBean.Results row = friendsAdapter.items.get(position);
        String url = "https://api.sportclub.example/api/v1/member/members/" + personId + "/unfollow";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
            }

            @Override
            public void onResponse(int statusCode, final String response) {
                Logger.log(response);
                // Only a 200 answer changes any state. Other answers and errors are only logged,
                // and the row stays as it was.
                if (statusCode == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean bean = ProfileBean.getBean(response);
                            ProfileBean profile = BaseApplication.getInstance().getProfile();
                            // All three counts from the answer are copied into the app-wide
                            // profile, which other screens read.
                            profile.friends_count = bean.friends_count;
                            profile.followees_count = bean.followees_count;
                            profile.followers_count = bean.followers_count;
                            // The row was taken at the click, so a tab switch before this answer
                            // changes no other row.
                            row.relationship = bean.relationship;
                            friendsAdapter.notifyDataSetChanged();
                            // The event tells subscribers that the profile counts have changed.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ProfileChangeEvent());
                        }
                    });
                }
            }
        });
    }

    private void followUser(String personId, final int position) {
        // This mirrors unfollowUser but posts to follow, and the row is likewise taken at the
        // click.
        final FriendsListBean.Results row = friendsAdapter.items.get(position);
        String url = "https://api.sportclub.example/api/v1/member/members/" + personId + "/follow";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger.log(errorMsg);
            }

            @Override
            public void onResponse(int statusCode, final String response) {
                Logger.log(response);
                if (statusCode == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean bean = ProfileBean.getBean(response);
                            ProfileBean profile = BaseApplication.getInstance().getProfile();
                            profile.friends_count = bean.friends_count;
                            profile.followees_count = bean.followees_count;
                            profile.followers_count = bean.followers_count;
                            row.relationship = bean.relationship;
                            friendsAdapter.notifyDataSetChanged();
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ProfileChangeEvent());
                        }
                    });
                }
            }
        });
    }

    /**
     * 修改状态栏颜色，仅在5.0及以上版本生效
     *
     * @param color
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flags are cleared and system-bar background drawing is turned on,
            // which setStatusBarColor needs in order to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
