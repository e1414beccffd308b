/*
 * Shows one member's public page: a profile header, a list of parties they joined and a list of
 * their moments, plus actions to follow, send a message and block their moments. memberId comes
 * from the intent and builds every URL. Each HTTP callback moves to the UI thread with
 * runOnUiThread before it touches views or fields. profile stays null until the first profile
 * response is bound, and handlers that need it return early until then. The two lists share
 * nextPageUrl and currentPage, so every tab tap restarts paging with a refresh. A
 * ProfileChangeEvent reruns initData.
 */
package com.lorvenia.dotgethersport.business.main.mine.personal;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.business.main.im.chatkit.LCChatKit;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.support.event.MomentRemovedEvent;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.support.bean.MomentsListBean;
import com.lorvenia.dotgethersport.support.bean.PartyListBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;
import com.lorvenia.dotgethersport.view.ObservableScrollView;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.business.main.square.MomentsAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalHomepageActivity extends BaseActivity {

    private ImageTextView dropdownButton;
    private RelativeLayout containerTop;
    /**
     * Height in pixels of the top header, measured once after the first layout. It is the scroll
     * distance over which the action bar goes from fully transparent to opaque white.
     */
    private int containerHeight;
    private RelativeLayout actionBar;

    private ObservableScrollView scrollView;
    private ImageView avatarImage;
    private TextView nameText;
    private ImageTextView genderText;
    private TextView rankText;
    private TextView hometownText;
    private TextView starSignText;
    private TextView xxText;
    private TextView sloganText;
    private TextView followButton;
    private ImageTextView sendMessageButton;
    private TextView charmText;
    private TextView followersText;
    private TextView followeesText;

    private RecommendAdapter partyAdapter;
    private MomentsAdapter momentsAdapter;

    private TextView partyTab;
    private TextView momentsTab;
    private View partyIndicator;
    private View momentsIndicator;
    private RecyclerView partyRecycler;
    private RecyclerView momentsRecycler;

    /**
     * Set by loadProfile's response. A follow or unfollow response updates only its counts and
     * relationship in place, and the block calls update is_block_moments.
     */
    private ProfileBean profile;
    private String memberId;
    /**
     * Path of the next page, taken from the last accepted list response. Empty means no further
     * page, or that a refresh has just started; either way a non-refresh load returns without a
     * request.
     */
    private String nextPageUrl;
    /**
     * Page label of the last page appended. A refresh resets it to empty, so the first page of the
     * new list is not mistaken for a repeat.
     */
    private String currentPage;

    private ImageView authenticationIcon;
    private TextView filterBlockText;
    private TextView filterUnblockText;
    /**
     * A new popup is built on each showFilterPopup, and dismissFilterPopup acts on the latest one.
     */
    private PopupWindow filterPopup;

    /**
     * Written only by updateFollowState. It is true for the followee and friend relationships and
     * decides whether the follow button calls unfollowMember or followMember.
     */
    private boolean isFollowed;

    @Override
    protected int getLayoutId() {
        // Pairs with the unregister in onDestroy. greenrobot EventBus throws if the same
        // subscriber registers twice, so this must run only once per instance.
        EventBus.getDefault().register(this);
        return R.layout.activity_personal_homepage;
    }

    @Override
    protected void initViews() {
        // Views that only need a click listener stay local. Every listener is this activity, and
        // onClick dispatches on the view id.
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_personal_homepage_back);
        dropdownButton = (ImageTextView) findViewById(R.id.itv_personal_homepage_dropdown);
        containerTop = (RelativeLayout) findViewById(R.id.rl_container_top);
        actionBar = (RelativeLayout) findViewById(R.id.rl_personal_homepage_actionbar);

        scrollView = (ObservableScrollView) findViewById(R.id.sv_personal_homepage);
        avatarImage = (ImageView) findViewById(R.id.iv_personal_homepage_avatar);
        LinearLayout infoContainer1 = (LinearLayout) findViewById(R.id.ll_personal_homepage_1);
        nameText = (TextView) findViewById(R.id.tv_personal_homepage_name);
        genderText = (ImageTextView) findViewById(R.id.itv_personal_homepage_gender);
        rankText = (TextView) findViewById(R.id.tv_personal_homepage_rank);
        LinearLayout infoContainer2 = (LinearLayout) findViewById(R.id.ll_personal_homepage_2);
        hometownText = (TextView) findViewById(R.id.tv_personal_homepage_hometown);
        starSignText = (TextView) findViewById(R.id.tv_personal_homepage_star);
        xxText = (TextView) findViewById(R.id.tv_personal_homepage_xx);
        sloganText = (TextView) findViewById(R.id.tv_personal_homepage_slogan);
        followButton = (TextView) findViewById(R.id.tv_personal_homepage_follow);
        sendMessageButton = (ImageTextView) findViewById(R.id.itv_personal_homepage_send_msg);
        charmText = (TextView) findViewById(R.id.tv_personal_homepage_charm);
        followersText = (TextView) findViewById(R.id.tv_personal_homepage_follower);
        followeesText = (TextView) findViewById(R.id.tv_personal_homepage_followed);
        RelativeLayout partyTabLayout = (RelativeLayout) findViewById(R.id.rl_personal_homepage_party);
        RelativeLayout momentsTabLayout = (RelativeLayout) findViewById(R.id.rl_personal_homepage_moments);
        partyTab = (TextView) findViewById(R.id.tv_personal_homepage_party);
        momentsTab = (TextView) findViewById(R.id.tv_personal_homepage_moments);
        partyIndicator = findViewById(R.id.v_personal_homepage_party);
        momentsIndicator = findViewById(R.id.v_personal_homepage_moments);
        partyRecycler = (RecyclerView) findViewById(R.id.rv_personal_homepage_party);
        partyRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        momentsRecycler = (RecyclerView) findViewById(R.id.rv_personal_homepage_moments);
        momentsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        authenticationIcon = (ImageView) findViewById(R.id.iv_personal_homepage_authentication);

        backButton.setOnClickListener(this);
        dropdownButton.setOnClickListener(this);
        partyTabLayout.setOnClickListener(this);
        momentsTabLayout.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        infoContainer1.setOnClickListener(this);
        infoContainer2.setOnClickListener(this);
        sloganText.setOnClickListener(this);
        followButton.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Used as the path segment of the profile URL and as the invite_code query of both list
        // URLs. bindProfile also compares it with the signed-in user's invite_code.
        memberId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {
        setupStatusBar();
        setupActionBarFade();
        // The party tab is selected before any load, because a party response is applied only
        // while partyRecycler is visible.
        switchTab(1);
        partyAdapter = new RecommendAdapter(this);
        momentsAdapter = new MomentsAdapter(this);
        partyRecycler.setAdapter(partyAdapter);
        momentsRecycler.setAdapter(momentsAdapter);
        // Fires on every scroll-state change, not only when scrolling stops.
        // canScrollVertically(1) is false once the list can't move further down, which includes a
        // list too short to scroll. loadParties(false) then returns at once if there is no next
        // page.
        partyRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                boolean isSlideToBottom = !partyRecycler.canScrollVertically(1);
                if (isSlideToBottom) {
                    loadParties(false);
                }
            }
        });
        momentsRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                boolean isSlideToBottom = !momentsRecycler.canScrollVertically(1);
                if (isSlideToBottom) {
                    loadMoments(false);
                }
            }
        });
        partyAdapter.setOnItemClickListener(new RecommendAdapter.RecommendClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The party id is read from the adapter's items list at the tapped position.
                Navigator.openPartyDetail(PersonalHomepageActivity.this, partyAdapter.items.get(position).id);
            }
        });
        momentsAdapter.setListener(new MomentsAdapter.OnMomentActionListener() {
            @Override
            public void onItemClick(MomentsBean bean, int position) {
                Navigator.openMomentDetail(PersonalHomepageActivity.this, bean.id);
            }

            @Override
            public void onLikeClick(MomentsBean bean) {
            }
        });
        // The profile and the first party page are fetched at the same time and may arrive in
        // either order.
        loadProfile();
        loadParties(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_personal_homepage_avatar:
            case R.id.ll_personal_homepage_1:
            case R.id.ll_personal_homepage_2:
            case R.id.tv_personal_homepage_slogan:
                // The profile taps, the follow button and the dropdown do nothing until the
                // profile has loaded.
                if (profile == null) return;
                Navigator.openProfile(this, profile);
                break;
            // isFollowed picks the action. The server's reply then sets the new relationship,
            // which flips isFollowed through updateFollowState.
            case R.id.tv_personal_homepage_follow:
                if (profile == null) return;
                if (isFollowed) {
                    unfollowMember(profile.invite_code);
                } else {
                    followMember(profile.invite_code);
                }
                break;
            case R.id.itv_personal_homepage_send_msg:
                openChat();
                break;
            // Each tab tap clears that tab's adapter and the shared paging fields, so one list
            // never follows the other list's next link.
            case R.id.rl_personal_homepage_party:
                switchTab(1);
                loadParties(true);
                break;
            case R.id.rl_personal_homepage_moments:
                switchTab(2);
                loadMoments(true);
                break;
            case R.id.itv_personal_homepage_back:
                finish();
                break;
            case R.id.itv_personal_homepage_dropdown:
                showFilterPopup();
                break;
            // These ids come from the popup layout, and showFilterPopup sets their click listener
            // to this activity.
            case R.id.tv_sport_filter_1:
                blockMoments();
                dismissFilterPopup();
                break;
            case R.id.tv_sport_filter_2:
                unblockMoments();
                dismissFilterPopup();
                break;
            default:
                break;
        }
    }

    private void loadProfile() {
        String url = "https://api.sports.example/api/v1/member/members/" + memberId + "/public";
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                // Parsing and binding run on the UI thread because bindProfile writes to views.
                // The profile assigned here is the one the click handlers test for null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profile = ProfileBean.getBean(response);
                        bindProfile();
                    }
                });
            }
        });
    }

    private void loadParties(boolean isRefresh) {
        // The list is disabled while a request is out. It is enabled again in the response
        // handler, whether or not the page was applied.
        partyRecycler.setEnabled(false);
        String url;
        if (isRefresh) {
            // A refresh clears the list and the paging state. For example, with currentPage empty,
            // a first response labelled 1 passes the duplicate check, is appended, and stores its
            // next path.
            partyAdapter.clear();
            nextPageUrl = "";
            currentPage = "";
            url = "https://api.sports.example/api/v1/activity/activity-participate/someone?invite_code=" + memberId;
        } else if (TextUtils.isEmpty(nextPageUrl)) {
            partyRecycler.setEnabled(true);
            return;
        } else {
            // the next page link is a path relative to the API host
            url = "https://api.sports.example" + nextPageUrl;
        }
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PartyListBean bean = PartyListBean.getBean(response);
                        // A response whose page label equals the last one appended is dropped. Two
                        // scroll events that fire for the same next link therefore do not add the
                        // same page twice. A late answer that arrives after a switch to the moments
                        // tab is dropped too, so it does not take over the shared paging state.
                        if (partyRecycler.getVisibility() == View.VISIBLE && !bean.page.equals(currentPage)) {
                            // A next path P is saved so that the following scroll to the bottom
                            // requests the API host followed by P. An empty next ends paging for
                            // this list.
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            partyAdapter.addItems(bean.results);
                        }
                        partyRecycler.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Same flow as loadParties but for the moments endpoint, adapter and list. It uses the same
     * shared nextPageUrl and currentPage.
     */
    private void loadMoments(boolean isRefresh) {
        momentsRecycler.setEnabled(false);
        String url;
        if (isRefresh) {
            momentsAdapter.clearMoments();
            nextPageUrl = "";
            currentPage = "";
            url = "https://api.sports.example/api/v1/moment/moments?invite_code=" + memberId;
        } else if (TextUtils.isEmpty(nextPageUrl)) {
            momentsRecycler.setEnabled(true);
            return;
        } else {
            url = "https://api.sports.example" + nextPageUrl;
        }
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MomentsListBean bean = MomentsListBean.getBean(response);
                        // Same duplicate and visibility check as for parties, against the moments
                        // list.
                        if (momentsRecycler.getVisibility() == View.VISIBLE && !bean.page.equals(currentPage)) {
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            momentsAdapter.addMoments(bean.results);
                        }
                        momentsRecycler.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Copies the two counts into their views, then maps relationship to the button states and
     * isFollowed. "self" hides both buttons. followee and friend show a followed label and set
     * isFollowed true. unrelated, follower, block and any other value show the follow label and
     * set isFollowed false. For example, if a follow response returns friend, the button shows the
     * mutual label and the next tap calls unfollowMember.
     */
    private void updateFollowState() {
        followersText.setText(profile.followers_count);
        followeesText.setText(profile.followees_count);
        String relationship = profile.relationship;
        // relationship must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (relationship) {
            case "self":
                followButton.setVisibility(View.GONE);
                sendMessageButton.setVisibility(View.GONE);
                break;
            case "unrelated":
                followButton.setText("+ 关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = false;
                break;
            case "follower":
                followButton.setText("+ 关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = false;
                break;
            case "followee":
                followButton.setText("已关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = true;
                break;
            case "friend":
                followButton.setText("互相关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = true;
                break;
            case "block":
                followButton.setText("+ 关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = false;
                break;
            default:
                followButton.setText("+ 关注");
                followButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                isFollowed = false;
                break;
        }
    }

    /**
     * Callers pass profile.invite_code. Only the two counts and relationship are copied from the
     * response, and the rest of the cached profile is kept.
     */
    private void followMember(String inviteCode) {
        String url = "https://api.sports.example/api/v1/member/members/" + inviteCode + "/follow";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                // Only a 200 response changes the page; any other code is just logged.
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean bean = ProfileBean.getBean(response);
                            profile.followees_count = bean.followees_count;
                            profile.followers_count = bean.followers_count;
                            profile.relationship = bean.relationship;
                            updateFollowState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors followMember with the unfollow endpoint: the same 200 check and the same copy of
     * only the counts and relationship.
     */
    private void unfollowMember(String inviteCode) {
        String url = "https://api.sports.example/api/v1/member/members/" + inviteCode + "/unfollow";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProfileBean bean = ProfileBean.getBean(response);
                            profile.followees_count = bean.followees_count;
                            profile.followers_count = bean.followers_count;
                            profile.relationship = bean.relationship;
                            updateFollowState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the header from profile, which must be loaded, including its nested profile and
     * hometown_detail objects.
     */
    private void bindProfile() {
        // The dropdown is hidden when the page shows the signed-in user, so the block menu can't
        // be opened for oneself.
        if (profile.invite_code.equals(BaseApplication.getInstance().getProfile().invite_code)) {
            dropdownButton.setVisibility(View.GONE);
        }
        ImageLoader.loadAvatar(this, profile.profile.avatar, avatarImage);
        nameText.setText(profile.profile.nickname);
        if (profile.is_identified) {
            authenticationIcon.setVisibility(View.VISIBLE);
        } else {
            authenticationIcon.setVisibility(View.GONE);
        }
        // "0" maps to female and "1" to male. Any other value leaves the text and colour from the
        // layout.
        switch (profile.profile.gender) {
            case "0":
                genderText.setText(R.string.female);
                genderText.setTextColor(getResources().getColor(R.color.color_gender_female));
                break;
            case "1":
                genderText.setText(R.string.male);
                genderText.setTextColor(getResources().getColor(R.color.color_gender_male));
                break;
            default:
                break;
        }
        hometownText.setText(profile.profile.hometown_detail.province);
        starSignText.setText(profile.profile.star_sign);
        // An empty slogan leaves the slogan view's layout text as it is.
        if (!TextUtils.isEmpty(profile.profile.slogan)) {
            sloganText.setText("签名：" + profile.profile.slogan);
        }
        // This test uses memberId, whereas the dropdown test above uses profile.invite_code.
        if (memberId.equals(BaseApplication.getInstance().getProfile().invite_code)) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
        }
        if (profile.can_send_message) {
            sendMessageButton.setVisibility(View.VISIBLE);
        } else {
            sendMessageButton.setVisibility(View.GONE);
        }
        // Runs last. It sets the visibility of both buttons in every case, so its choices replace
        // the ones set just above.
        updateFollowState();
    }

    /**
     * Resets both tabs to the dimmed colour with no indicator, then highlights the chosen tab and
     * shows its list.
     */
    private void switchTab(int type) {
        partyTab.setTextColor(getResources().getColor(R.color.color_text_3));
        momentsTab.setTextColor(getResources().getColor(R.color.color_text_3));
        partyIndicator.setVisibility(View.GONE);
        momentsIndicator.setVisibility(View.GONE);
        // 1 is parties and 2 is moments. Any other value leaves both tabs dimmed and both lists'
        // visibility unchanged.
        switch (type) {
            case 1:
                partyTab.setTextColor(getResources().getColor(R.color.color_text_1));
                partyIndicator.setVisibility(View.VISIBLE);
                partyRecycler.setVisibility(View.VISIBLE);
                momentsRecycler.setVisibility(View.GONE);
                break;
            case 2:
                momentsTab.setTextColor(getResources().getColor(R.color.color_text_1));
                momentsIndicator.setVisibility(View.VISIBLE);
                partyRecycler.setVisibility(View.GONE);
                momentsRecycler.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 设置状态栏透明化
     */
    private void setupStatusBar() {
        // setStatusBarColor needs API 21. The layout flags let the header draw behind the status
        // bar; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 设置头像上滑时顶栏透明度效果
     */
    private void setupActionBarFade() {
        // The header's height is 0 until layout, so the code waits for the first global layout. It
        // removes the listener so it runs only once, then installs the scroll listener.
        ViewTreeObserver vto = containerTop.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                containerHeight = containerTop.getHeight();
                scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                        // Alpha rises linearly with the scroll offset up to containerHeight. For
                        // example, with containerHeight 400 and y 100, scale is 0.25 and alpha is
                        // 63.75, cast to 63. Past 400 the bar stays at 255.
                        if (y <= 0) {
                            actionBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
                        } else if (y > 0 && y <= containerHeight) {
                            float scale = (float) y / containerHeight;
                            float alpha = (255 * scale);
                            actionBar.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
                        } else {
                            actionBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
                        }
                    }
                });
            }
        });
    }

    private void openChat() {
        if (profile == null) return;
        String selfId = BaseApplication.getInstance().getProfile().invite_code;
        // Opens the chat client under the signed-in user's invite_code. The callback either starts
        // the conversation or shows the exception text in a toast.
        LCChatKit.getInstance().open(selfId, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (null == e) {
                    // This page finishes before the conversation starts, so back from the chat
                    // does not return here. The peer is the viewed member's invite_code.
                    finish();
                    Intent intent = new Intent(PersonalHomepageActivity.this, LCIMConversationActivity.class);
                    intent.putExtra(LCIMConstants.PEER_ID, profile.invite_code);
                    startActivity(intent);
                } else {
                    Toast.makeText(PersonalHomepageActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void blockMoments() {
        // The request body is a JSON object holding only the viewed member's invite_code.
        JSONObject json = new JSONObject();
        try {
            json.put("invite_code", profile.invite_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.sports.example/api/v1/moment/moments/block-member";
        HttpClient.post(url, json.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                // On 200, is_block_moments is flipped so the next popup offers the opposite entry.
                // A MomentRemovedEvent is posted for any subscribers.
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profile.is_block_moments = true;
                            EventBus.getDefault().post(new MomentRemovedEvent());
                            Toast.makeText(PersonalHomepageActivity.this, "已屏蔽此人", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirrors blockMoments with the unblock endpoint, clearing is_block_moments on a 200 response.
     */
    private void unblockMoments() {
        JSONObject json = new JSONObject();
        try {
            json.put("invite_code", profile.invite_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.sports.example/api/v1/moment/moments/unblock-member";
        HttpClient.post(url, json.toString(), new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                if (code == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profile.is_block_moments = false;
                            EventBus.getDefault().post(new MomentRemovedEvent());
                            Toast.makeText(PersonalHomepageActivity.this, "已解除屏蔽", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showFilterPopup() {
        // Until the profile has loaded there is no block state to show, so nothing opens.
        if (profile == null) return;
        // Dims the window behind the popup; the dismiss listener below restores it.
        setWindowAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_moments_detail_filter, null);
        filterPopup = new PopupWindow(view);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        // setWidth takes pixels, so the popup is 300 pixels wide on any screen density.
        filterPopup.setWidth(300);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets outside touches and the back key dismiss the popup on older
        // platform versions.
        filterPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterBlockText = (TextView) view.findViewById(R.id.tv_sport_filter_1);
        filterUnblockText = (TextView) view.findViewById(R.id.tv_sport_filter_2);
        View line1 = view.findViewById(R.id.line_1);
        View line2 = view.findViewById(R.id.line_2);
        filterBlockText.setText("屏蔽此人");
        filterUnblockText.setText("解除屏蔽");
        // Only one entry and its divider are shown: unblock while the member is blocked, block
        // otherwise.
        if (profile.is_block_moments) {
            filterBlockText.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
        } else {
            filterUnblockText.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        // Entry taps go to onClick, which sends the request and then calls dismissFilterPopup.
        filterBlockText.setOnClickListener(this);
        filterUnblockText.setOnClickListener(this);
        // Dismissal by any route, whether an entry, an outside touch or back, restores full window
        // alpha.
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        filterPopup.showAsDropDown(dropdownButton);
    }

    /**
     * Valid only after showFilterPopup has set filterPopup. Its only callers are the popup's own
     * entry clicks.
     */
    protected void dismissFilterPopup() {
        filterPopup.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        // Exactly 1.0 clears the dim flag and any other value sets it. showFilterPopup passes 0.7
        // and the dismiss listener passes 1.0.
        if (params.alpha == 1.0f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    /**
     * With EventBus's default posting thread mode this may run off the UI thread, hence
     * runOnUiThread. profile becomes the signed-in user's profile until initData's loadProfile
     * replaces it with memberId's profile again. initData also rebuilds the adapters and listeners
     * and reloads the party tab.
     */
    @Subscribe
    public void onProfileBeanChangeEvent(ProfileChangeEvent event) {
        profile = BaseApplication.getInstance().getProfile();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in getLayoutId, so a finished page gets no further events.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
