/*
 * Shows the public profile of a nearby user, whose id arrives in the launching Intent, and lets
 * the viewer open that user's homepage, follow them or start a chat with them. loadProfile fetches
 * the profile over HTTP and, on a 200 response, parses and binds it on the main thread. The
 * profile field it fills is the state every action except going back depends on. A follow posts to
 * the server, copies the returned friend, followee and follower counts into the app-wide profile,
 * and then locks the follow control. Opening a chat logs the chat client in as the current user,
 * then swaps this screen for a conversation with the viewed user.
 */
package com.lorvenia.dotgethersport.business.main.home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.business.main.im.chatkit.LCChatKit;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

public class NearbyDetailActivity extends BaseActivity {
    /**
     * Taken from the "id" extra and used only to build the profile request path; following and
     * chat use invite_code from the loaded profile instead.
     */
    private String       userId;
    /**
     * Null until a profile response with status 200 is parsed, and replaced whole by each such
     * response; the homepage, follow and chat actions return early while it is null.
     */
    private ProfileBean  profile;

    private ImageView    avatarView;
    private TextView     nicknameView;
    private ImageTextView  genderView;
    private TextView     rankView;
    private TextView     distanceView;
    private TextView    ageText;
    private TextView    hometownText;
    private TextView    starSignText;
    private TextView    jobText;
    private TextView    sloganText;
    private ImageTextView followIcon;
    private TextView     followText;
    private LinearLayout    followLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nearby_detail;
    }

    @Override
    protected void initViews() {
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_nearby_detail_back);
        LinearLayout container = (LinearLayout) findViewById(R.id.ll_nearby_detail_container);
        avatarView = (ImageView) findViewById(R.id.iv_nearby_detail_image);
        nicknameView = (TextView) findViewById(R.id.tv_nearby_detail_name);
        genderView = (ImageTextView) findViewById(R.id.itv_nearby_detail_gender);
        rankView = (TextView) findViewById(R.id.tv_nearby_detail_rank);
        distanceView = (TextView) findViewById(R.id.tv_nearby_detail_distance);
        followLayout = (LinearLayout) findViewById(R.id.ll_nearby_detail_follow);
        followIcon = (ImageTextView) findViewById(R.id.itv_nearby_detail_follow);
        followText = (TextView) findViewById(R.id.tv_nearby_detail_follow);
        ageText = (TextView) findViewById(R.id.tv_nearby_detail_tag_1);
        hometownText = (TextView) findViewById(R.id.tv_nearby_detail_tag_2);
        starSignText = (TextView) findViewById(R.id.tv_nearby_detail_tag_3);
        jobText = (TextView) findViewById(R.id.tv_nearby_detail_tag_4);
        sloganText = (TextView) findViewById(R.id.tv_nearby_detail_slogan);
        LinearLayout smsButton = (LinearLayout) findViewById(R.id.ll_nearby_detail_sms);

        backButton.setOnClickListener(this);
        container.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        smsButton.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
            // Only stores the extra; nothing here checks that it is present.
            userId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {
        // Starts the only network load of the screen; the views stay at their layout defaults
        // until the response is bound.
        loadProfile();
    }

    @Override
    public void onClick(View view) {
        // The activity is the listener for the four views registered in initViews, so each of
        // their ids must have a case here.
        switch (view.getId()) {
            case R.id.itv_nearby_detail_back:
                finish();
                break;
            case R.id.ll_nearby_detail_container:
                // profile is assigned only when the profile request succeeds, so a tap before that
                // does nothing. The user detail screen is keyed by invite_code, not by userId.
                if (profile == null) return;
                Navigator.openHomepage(this, profile.invite_code);
                break;
            case R.id.ll_nearby_detail_follow:
                followUser();
                break;
            case R.id.ll_nearby_detail_sms:
                openChat();
                break;
        }
    }

    /**
     * Expects profile to be set, including its nested profile and hometown_detail; it is called
     * only from the main-thread runnable in loadProfile.
     */
    private void bindProfile() {
        ImageLoader.loadAvatar(this, profile.profile.avatar, avatarView);
        nicknameView.setText(profile.profile.nickname);
        // Only "0" and "1" are handled; any other gender value leaves the view with the text and
        // color the layout gave it.
        switch (profile.profile.gender) {
            case "0":
                genderView.setText(R.string.female);
                genderView.setTextColor(0xFFF7669A);
                break;
            case "1":
                genderView.setText(R.string.male);
                genderView.setTextColor(0xFF2EA8E7);
                break;
        }
        // Maps charm_level "1" to "4" onto K1 to K4 and "5" onto DK, so "3" shows K3; any other
        // value leaves rankView unchanged.
        switch (profile.profile.charm_level) {
            case "1":
                rankView.setText("K1");
                break;
            case "2":
                rankView.setText("K2");
                break;
            case "3":
                rankView.setText("K3");
                break;
            case "4":
                rankView.setText("K4");
                break;
            case "5":
                rankView.setText("DK");
                break;
        }
        distanceView.setText(profile.distance);
        ageText.setText(profile.profile.age);
        hometownText.setText(profile.profile.hometown_detail.province);
        starSignText.setText(profile.profile.star_sign);
        jobText.setText(profile.profile.job);
        // The slogan is shown after a fixed label prefix.
        sloganText.setText("个性签名:" + profile.profile.slogan);
        // A viewed user who is already a friend or followee gets the same locked follow control
        // that a successful follow produces; any other relationship leaves the control active.
        if (profile.relationship.equals("friend") || profile.relationship.equals("followee")) {
            followLayout.setEnabled(false);
            followIcon.setVisibility(View.GONE);
            followText.setText("已关注");
        }
    }

    private void loadProfile() {
        // The response is passed to runOnUiThread before the profile field or any view is touched,
        // so binding happens on the main thread whichever thread the callback arrives on.
        HttpClient.get("https://game-api.sports.example/api/v1/member/members/" + userId + "/public", new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String error) {
                // Failures are only logged; profile stays null, so the actions that need it do
                // nothing.
                Logger.log(error);
            }

            @Override
            public void onResponse(int statusCode, final String body) {
                Logger.log(body);
                // Only status 200 counts as success; a body with any other status is logged and
                // dropped.
                if (statusCode == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profile = ProfileBean.getBean(body);
                            bindProfile();
                        }
                    });
                }
            }
        });
    }

    private void followUser() {
        // Follows by invite_code taken from the loaded profile, with an empty body; nothing to
        // follow until the profile has loaded.
        if (profile == null) return;
        HttpClient.post("https://game-api.sports.example/api/v1/member/members/" + profile.invite_code + "/follow", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int statusCode, final String body) {
                Logger.log(body);
                if (statusCode == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This local shadows the field, so the viewed user's loaded profile is
                            // left as it was; only the three counts are read from the follow
                            // response.
                            ProfileBean profile = ProfileBean.getBean(body);
                            // The counts go into the profile held by BaseApplication, so any code
                            // reading it later sees the totals as of this follow.
                            ProfileBean self = BaseApplication.getInstance().getProfile();
                            self.friends_count = profile.friends_count;
                            self.followees_count = profile.followees_count;
                            self.followers_count = profile.followers_count;

                            // Disabling the layout stops further follow requests from this screen.
                            followLayout.setEnabled(false);
                            followIcon.setVisibility(View.GONE);
                            followText.setText("已关注");
                        }
                    });
                }
            }
        });
    }

    private void openChat() {
        // The chat client is opened under the current user's invite_code, and the peer is the
        // viewed user's invite_code, so nothing opens until the profile has loaded.
        if (profile == null) return;
        // The chat client has to be open under the current user's id before a conversation screen
        // is started.
        LCChatKit.getInstance().open(BaseApplication.getInstance().getProfile().invite_code, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (null == e) {
                    // Finishing first takes this screen off the back stack, so leaving the
                    // conversation does not return here.
                    finish();
                    Intent intent = new Intent(NearbyDetailActivity.this, LCIMConversationActivity.class);
                    intent.putExtra(LCIMConstants.PEER_ID, profile.invite_code);
                    startActivity(intent);
                } else {
                    // On failure the exception text is shown in a short toast and the screen stays
                    // open.
                    Toast.makeText(NearbyDetailActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
