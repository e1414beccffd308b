/*
 * The user's own profile tab: it shows avatar, name, gender, identification badge, slogan and
 * relation counts, all read from the profile held by BaseApplication, and turns taps into
 * navigation or a WeChat invite share. Profile-change events from the default EventBus rebind
 * every view on the UI thread. Friend-change events refetch the member record, copy only the three
 * counts into the shared profile, then rebind those counts. The invite row opens a bottom popup
 * that dims the host window; picking a target sends a webpage message through the IWXAPI built in
 * initData and dismisses the popup, which restores the window.
 */
package com.lorvenia.dotgethersport.business.main.mine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.WeChatUtils;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.business.main.game.GameRecordActivity;
import com.lorvenia.dotgethersport.business.main.mine.master.MyMasterActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MyMomentsActivity;
import com.lorvenia.dotgethersport.business.main.mine.setting.SettingActivity;
import com.lorvenia.dotgethersport.business.main.mine.task.MyTaskActivity;
import com.lorvenia.dotgethersport.support.event.FriendsChangeEvent;
import com.lorvenia.dotgethersport.support.event.ProfileChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.base.BaseFragment;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MineFragment extends BaseFragment {

    /**
     * Side length in pixels of the square share thumbnail; the logo is scaled to thumbSize by
     * thumbSize before it is encoded.
     */
    private static int thumbSize = 120;
    /**
     * Created in initData and reused by every shareWebpage call; it is null until initData has
     * run.
     */
    private IWXAPI wxApi;

    private ImageView avatarView;
    private TextView nameView;
    private ImageTextView genderView;
    private ImageView authenticationView;
    private TextView friendsCountView;
    private TextView followedCountView;
    private TextView followersCountView;
    private TextView sloganView;
    /**
     * Holds the popup from the latest showSharePopup call so that shareToWeChat can dismiss it
     * after sending; each call replaces it.
     */
    private PopupWindow sharePopup;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    protected void initViews(View view) {
        avatarView = (ImageView) view.findViewById(R.id.iv_mine_avatar);
        LinearLayout personalView = (LinearLayout) view.findViewById(R.id.ll_mine_personal);
        nameView = (TextView) view.findViewById(R.id.tv_mine_name);
        genderView = (ImageTextView) view.findViewById(R.id.itv_mine_gender);
        authenticationView = (ImageView) view.findViewById(R.id.iv_mine_authentication);
        friendsCountView = (TextView) view.findViewById(R.id.tv_mine_friends);
        followedCountView = (TextView) view.findViewById(R.id.tv_mine_followed);
        followersCountView = (TextView) view.findViewById(R.id.tv_mine_followers);
        LinearLayout friendsView = (LinearLayout) view.findViewById(R.id.ll_mine_friends);
        LinearLayout followedView = (LinearLayout) view.findViewById(R.id.ll_mine_followed);
        LinearLayout followersView = (LinearLayout) view.findViewById(R.id.ll_mine_followers);
        LinearLayout masterView = (LinearLayout) view.findViewById(R.id.ll_mine_master);
        LinearLayout gameView = (LinearLayout) view.findViewById(R.id.ll_mine_game);
        LinearLayout partyView = (LinearLayout) view.findViewById(R.id.ll_mine_party);
        LinearLayout presentView = (LinearLayout) view.findViewById(R.id.ll_mine_present);
        LinearLayout momentsView = (LinearLayout) view.findViewById(R.id.ll_mine_moments);
        LinearLayout taskView = (LinearLayout) view.findViewById(R.id.ll_mine_task);
        LinearLayout inviteView = (LinearLayout) view.findViewById(R.id.ll_mine_invite);
        LinearLayout settingView = (LinearLayout) view.findViewById(R.id.ll_mine_setting);
        sloganView = (TextView) view.findViewById(R.id.tv_mine_slogan);

        // Every row uses this fragment as its listener, and onClickView tells them apart by view
        // id.
        avatarView.setOnClickListener(this);
        personalView.setOnClickListener(this);
        friendsView.setOnClickListener(this);
        followedView.setOnClickListener(this);
        followersView.setOnClickListener(this);
        masterView.setOnClickListener(this);
        gameView.setOnClickListener(this);
        partyView.setOnClickListener(this);
        presentView.setOnClickListener(this);
        momentsView.setOnClickListener(this);
        taskView.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        settingView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        wxApi = WeChatUtils.createApi(getActivity());

        // Fills every view from the cached profile, so the screen shows data without waiting for a
        // network request.
        bindProfile();
    }

    @Override
    protected void onClickView(View v) {
        // Both the screen rows and the two targets inside the share popup arrive here, because
        // showSharePopup also makes this fragment their listener; any id without a case reaches
        // default and does nothing.
        switch (v.getId()) {
            // Tapping either the avatar or the personal block opens the current user's own
            // profile.
            case R.id.iv_mine_avatar:
            case R.id.ll_mine_personal:
                Navigator.openProfile(getActivity(), BaseApplication.getInstance().getProfile());
                break;

            // The present row opens the charm screen.
            case R.id.ll_mine_present:
            case R.id.cb_mine_charm:
                Navigator.startActivity(getActivity(), CharmActivity.class);
                break;

            case R.id.ll_mine_master:
                Navigator.startActivity(getActivity(), MyMasterActivity.class);
                break;

            // The three relation rows share one list screen and are told apart only by the string
            // key passed to openRelationList.
            case R.id.ll_mine_friends:
                Navigator.openRelationList(getActivity(), "friends");
                break;

            case R.id.ll_mine_followed:
                Navigator.openRelationList(getActivity(), "followed");
                break;

            case R.id.ll_mine_followers:
                Navigator.openRelationList(getActivity(), "followers");
                break;

            case R.id.ll_mine_game:
                Navigator.startActivity(getActivity(), GameRecordActivity.class);
                break;

            case R.id.ll_mine_party:
                Navigator.startActivity(getActivity(), MyPartyActivity.class);
                break;

            case R.id.ll_mine_moments:
                Navigator.startActivity(getActivity(), MyMomentsActivity.class);
                break;

            case R.id.ll_mine_task:
                Navigator.startActivity(getActivity(), MyTaskActivity.class);
                break;

            case R.id.ll_mine_invite:
                showSharePopup();
                break;

            case R.id.ll_mine_setting:
                Navigator.startActivity(getActivity(), SettingActivity.class);
                break;

            // The popup row ids name the scene; getScene gets true for the session row and false
            // for the timeline row, and shareToWeChat then sends and closes the popup.
            case R.id.ll_wx_share_WXSceneSession:
                shareToWeChat(WeChatUtils.getScene(true));
                break;

            case R.id.ll_wx_share_WXSceneTimeline:
                shareToWeChat(WeChatUtils.getScene(false));
                break;

            default:
                break;
        }
    }

    private void bindProfile() {
        // The profile and its nested profile are dereferenced without checks, so they must already
        // be loaded before this runs.
        ProfileBean profileBean = BaseApplication.getInstance().getProfile();

        ImageLoader.loadAvatar(getActivity(), profileBean.profile.avatar, avatarView);
        nameView.setText(profileBean.profile.nickname);

        // Gender arrives as a string code: "0" shows the female label and "1" the male label, each
        // with its own text color; any other value leaves the view as the layout or an earlier
        // bind left it.
        switch (profileBean.profile.gender) {
            case "0":
                genderView.setText(R.string.female);
                genderView.setTextColor(0xfff7669a);
                break;

            case "1":
                genderView.setText(R.string.male);
                genderView.setTextColor(0xff2ea8e7);
                break;

            default:
                break;
        }

        // GONE rather than INVISIBLE, so an unidentified user's row leaves no empty space where
        // the badge would be.
        if (profileBean.is_identified) {
            authenticationView.setVisibility(View.VISIBLE);
        } else {
            authenticationView.setVisibility(View.GONE);
        }

        // The fixed prefix is joined with string concatenation, so a null slogan would appear as
        // the text "null".
        sloganView.setText("签名:" + profileBean.profile.slogan);

        // Counts are bound in their own method so that refreshCounts can update just them without
        // touching the rest of the header.
        bindCounts();
    }

    private void bindCounts() {
        // Reads the shared profile again instead of taking a parameter, so it shows whatever
        // refreshCounts last copied into it.
        ProfileBean profileBean = BaseApplication.getInstance().getProfile();

        friendsCountView.setText(profileBean.friends_count);
        followedCountView.setText(profileBean.followees_count);
        followersCountView.setText(profileBean.followers_count);
    }

    private void refreshCounts() {
        // Fetches the current member record; on error only the message is logged and the displayed
        // counts stay as they were.
        HttpClient.get("https://game-api.example/api/v1/member/members/me", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.log(error);
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);

                // Only the three counts are copied into the shared profile, so every other field
                // it already holds, such as nickname or invite_link, is kept.
                ProfileBean profileBean = ProfileBean.getBean(response);
                ProfileBean appProfileBean = BaseApplication.getInstance().getProfile();
                appProfileBean.friends_count = profileBean.friends_count;
                appProfileBean.followees_count = profileBean.followees_count;
                appProfileBean.followers_count = profileBean.followers_count;

                // The callback touches views, which may only happen on the UI thread, so the
                // rebind is posted there; a fragment already detached has no views to rebind.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindCounts();
                    }
                });
            }
        });
    }

    private void shareWebpage(int scene) {
        // The message links to the user's invite_link and carries a fixed title, a fixed
        // description and the app logo as its thumbnail.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = BaseApplication.getInstance().getProfile().invite_link;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "【星动】聊得来，玩得开，就差你来。";
        msg.description = "我在星动，放开玩。是同一个频道的人，要发现有趣好玩，来吧，星动有你想要聊，想要玩的！";
        // With thumbSize at 120 the logo becomes a 120 by 120 bitmap; the true flag turns on
        // filtering for smoother scaling.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.logo), thumbSize, thumbSize, true);
        msg.thumbData = WeChatUtils.bitmapToBytes(thumbBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WeChatUtils builds the transaction tag from the "webpage" prefix, and the tag labels
        // this request when it is sent.
        req.transaction = WeChatUtils.buildTransaction("webpage");
        req.message = msg;
        // The scene is the one chosen in the popup, so the same message goes either to a chat or
        // to the timeline.
        req.scene = scene;
        wxApi.sendReq(req);
    }

    private void showSharePopup() {
        // Dims the host window to half opacity first; only the dismiss listener below sets it back
        // to 1.
        setWindowAlpha(0.5f);
        View contentView = View.inflate(getActivity(), R.layout.popupwindow_wx_share, null);
        sharePopup = new PopupWindow(contentView);
        // Being focusable and outside-touchable, with a non-null background, lets a tap outside or
        // the back key close the popup, which then runs the dismiss listener.
        sharePopup.setFocusable(true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        sharePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout session = (LinearLayout) contentView.findViewById(R.id.ll_wx_share_WXSceneSession);
        LinearLayout timeline = (LinearLayout) contentView.findViewById(R.id.ll_wx_share_WXSceneTimeline);

        session.setOnClickListener(this);
        timeline.setOnClickListener(this);

        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

        // The popup spans the full width and sits at the bottom edge with zero offsets.
        sharePopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * @param scene WXSceneSession 或 WXSceneTimeline
     */
    protected void shareToWeChat(int scene) {
        // The popup is dismissed only after the request is handed to the API, and the dismiss
        // listener then restores the window; sharePopup is set by showSharePopup, whose rows are
        // the only callers.
        shareWebpage(scene);
        sharePopup.dismiss();
    }

    /**
     * @param alpha 0~1
     */
    private void setWindowAlpha(float alpha) {
        // These are the host activity's window attributes, so the whole activity dims, not just
        // this fragment.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        // Exactly 1 counts as fully restored and clears the dim flag; any other value, such as 0.5
        // from showSharePopup, adds FLAG_DIM_BEHIND.
        if (lp.alpha == 1) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Changing lp has no visible effect until it is written back with setAttributes.
        getActivity().getWindow().setAttributes(lp);
    }

    @Subscribe
    public void onFriendsChangeEvent(FriendsChangeEvent event) {
        // A change in friendships affects only the counts, so it triggers a network refresh of
        // those rather than a full rebind.
        refreshCounts();
    }

    @Subscribe
    public void onProfileChangeEvent(ProfileChangeEvent event) {
        // With plain @Subscribe the event is delivered on the posting thread, so the rebind is
        // moved to the UI thread before any view is touched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindProfile();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops event delivery once the fragment is destroyed, which matches the register in
        // createView.
        EventBus.getDefault().unregister(this);
    }
}
