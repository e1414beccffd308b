/*
 * Searches public members by a typed keyword and shows the results in a paged list with the same
 * row actions as FriendsListActivity. The keyboard's search action hides the keyboard and calls
 * search, which rejects an empty keyword and then refreshes through loadResults(true). Reaching
 * the bottom calls loadResults(false) to follow the server's next link. nextPageUrl, currentPage
 * and searchKeyword tie each answer to the search and page it belongs to. Follow and unfollow
 * update the row and the shared profile the same way as on the list screen.
 */
package com.lorvenia.dotgethersport.business.main.mine.friends;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchActivity extends BaseActivity {

    private EditText keywordInput;
    private RecyclerView resultList;
    private FriendsListAdapter resultAdapter;
    /**
     * Path of the next result page. It is null before any search and empty once a search starts;
     * either value stops loadResults(false).
     */
    private String nextPageUrl;
    /**
     * page value of the last page appended. An answer repeating that page is not appended again.
     */
    private String currentPage;
    /** The keyword of the search shown; a late answer of an earlier search is dropped. */
    private String searchKeyword;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initViews() {
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_search_back);
        keywordInput = (EditText) findViewById(R.id.edt_search);
        resultList = (RecyclerView) findViewById(R.id.rv_search);

        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        backButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returns true for the listed actions, so the editor treats them as handled, but
                // only IME_ACTION_SEARCH does anything. Any other action returns false and gets
                // default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NONE:
                        break;
                    case EditorInfo.IME_ACTION_GO:
                        break;
                    case EditorInfo.IME_ACTION_SEARCH:
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden using the decor view's window token before the
                        // search starts.
                        inputMethodManager.hideSoftInputFromWindow(getWindow()
                                .getDecorView().getWindowToken(), 0);
                        search();
                        break;
                    case EditorInfo.IME_ACTION_SEND:
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        resultAdapter = new FriendsListAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Scrolling before any search reaches the empty nextPageUrl check in loadResults,
                // so no request is made.
                if (!resultList.canScrollVertically(1)) {
                    loadResults(false);
                }
            }
        });

        resultAdapter.setListener(new FriendsListAdapter.FriendsAdapterListener() {
            @Override
            public void onProfileClick(FriendsListBean.Results row, int position) {
                Navigator.openHomepage(SearchActivity.this, row.invite_code);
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
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_search_back:
                finish();
                break;
        }
    }

    protected void search() {
        // The check uses the raw text, so a keyword of only spaces passes and is sent to the
        // server.
        if (TextUtils.isEmpty(keywordInput.getText().toString())) {
            Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
            return;
        }
        loadResults(true);
    }

    protected void loadResults(boolean refresh) {
        // The keyword is read and encoded on every call but is used only when refresh is true. A
        // next-page request uses the server's link instead.
        String keyword = keywordInput.getText().toString();
        try {
            // URL encoding turns e.g. "a b" into "a+b". UTF-8 is a charset every Java platform
            // supports, so the catch keeps the raw text only in theory.
            keyword = URLEncoder.encode(keyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        resultList.setEnabled(false);
        String url;
        if (refresh) {
            resultAdapter.clearItems();
            nextPageUrl = "";
            currentPage = "";
            // Stored in its encoded form. Editing the field without searching again leaves it
            // unchanged, so later pages keep matching the earlier search.
            searchKeyword = keyword;
            url = "https://backend.example/api/v1/member/members/public?keyword=" + keyword;
        } else {
            // No further page to fetch
            if (TextUtils.isEmpty(nextPageUrl)) {
                resultList.setEnabled(true);
                return;
            }
            url = "https://backend.example" + nextPageUrl;
        }

        final String requestKeyword = searchKeyword;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
                // The error is only logged. nextPageUrl is unchanged, so reaching the bottom again
                // retries the same page.
                resultList.setEnabled(true);
            }

            @Override
            public void onResponse(int code, final String body) {
                Logger.log(body);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!requestKeyword.equals(searchKeyword)) return;
                        FriendsListBean bean = FriendsListBean.getBean(body);
                        // Only append a page that has not been added yet
                        if(!bean.page.equals(currentPage)) {
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            resultAdapter.addItems(bean.results);
                        }
                        // Unlike the friends list, this screen shows no total count.
                        resultList.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Only a 200 response is applied. The shared profile counts are updated in place, the row at
     * the bound position (taken at the tap, so a new search before the answer changes no other
     * row) gets the new relationship, and FriendsChangeEvent notifies other subscribers.
     */
    private void unfollowMember(String inviteCode, final int position) {
        final FriendsListBean.Results row = resultAdapter.items.get(position);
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
                            // The body is parsed as a profile that carries the new counts and this
                            // member's relationship.
                            ProfileBean newBean = ProfileBean.getBean(body);
                            ProfileBean currentBean = BaseApplication.getInstance().getProfile();
                            currentBean.friends_count = newBean.friends_count;
                            currentBean.followees_count = newBean.followees_count;
                            currentBean.followers_count = newBean.followers_count;

                            row.relationship = newBean.relationship;
                            // A full rebind makes the row show the button that matches the new
                            // relationship.
                            resultAdapter.notifyDataSetChanged();

                            EventBus.getDefault().post(new FriendsChangeEvent());
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like unfollowMember but posts to the follow endpoint. The same 200-only rule applies,
     * and the counts, relationship, rebind and FriendsChangeEvent follow in the same order.
     */
    private void followMember(String inviteCode, final int position) {
        final FriendsListBean.Results row = resultAdapter.items.get(position);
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
                            resultAdapter.notifyDataSetChanged();

                            EventBus.getDefault().post(new FriendsChangeEvent());
                        }
                    });
                }
            }
        });
    }
}
