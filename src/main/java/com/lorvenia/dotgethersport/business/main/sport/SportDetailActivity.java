/*
 * Shows one sport activity fetched by the id passed in the intent and lets the user act on it.
 * initData creates the WeChat API, makes the status bar transparent, hooks the scroll fade of the
 * action bar and then calls loadDetail. Each server reply replaces or patches the shared detail
 * bean, and bindDetail, updateStatusView and updateSubmitButton redraw the screen from it. One
 * onClick handler serves both the screen and every popup. The popupWindow field always holds the
 * popup created most recently. Join, quit, delete, block and status changes are HTTP posts whose
 * callbacks switch to the UI thread via runOnUiThread before touching views; quit and delete then
 * leave the chat conversation through the IM client.
 */
package com.lorvenia.dotgethersport.business.main.sport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.ActivityUtils;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.JsonUtils;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.WeChatUtils;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.business.main.im.chatkit.LCChatKit;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationActivity;
import com.lorvenia.dotgethersport.business.main.im.chatkit.utils.LCIMConstants;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.MemberBean;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.view.ImageTextView;
import com.lorvenia.dotgethersport.view.ObservableScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SportDetailActivity extends BaseActivity {

    private ObservableScrollView scrollView;
    private RelativeLayout actionBar;
    private ImageTextView shareButton;
    private ImageTextView moreButton;
    /**
     * Height in pixels of the cover image, read once after its first layout. It sets the scroll
     * distance over which the action bar fades in.
     */
    private int coverHeight;
    private ImageView coverImage;

    private LinearLayout membersLayout;
    private TextView joinedCountView;
    private TextView totalCountView;
    private TextView submitButton;
    /**
     * Parsed server detail. It stays null until the first load succeeds, and onClick uses that
     * null to ignore most taps. changeStatus later overwrites only its status.
     */
    private PartyDetailBean detail;
    private String activityId;
    private IWXAPI wxApi;
    /**
     * Share thumbnail. A Glide callback fills it some time after bindDetail starts the load, so
     * shareWebpage falls back to the logo when it is still null.
     */
    private Bitmap thumbBitmap;
    /**
     * Side length in pixels of the square thumbnail sent with a WeChat share.
     */
    private static int thumbSize = 120;
    /**
     * The popup most recently created by any of the show methods. dismissPopup and shareAndDismiss
     * close whichever one this points to.
     */
    private PopupWindow popupWindow;
    /**
     * Either "quit" or "delete", stored just before the confirm dialog opens. The confirm button
     * and quitConversation read it to choose what happens next.
     */
    private String pendingAction;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView locationView;
    private TextView nameView;
    private TextView titleView;
    private TextView infoView;
    private ImageView statusBackgroundImage;
    private TextView statusView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sport_detail;
    }

    @Override
    protected void initViews() {
        // Every view is looked up here once. The click listeners below send all screen taps to
        // this activity's onClick.
        scrollView = (ObservableScrollView) findViewById(R.id.sv_party_detail);
        actionBar = (RelativeLayout) findViewById(R.id.rl_party_detail_actionbar);
        // The back button and members container are kept only as locals because nothing needs them
        // after their listeners are attached.
        ImageTextView backButton = (ImageTextView) findViewById(R.id.itv_party_detail_back);
        shareButton = (ImageTextView) findViewById(R.id.itv_party_detail_share);
        moreButton = (ImageTextView) findViewById(R.id.itv_party_detail_more);
        LinearLayout membersContainer = (LinearLayout) findViewById(R.id.ll_sport_detail_members_container);
        membersLayout = (LinearLayout) findViewById(R.id.ll_party_detail_members);
        joinedCountView = (TextView) findViewById(R.id.tv_party_detail_joined);
        totalCountView = (TextView) findViewById(R.id.tv_party_detail_total);
        submitButton = (TextView) findViewById(R.id.tv_party_detail_submit);

        coverImage = (ImageView) findViewById(R.id.iv_sport_detail_img);
        startTimeView = (TextView) findViewById(R.id.tv_sport_detail_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_sport_detail_end_time);
        locationView = (TextView) findViewById(R.id.tv_sport_detail_location);
        nameView = (TextView) findViewById(R.id.tv_sport_detail_name);
        titleView = (TextView) findViewById(R.id.tv_sport_detail_title);
        infoView = (TextView) findViewById(R.id.tv_sport_detail_info);
        statusBackgroundImage = (ImageView) findViewById(R.id.iv_sport_detail_status_bg);
        statusView = (TextView) findViewById(R.id.tv_sport_detail_status);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        membersContainer.setOnClickListener(this);
        nameView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        locationView.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The id from the "id" extra goes into every request URL below, so it must be set before
        // initData() runs.
        activityId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {
        // The WeChat API must exist before any share can call wxApi.sendReq. The detail request is
        // started last, once the views and listeners are ready.
        wxApi = WeChatUtils.createApi(this);
        setStatusBarTransparent();
        setupScrollListener();
        loadDetail();
    }

    private void setupScrollListener() {
        // The cover height is zero until layout has run, so it is read in a global-layout callback
        // rather than straight away.
        ViewTreeObserver vto = coverImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removing the listener right away makes this body run once, so coverHeight and
                // the scroll listener are each set a single time.
                coverImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                coverHeight = coverImage.getHeight();

                scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                        if (y <= 0) {   //设置标题的背景颜色
                            actionBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
                        } else if (y > 0 && y <= coverHeight) { //滑动距离小于banner图的高度时，设置背景颜色渐变
                            // Alpha rises in step with scroll distance. For example, with
                            // coverHeight 600 and y 150 the scale is 0.25 and alpha is 63.75, cast
                            // to 63, so the bar is about a quarter opaque. A zero coverHeight
                            // never reaches this branch for y > 0, because y <= 0 is handled
                            // above.
                            float scale = (float) y / coverHeight;
                            float alpha = (255 * scale);
                            actionBar.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
                        } else {    //滑动到banner下面设置普通颜色
                            actionBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // This one handler serves the screen's own views and the views inside whichever popup is
        // showing. Popup ids can only arrive while that popup's view exists. Until the detail has
        // loaded (or when its request failed) only back and the members list answer a tap.
        if (detail == null && view.getId() != R.id.itv_party_detail_back && view.getId() != R.id.ll_sport_detail_members_container) {
            return;
        }
        // Profile, location, name, submit, more and share all read detail without checking it.
        // They rely on the null guard above.
        switch (view.getId()) {
            case R.id.ll_party_detail_profile:
                Navigator.openHomepage(this, detail.member.invite_code);
                break;
            case R.id.itv_party_detail_back:
                finish();
                break;
            case R.id.itv_party_detail_share:
                showShareMenu();
                break;
            case R.id.itv_party_detail_more:
                if (detail.is_authority) {
                    showAuthMoreMenu();
                } else {
                    showMoreMenu();
                }
                break;
            case R.id.tv_sport_detail_location:
                Navigator.openLocation(this, detail);
                break;
            case R.id.tv_party_detail_submit:
                onSubmitClick();
                break;
            case R.id.tv_sport_detail_name:
                Navigator.openHomepage(this, detail.member.invite_code);
                break;
            case R.id.ll_sport_detail_members_container:
                Navigator.openMembers(this, activityId);
                break;

            // Confirm does not close the dialog itself. The quit and delete callbacks call
            // dismissPopup once their requests succeed, so on error the dialog stays open.
            case R.id.tv_popupwindow_alertdialog_confirm:
                if (pendingAction.equals("quit")) {
                    quitActivity();
                } else if (pendingAction.equals("delete")) {
                    deleteActivity();
                }
                break;
            case R.id.tv_popupwindow_alertdialog_cancel:
                dismissPopup();
                break;

            case R.id.tv_sport_detail_more_shield:
                // blockActivity only starts the request, so the menu closes at once. The screen
                // finishes later if the server accepts the request.
                blockActivity();
                dismissPopup();
                break;
            case R.id.tv_sport_detail_more_report:
                // 跳转到举报页
                Navigator.reportActivity(this, activityId);
                dismissPopup();
                break;
            case R.id.tv_sport_detail_more_quit:
            // The same branch serves the member menu and the organiser menu. Closing the menu
            // first lets showConfirmDialog replace popupWindow with the dialog.
            case R.id.tv_sport_detail_more_auth_quit:
                pendingAction = "quit";
                dismissPopup();
                showConfirmDialog("退出运动", "是否退出运动?");
                break;
            case R.id.tv_sport_detail_more_delete:
            case R.id.tv_sport_detail_more_auth_delete:
                pendingAction = "delete";
                dismissPopup();
                showConfirmDialog("删除运动", "是否删除运动?");
                break;
            case R.id.tv_sport_detail_more_auth_status:
                // Toggles between the two recruiting states; any other status sends nothing, and
                // the menu simply closes.
                if (detail.status.equals("start")) {
                    changeStatus("ready");
                } else if (detail.status.equals("ready")) {
                    changeStatus("start");
                }
                dismissPopup();
                break;

            case R.id.ll_wx_share_WXSceneSession:
                // WeChatUtils.getScene maps true to the chat-session scene and false to the
                // timeline scene, matching the two share buttons.
                shareAndDismiss(WeChatUtils.getScene(true));
                break;
            case R.id.ll_wx_share_WXSceneTimeline:
                shareAndDismiss(WeChatUtils.getScene(false));
                break;
            default:
                break;
        }
    }

    private void loadDetail() {
        // On failure the error is only logged and detail keeps its previous value; on the first
        // load that leaves it null. Success parses and binds on the UI thread because the
        // callback's thread is not assumed to be the UI thread.
        HttpClient.get("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/detail", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                SportDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each successful load replaces the whole bean. That is why joinActivity
                        // and quitConversation call loadDetail again to refresh counts, members
                        // and join state.
                        detail = PartyDetailBean.getBean(response);
                        bindDetail();
                    }
                });
            }
        });
    }

    private void bindDetail() {
        // The target only stores the decoded bitmap for later sharing; it never shows it.
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                thumbBitmap = resource;
            }

        };

        // Thumbnail source order: the cover URL, then the first gallery image, then the bundled
        // logo. Only the logo case is set synchronously.
        if (!TextUtils.isEmpty(detail.cover)) {
            ImageLoader.loadBitmap(this, detail.cover, target);
        } else if (detail.image.size() > 0) {
            ImageLoader.loadBitmap(this, detail.image.get(0).image, target);
        } else {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        }
        startTimeView.setText(formatTime(detail.start_time));
        endTimeView.setText(formatTime(detail.end_time));
        locationView.setText(detail.location);
        fillMembers();
        // joined_count and total_count go straight into setText, and showAuthMoreMenu compares
        // them as strings.
        joinedCountView.setText(detail.joined_count);
        totalCountView.setText(detail.total_count);
        nameView.setText(detail.member.profile.nickname);
        titleView.setText(detail.title);
        infoView.setText(detail.info);

        // Without a cover the header shows a bundled placeholder, even when gallery images exist
        // for the thumbnail.
        if(TextUtils.isEmpty(detail.cover)) {
            ImageLoader.load(this, R.mipmap.party, coverImage);
        } else {
            ImageLoader.load(this,detail.cover,coverImage);
        }

        // Status and button are redrawn by their own methods so that changeStatus can refresh just
        // them after a status change.
        updateStatusView();
        updateSubmitButton();

        // Activities under review hide share and more, so none of their menus can be opened.
        if (detail.status.equals("verify")) {
            moreButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

    }

    private void fillMembers() {
        // Clearing first keeps avatars from piling up when loadDetail runs again after a join or
        // quit.
        membersLayout.removeAllViews();
        ArrayList<MemberBean> members = detail.members;
        for (int i = 0; i < members.size(); i++) {
            // Only the first five members get an avatar here. The full list is reached by tapping
            // the members container.
            if (i >= 5) {
                break;
            }
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each avatar is a 20dp square with a 2dp right gap, converted to pixels for this
            // device.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActivityUtils.dpToPx(this, 20.0F), ActivityUtils.dpToPx(this, 20.0F));
            params.setMargins(0, 0, ActivityUtils.dpToPx(this, 2.0F), 0);
            imageView.setLayoutParams(params);
            ImageLoader.loadAvatar(this, members.get(i).profile.avatar, imageView);
            membersLayout.addView(imageView);
        }
    }

    private void openChat() {
        // The chat client is opened under the current user's invite code. On success the
        // conversation screen opens with this activity's conversation id, and this screen
        // finishes. On error the exception text is shown in a toast.
        LCChatKit.getInstance().open(BaseApplication.getInstance().getProfile().invite_code,
                new AVIMClientCallback() {
                    @Override
                    public void done(AVIMClient client, AVIMException e) {
                        if (null == e) {
                            Intent intent = new Intent(SportDetailActivity.this, LCIMConversationActivity.class);
                            intent.putExtra(LCIMConstants.CONVERSATION_ID, detail.conversation);
                            SportDetailActivity.this.startActivity(intent);
                            SportDetailActivity.this.finish();
                        } else {
                            Toast.makeText(SportDetailActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void onSubmitClick() {
        // The submit button does double duty: members open the group chat and others ask to join.
        // updateSubmitButton sets the matching label.
        if (detail.is_join) {
            openChat();
        } else {
            joinActivity();
        }
    }

    private void joinActivity() {
        // The join request is posted with an empty body; only the id in the URL tells the server
        // which activity.
        HttpClient.post("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/join", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, final String msg) {
                Logger.log(msg);
                // Only a 403 reply is shown to the user, using the "detail" field of its JSON
                // body. Other error codes are just logged, and a 403 body that is not valid JSON
                // only prints a stack trace.
                if (code == 403) {
                    SportDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(msg);
                                String message = (String) jsonObject.get("detail");
                                Toast.makeText(SportDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    // Status 1 means the join took effect, so the detail is reloaded and the
                    // button turns into the chat entry. Status 2 means approval is pending, so the
                    // button is disabled instead. Any other value changes nothing.
                    if (status == 1) {
                        loadDetail();
                    } else if (status == 2) {
                        SportDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SportDetailActivity.this, "已发送加入申请,请等待组织者审批", Toast.LENGTH_SHORT).show();
                                submitButton.setEnabled(false);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void quitActivity() {
        HttpClient.post("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/quit", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, final String msg) {
                Logger.log(msg);
                if (code == 403) {
                    // The body is parsed on the callback thread, and only the extracted map is
                    // handed to the UI runnable.
                    final HashMap<String, String> map = JsonUtils.parseMap(msg);
                    SportDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = map.get("detail");
                            Toast.makeText(SportDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // After the server accepts the quit, the user also leaves the chat conversation.
                // pendingAction is "quit" there, so the screen stays open and reloads.
                quitConversation();
            }
        });
    }

    private void deleteActivity() {
        HttpClient.post("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/delete", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, final String msg) {
                Logger.log(msg);
                if (code == 403) {
                    // 403 errors are handled as in quitActivity: the "detail" message from the
                    // body goes into a toast.
                    final HashMap<String, String> map = JsonUtils.parseMap(msg);
                    SportDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = map.get("detail");
                            Toast.makeText(SportDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                // When the user has not joined, the code goes through quitConversation, which
                // finishes the screen because pendingAction is "delete". Otherwise it posts the
                // change event, closes the confirm popup and finishes directly.
                if (!detail.is_join) {
                    quitConversation();
                } else {
                    SportDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new PartyDetailChangeEvent());
                            dismissPopup();
                            SportDetailActivity.this.finish();
                        }
                    });
                }
            }
        });
    }

    private void quitConversation() {
        // This works on the current user's IM client, keyed by their invite code, and on the
        // conversation id taken from detail.
        AVIMClient client = AVIMClient.getInstance(BaseApplication.getInstance().getProfile().invite_code);
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e == null) {
                    final AVIMConversation conversation = client.getConversation(detail.conversation);
                    // Joining comes before quitting, so the quit is made from inside the
                    // conversation. Each step runs only if the previous one had no error, and any
                    // error ends the chain with no message to the user.
                    conversation.join(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e == null) {
                                conversation.quit(new AVIMConversationCallback() {
                                    @Override
                                    public void done(AVIMException e) {
                                        if (e == null) {
                                            SportDetailActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Other screens learn of the change through the
                                                    // event. Reloading then refreshes this screen in
                                                    // case it stays open. dismissPopup closes the
                                                    // confirm dialog that began the flow.
                                                    EventBus.getDefault().post(new PartyDetailChangeEvent());
                                                    loadDetail();
                                                    dismissPopup();
                                                    // A delete closes the screen, since the activity is
                                                    // gone; a quit keeps the refreshed screen showing.
                                                    if (pendingAction.equals("delete")) {
                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    protected void blockActivity() {
        // Blocking posts an empty body. On success a change event is posted and the screen closes,
        // because the blocked activity should no longer be shown.
        HttpClient.post("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/block", "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, final String msg) {
                Logger.log(msg);
                if (code == 403) {
                    // Only a 403 reaches the user, through the "detail" text of the error body.
                    // Other failures are just logged.
                    final HashMap<String, String> map = JsonUtils.parseMap(msg);
                    SportDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = map.get("detail");
                            Toast.makeText(SportDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(int code, String response) {
                Logger.log(response);
                SportDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new PartyDetailChangeEvent());
                        SportDetailActivity.this.finish();
                    }
                });
            }
        });
    }

    private void changeStatus(final String status) {
        // The request body is a one-field JSON object. For example, changeStatus("ready") sends
        // {"status":"ready"}. The put can only fail in theory, for a null key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        // Failures are only logged, so the status shown stays as it was.
        HttpClient.post("https://api.sportapp.example/api/v1/activity/activities/" + activityId + "/reset-info", json, new HttpClient.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.log(msg);
            }

            @Override
            public void onResponse(int code, final String response) {
                Logger.log(response);
                SportDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is parsed as a full detail, but only its status is copied
                        // over. That keeps the cover, members and thumbnail already bound in
                        // place.
                        PartyDetailBean partyDetailBean = PartyDetailBean.getBean(response);
                        detail.status = partyDetailBean.status;
                        updateStatusView();
                        updateSubmitButton();
                    }
                });
            }
        });

    }

    private void updateStatusView() {
        // Each known status picks a background and label. A status not listed here leaves the
        // previous image and text unchanged.
        switch (detail.status) {
            case "start":
                statusBackgroundImage.setImageResource(R.mipmap.status_blue);
                statusView.setText("招募中");
                break;
            case "ready":
                statusBackgroundImage.setImageResource(R.mipmap.status_blue);
                statusView.setText("已满员");
                break;
            case "over":
                statusBackgroundImage.setImageResource(R.mipmap.status_blue);
                statusView.setText("已完成");
                break;
            case "stop":
                statusBackgroundImage.setImageResource(R.mipmap.status_white);
                statusView.setText("已关闭");
                break;
            case "verify":
                statusBackgroundImage.setImageResource(R.mipmap.status_white);
                statusView.setText("审核中");
                break;
            case "reject":
                statusBackgroundImage.setImageResource(R.mipmap.status_white);
                statusView.setText("已拒绝");
                break;
        }
    }

    private void updateSubmitButton() {
        // The label depends only on membership: members see the group-chat text and non-members
        // the apply-to-join text.
        if (detail.is_join) {
            submitButton.setText("群聊");
        } else {
            submitButton.setText("申请加入");
        }
        // Enablement and look depend on the status. The two recruiting states keep the button
        // active. A finished activity stays tappable, but its background is faded for non-members.
        // Closed, under-review and rejected activities disable it.
        switch (detail.status) {
            case "start":
                submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big);
                submitButton.setEnabled(true);
                break;
            case "ready":
                submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big);
                submitButton.setEnabled(true);
                break;
            case "over":
                if (detail.is_join) {
                    submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big);
                } else {
                    submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big_alpha);
                }
                submitButton.setEnabled(true);
                break;
            case "stop":
                submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big_alpha);
                submitButton.setEnabled(false);
                break;
            case "verify":
                submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big_alpha);
                submitButton.setEnabled(false);

                break;
            case "reject":
                submitButton.setBackgroundResource(R.drawable.shape_radius_color_4_full_big_alpha);
                submitButton.setEnabled(false);
                break;
        }
    }

    private void showMoreMenu() {
        // The window is dimmed to 0.7 while the menu shows. The dismiss listener below restores
        // it, however the popup closes.
        setWindowAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_sport_detail_more, null);
        popupWindow = new PopupWindow(view);
        // Focusable plus outside-touchable together with a background drawable let a tap outside,
        // or the back key, close the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The width 340 is in raw pixels, not dp.
        popupWindow.setWidth(340);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView shieldView = (TextView) view.findViewById(R.id.tv_sport_detail_more_shield);
        TextView reportView = (TextView) view.findViewById(R.id.tv_sport_detail_more_report);
        TextView quitView = (TextView) view.findViewById(R.id.tv_sport_detail_more_quit);
        TextView deleteView = (TextView) view.findViewById(R.id.tv_sport_detail_more_delete);

        View quitLineView = view.findViewById(R.id.line_quit);
        View deleteLineView = view.findViewById(R.id.line_delete);

        // Menu rows report to this activity's onClick, which tells them apart by view id.
        shieldView.setOnClickListener(this);
        reportView.setOnClickListener(this);
        quitView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        // Quit is offered while recruiting, and delete once the activity is finished or closed.
        // Any other status hides both. Each separator line is hidden with its row.
        if (detail.status.equals("start")) {
            deleteView.setVisibility(View.GONE);
            deleteLineView.setVisibility(View.GONE);
        } else if (detail.status.equals("ready")) {
            deleteView.setVisibility(View.GONE);
            deleteLineView.setVisibility(View.GONE);
        } else if (detail.status.equals("over")) {
            quitView.setVisibility(View.GONE);
            quitLineView.setVisibility(View.GONE);
        } else if (detail.status.equals("stop")) {
            quitView.setVisibility(View.GONE);
            quitLineView.setVisibility(View.GONE);
        } else {
            quitView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
            quitLineView.setVisibility(View.GONE);
            deleteLineView.setVisibility(View.GONE);
        }

        // Non-members never see quit or delete, whatever the status; only shield and report
        // remain.
        if (!detail.is_join) {
            quitView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
            quitLineView.setVisibility(View.GONE);
            deleteLineView.setVisibility(View.GONE);
        }

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        // The menu opens anchored just below the more button.
        popupWindow.showAsDropDown(moreButton);
    }

    private void showAuthMoreMenu() {
        setWindowAlpha(0.7f);
        // This menu is built only when detail.is_authority is set. Its rows and separator lines
        // follow the same dim, dismiss and anchor setup as the member menu.
        View view = View.inflate(this, R.layout.popupwindow_sport_detail_more_auth, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(340);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView authStatusView = (TextView) view.findViewById(R.id.tv_sport_detail_more_auth_status);
        TextView authQuitView = (TextView) view.findViewById(R.id.tv_sport_detail_more_auth_quit);
        TextView authDeleteView = (TextView) view.findViewById(R.id.tv_sport_detail_more_auth_delete);

        View authStatusLine = view.findViewById(R.id.line_auth_status);
        View authQuitLine = view.findViewById(R.id.line_auth_quit);
        View authDeleteLine = view.findViewById(R.id.line_auth_delete);

        authStatusView.setOnClickListener(this);
        authQuitView.setOnClickListener(this);
        authDeleteView.setOnClickListener(this);

        // The status row starts visible here, and the status checks below may hide it again.
        if (detail.is_authority) {
            authStatusView.setVisibility(View.VISIBLE);
            authStatusLine.setVisibility(View.VISIBLE);
        } else {
            authStatusView.setVisibility(View.GONE);
            authStatusLine.setVisibility(View.GONE);
        }

        // The status row's label names the state a tap will switch to, matching the toggle in
        // onClick.
        if (detail.status.equals("start")) {
            authStatusView.setText("设为已满员");
            authDeleteView.setVisibility(View.GONE);
            authDeleteLine.setVisibility(View.GONE);
        } else if (detail.status.equals("ready")) {
            // The count strings are compared as text. For example, total "10" and joined "10" are
            // equal, so the "ready" state cannot be switched back to recruiting and the row is
            // hidden.
            if(!detail.total_count.equals(detail.joined_count))
                authStatusView.setText("设为招募中");
            else{
                authStatusView.setVisibility(View.GONE);
                authStatusLine.setVisibility(View.GONE);
            }

            authDeleteView.setVisibility(View.GONE);
            authDeleteLine.setVisibility(View.GONE);
        } else if (detail.status.equals("over")) {
            authStatusView.setVisibility(View.GONE);
            authStatusLine.setVisibility(View.GONE);

            authQuitView.setVisibility(View.GONE);
            authQuitLine.setVisibility(View.GONE);
        } else if (detail.status.equals("stop")) {
            authStatusView.setVisibility(View.GONE);
            authStatusLine.setVisibility(View.GONE);

            authQuitView.setVisibility(View.GONE);
            authQuitLine.setVisibility(View.GONE);
        } else {
            authStatusView.setVisibility(View.GONE);
            authQuitView.setVisibility(View.GONE);
            authDeleteView.setVisibility(View.GONE);

            authStatusLine.setVisibility(View.GONE);
            authQuitLine.setVisibility(View.GONE);
            authDeleteLine.setVisibility(View.GONE);
        }

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        popupWindow.showAsDropDown(moreButton);
    }

    protected void dismissPopup() {
        // This closes whichever popup popupWindow points to at the moment, whether a menu, the
        // share sheet or the confirm dialog.
        popupWindow.dismiss();
    }

    protected void shareAndDismiss(int scene) {
        // The share request is sent first, then the share sheet closes, which also undims the
        // window through its dismiss listener.
        shareWebpage(scene);
        popupWindow.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        // alpha applies to the whole activity window, so lowering it fades the screen behind the
        // popup.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = alpha;
        // FLAG_DIM_BEHIND is added for any value under 1 and cleared only at exactly 1f, which is
        // what every dismiss listener passes.
        if (layoutParams.alpha == 1f) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(layoutParams);
    }

    private void setStatusBarTransparent(){
        // Only applies from Lollipop on. The layout flags let content draw under the status bar,
        // and the bar itself is made fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private String formatTime(String timestamp) {
        // 服务端返回秒级时间戳，补成毫秒
        StringBuffer sb = new StringBuffer();
        sb.append(timestamp).append("000");
        // The pattern gives minutes precision in the device's default time zone, such as
        // "2017-07-14 10:40".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Long time = Long.valueOf(sb.toString());
        return sdf.format(new Date(time));
    }

    private void shareWebpage(int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        // The shared link is the activity's share_url. The card's description is its title, and
        // the card's title names the current user.
        webpage.webpageUrl = detail.share_url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "【示例应用】" + BaseApplication.getInstance().getProfile().profile.nickname + "分享了一个运动：";
        msg.description = detail.title;


        // If the Glide load has not finished, or nothing was loaded, the bundled logo is decoded
        // here so a thumbnail always exists.
        if (thumbBitmap == null) {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        }
        // The thumbnail is scaled to 120 by 120 with filtering, whatever its aspect ratio, and
        // then turned into bytes for the message.
        msg.thumbData = WeChatUtils.bitmapToBytes(Bitmap.createScaledBitmap(thumbBitmap, thumbSize, thumbSize, true));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is built from the "webpage" type string through WeChatUtils, which
        // lets the request be told apart when WeChat replies.
        req.transaction = WeChatUtils.buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    private void showShareMenu() {
        // The share sheet dims the window further than the menus do, to 0.5 instead of 0.7.
        setWindowAlpha(0.5f);
        View view = View.inflate(this, R.layout.popupwindow_wx_share, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The share sheet spans the screen and sits at the bottom.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout sessionButton = (LinearLayout) view.findViewById(R.id.ll_wx_share_WXSceneSession);
        LinearLayout timelineButton = (LinearLayout) view.findViewById(R.id.ll_wx_share_WXSceneTimeline);

        sessionButton.setOnClickListener(this);
        timelineButton.setOnClickListener(this);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        // The sheet is placed at the bottom of the window with no offset.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void showConfirmDialog(String title, String msg) {
        // The dialog replaces popupWindow, so a later dismissPopup from the quit or delete
        // callbacks closes this dialog.
        setWindowAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_alertdialog, null);
        popupWindow = new PopupWindow(view);
        // A tap outside closes the dialog just like cancel, and pendingAction keeps its value for
        // the next confirm.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView titleView = (TextView) view.findViewById(R.id.tv_popupwindow_alertdialog_title);
        TextView contentView = (TextView) view.findViewById(R.id.tv_popupwindow_alertdialog_content);
        TextView confirmView = (TextView) view.findViewById(R.id.tv_popupwindow_alertdialog_confirm);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_popupwindow_alertdialog_cancel);
        // Both buttons go to onClick. There confirm runs quit or delete according to
        // pendingAction, and cancel only dismisses.
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        titleView.setText(title);
        contentView.setText(msg);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        // The dialog is shown centred on screen.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
