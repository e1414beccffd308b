/*
 * Shows one moment, fetched by the id in the launching intent, with its author, time, text, photos
 * and location, above two tabs that list its likes and its comments. Once the moment arrives,
 * setupLists fills the header and wires both lists. Each list is paged through a server-supplied
 * next path, which the scroll listener follows when the list can no longer scroll down. The
 * dropdown menu and the confirm dialog share the single popupWindow field, and the pendingAction
 * string carries the chosen block or delete from the menu to the dialog's confirm button. The
 * screen registers on the default EventBus when its layout id is requested and unregisters in
 * onDestroy, reloading comments when a CommentSubmittedEvent is posted.
 */
package com.lorvenia.dotgethersport.business.main.mine.moments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.util.image.ImageLoader;
import com.lorvenia.dotgethersport.support.event.CommentSubmittedEvent;
import com.lorvenia.dotgethersport.support.event.LikeChangedEvent;
import com.lorvenia.dotgethersport.support.event.MomentRemovedEvent;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.CommentBean;
import com.lorvenia.dotgethersport.support.bean.CommentListBean;
import com.lorvenia.dotgethersport.support.bean.LikeListBean;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MomentsDetailActivity extends BaseActivity {

    /**
     * Registers this activity with the default EventBus each time the layout id is asked for, as
     * well as returning it; onDestroy holds the matching unregister.
     */
    @Override
    protected int getLayoutId() {
        EventBus.getDefault().register(this);
        return R.layout.activity_moments_detail;
    }

    /**
     * Taken from the intent's "id" extra; used for the first fetch and for the block and delete
     * requests, while liking and both lists use moment.id from the parsed response.
     */
    private String momentId;
    /**
     * Null until loadMoment's response is parsed, so header actions in onClick test it before use.
     */
    private MomentsBean moment;

    // UI Elements
    private ImageView avatarView;
    private TextView nameText;
    private TextView timeText;
    private TextView contentText;
    private RecyclerView albumList;
    private ImageView singleImage;
    private TextView likeCountText;
    private TextView commentCountText;
    private View likeIndicator;
    private View commentIndicator;
    private RecyclerView likeListView;
    private RecyclerView commentListView;
    private LikeAdapter likeAdapter;
    private CommentAdapter commentAdapter;
    /**
     * Server path of the next page of likes, appended to the API host; empty means there is no
     * further page to request.
     */
    private String likeNextUrl;
    /**
     * Page label of the last like page added, compared with each response's page to drop a
     * repeated page.
     */
    private String likePage;
    /**
     * Same next-path and page-label pair as the like fields, kept separately for the comment list.
     */
    private String commentNextUrl;
    private String commentPage;
    private ImageTextView dropdownView;
    private PopupWindow popupWindow;
    private TextView blockOption;
    private TextView deleteOption;
    public LinearLayout locationContainer;
    public TextView locationText;
    /**
     * Either "block" or "delete", set by a menu option just before the confirm dialog opens and
     * read when confirm is tapped.
     */
    private String pendingAction;

    @Override
    protected void initViews() {
        ImageTextView backButton = findViewById(R.id.itv_moments_detail_back);
        avatarView = findViewById(R.id.iv_moments_detail_avatar);
        nameText = findViewById(R.id.tv_moments_detail_name);
        timeText = findViewById(R.id.tv_moments_detail_time);
        contentText = findViewById(R.id.tv_moments_detail_content);
        albumList = findViewById(R.id.rv_moments_detail_album);
        // Three-column grid, used only when a moment has more than one photo.
        albumList.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        singleImage = findViewById(R.id.iv_moments_detail_image);
        likeCountText = findViewById(R.id.tv_moments_detail_like);
        commentCountText = findViewById(R.id.tv_moments_detail_comment);
        likeIndicator = findViewById(R.id.v_moments_detail_like);
        commentIndicator = findViewById(R.id.v_moments_detail_comment);
        RelativeLayout likeRow = findViewById(R.id.rl_moments_detail_like);
        likeListView = findViewById(R.id.rv_moments_detail_like);
        likeListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        RelativeLayout commentRow = findViewById(R.id.rl_moments_detail_comment);
        commentListView = findViewById(R.id.rv_moments_detail_comment);
        commentListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        LinearLayout likeButton = findViewById(R.id.ll_moments_detail_like);
        LinearLayout commentButton = findViewById(R.id.ll_moments_detail_comment);
        LinearLayout homepageButton = findViewById(R.id.ll_moments_detail_homepage);
        dropdownView = findViewById(R.id.itv_moments_detail_dropdown);
        locationContainer = findViewById(R.id.ll_moments_detail_location_container);
        locationText = findViewById(R.id.tv_moments_detail_location);

        // Every view here routes to onClick below; the menu options and dialog buttons are wired
        // later, when their popups are inflated.
        backButton.setOnClickListener(this);
        likeRow.setOnClickListener(this);
        commentRow.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        homepageButton.setOnClickListener(this);
        dropdownView.setOnClickListener(this);
        singleImage.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        momentId = intent.getStringExtra("id");
    }

    @Override
    protected void initData() {
        // Opens on the comment tab before any data exists; the lists are filled only after
        // loadMoment succeeds.
        setTabMode(2);
        loadMoment();
    }

    /**
     * Mode 1 shows the like indicator and list, mode 2 the comment pair; any other value changes
     * nothing. Only visibility changes, so each list keeps its adapter and loaded pages when
     * hidden.
     */
    private void setTabMode(int mode) {
        switch (mode) {
            case 1:
            {
                likeIndicator.setVisibility(View.VISIBLE);
                commentIndicator.setVisibility(View.GONE);
                likeListView.setVisibility(View.VISIBLE);
                commentListView.setVisibility(View.GONE);
                break;
            }
            case 2:
            {
                likeIndicator.setVisibility(View.GONE);
                commentIndicator.setVisibility(View.VISIBLE);
                likeListView.setVisibility(View.GONE);
                commentListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Parsing and all view work are posted with runOnUiThread, so they run on the main thread. On
     * error only a log is written, so moment stays null and the header actions in onClick do
     * nothing.
     */
    private void loadMoment() {
        String url = "https://game-api.dotgether.com/api/v1/moment/moments/" + momentId;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                MomentsDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moment = MomentsBean.getBean(responseText);
                        setupLists();
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
            }
        });
    }

    /**
     * Must run after moment is set, since loadLikes and loadComments build their first URL from
     * moment.id. Each call creates fresh adapters and starts both lists from page one.
     */
    private void setupLists() {
        fillMomentViews();

        // Like list
        likeAdapter = new LikeAdapter(this);
        likeListView.setAdapter(likeAdapter);
        likeListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                // canScrollVertically(1) is false once the list is at its bottom, so each scroll
                // state change there calls loadLikes(false); with no next path that call returns
                // at once.
                boolean atEnd = !likeListView.canScrollVertically(1);
                if (atEnd) {
                    loadLikes(false);
                }
            }
        });
        likeAdapter.setListener(new LikeAdapter.LikeListener() {
            @Override
            public void onItemClick(LikeListBean.Results like, int position) {
                Navigator.openHomepage(MomentsDetailActivity.this, like.member.invite_code);
            }
        });
        loadLikes(true);

        // Comment list
        commentAdapter = new CommentAdapter(this);
        commentListView.setAdapter(commentAdapter);
        commentListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                boolean atEnd = !commentListView.canScrollVertically(1);
                if (atEnd) {
                    loadComments(false);
                }
            }
        });
        // Tapping a comment row does nothing; only onMemberClick navigates, to the commenter's
        // homepage.
        commentAdapter.setListener(new CommentAdapter.CommentListener() {
            @Override
            public void onItemClick(CommentBean comment, int position) {
            }

            @Override
            public void onMemberClick(CommentBean comment, int position) {
                Navigator.openHomepage(MomentsDetailActivity.this, comment.member.invite_code);
            }
        });
        loadComments(true);
    }

    private void fillMomentViews() {
        ImageLoader.loadAvatar(this, moment.member.profile.avatar, avatarView);
        nameText.setText(moment.member.profile.nickname);
        timeText.setText(formatDate(moment.created_time));
        contentText.setText(moment.content);
        // Photo count picks the layout: two or more use the grid adapter, exactly one uses
        // singleImage, and none hides both. For example, four photos fill one full row of three
        // and one cell of a second row.
        if (moment.photos.size() > 1) {
            // Multiple photos
            albumList.setVisibility(View.VISIBLE);
            singleImage.setVisibility(View.GONE);
            PhotoAdapter adapter = new PhotoAdapter(this);
            albumList.setAdapter(adapter);
            adapter.setPhotos(moment.photos);
            adapter.setOnPhotoClickListener(new PhotoAdapter.OnPhotoClickListener() {
                @Override
                public void onPhotoClick(String photoUrl) {
                    Navigator.openImage(MomentsDetailActivity.this, photoUrl);
                }
            });
        } else if (moment.photos.size() == 1) {
            // Single Photo
            albumList.setVisibility(View.GONE);
            singleImage.setVisibility(View.VISIBLE);
            // A tap on this image is handled in onClick, which opens photos.get(0).
            ImageLoader.load(this, moment.photos.get(0).url, singleImage);
        } else {
            // No photo
            albumList.setVisibility(View.GONE);
            singleImage.setVisibility(View.GONE);
        }
        // TextUtils.isEmpty is true for both null and "", so either hides the location row.
        if (TextUtils.isEmpty(moment.location)) {
            locationContainer.setVisibility(View.GONE);
        } else {
            locationContainer.setVisibility(View.VISIBLE);
            locationText.setText(moment.location);
        }
    }

    /**
     * created_time holds seconds as a string; appending "000" turns it into milliseconds, so
     * "1234" becomes 1234000. Only month and day are shown, in the device's default time zone.
     * Text that is not a number makes Long.valueOf throw NumberFormatException.
     */
    private String formatDate(String createdTime) {
        StringBuffer timeBuffer = new StringBuffer();
        timeBuffer.append(createdTime).append("000");
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        long timestamp = Long.valueOf(timeBuffer.toString());
        return sdf.format(new Date(timestamp));
    }

    /**
     * Handles header views and the popup views alike, since each popup sets this activity as the
     * listener of its options and buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.itv_moments_detail_back:
            {
                finish();
                break;
            }
            case R.id.rl_moments_detail_like:
            {
                setTabMode(1);
                break;
            }
            case R.id.rl_moments_detail_comment:
            {
                setTabMode(2);
                break;
            }
            case R.id.ll_moments_detail_like:
            {
                // A like is sent only if the moment is loaded and not already liked; there is no
                // unlike path here.
                if (moment != null && !moment.is_like) {
                    likeMoment(moment.id);
                }
                break;
            }
            case R.id.ll_moments_detail_comment:
            {
                // Comment, homepage and menu actions need the loaded moment and do nothing before
                // it arrives.
                if (moment == null) break;
                Navigator.openComment(MomentsDetailActivity.this, moment.id);
                break;
            }
            case R.id.ll_moments_detail_homepage:
            {
                if (moment == null) break;
                Navigator.openHomepage(MomentsDetailActivity.this, moment.member.invite_code);
                break;
            }
            case R.id.itv_moments_detail_dropdown:
            {
                if (moment == null) break;
                showFilterPopup();
                break;
            }
            // The menu option records the action, then closes the menu before showAlertDialog
            // replaces popupWindow with the dialog.
            case R.id.tv_sport_filter_1:
            {
                pendingAction = "block";
                dismissPopup();
                showAlertDialog("屏蔽动态", "是否屏蔽该动态?");
                break;
            }
            case R.id.tv_sport_filter_2:
            {
                pendingAction = "delete";
                dismissPopup();
                showAlertDialog("删除动态", "是否删除该动态?");
                break;
            }
            // Runs the recorded action without closing the dialog; blockMoment and deleteMoment
            // close it when their response arrives, and on error it stays open.
            case R.id.tv_popupwindow_alertdialog_confirm:
            {
                if (pendingAction.equals("block")) {
                    blockMoment();
                } else if (pendingAction.equals("delete")) {
                    deleteMoment();
                }
                break;
            }
            case R.id.tv_popupwindow_alertdialog_cancel:
            {
                dismissPopup();
                break;
            }
            case R.id.iv_moments_detail_image:
            {
                Navigator.openImage(MomentsDetailActivity.this, moment.photos.get(0).url);
                break;
            }
        }
    }

    /**
     * With firstLoad, clears the adapter, resets the paging fields and requests page one of the
     * moment's likes; otherwise it follows likeNextUrl, or returns at once when that is empty. The
     * list is disabled while a request is out and enabled again on response or error.
     */
    private void loadLikes(boolean firstLoad) {
        likeListView.setEnabled(false);
        String url = "";
        if (firstLoad) {
            likeAdapter.clear();
            likeNextUrl = "";
            likePage = "";
            url = "https://game-api.dotgether.com/api/v1/moment/moments/" + moment.id + "/likes";
        } else {
            if (TextUtils.isEmpty(likeNextUrl)) {
                likeListView.setEnabled(true);
                return;
            } else {
                url = "https://game-api.dotgether.com" + likeNextUrl;
            }
        }
        // The next link this request was sent from; a reload or a later page makes it stale.
        final String requestedNext = likeNextUrl;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                MomentsDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LikeListBean bean =
                                LikeListBean.getBean(responseText);
                        // A response with the same page label as the last one added, or sent
                        // before a reload or a later page, is ignored. After a reset likePage is "",
                        // so the first page is always kept.
                        if (requestedNext.equals(likeNextUrl) && !bean.page.equals(likePage)) {
                            likeNextUrl = bean.next;
                            likePage = bean.page;
                            likeAdapter.addData(bean.results);
                        }
                        likeListView.setEnabled(true);
                        // The count label is refreshed from bean.count on every response,
                        // including one whose page was dropped above.
                        likeCountText.setText("喜欢(" + bean.count + ")");
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
                likeListView.setEnabled(true);
            }
        });
    }

    /**
     * Mirrors loadLikes for comments: firstLoad resets the adapter and paging fields, later calls
     * follow commentNextUrl, and the list is disabled until the reply or error.
     */
    private void loadComments(boolean firstLoad) {
        commentListView.setEnabled(false);
        String url = "";
        if (firstLoad) {
            commentAdapter.clear();
            commentNextUrl = "";
            commentPage = "";
            url = "https://game-api.dotgether.com/api/v1/moment/moments/" + moment.id + "/comments";
        } else {
            if (TextUtils.isEmpty(commentNextUrl)) {
                commentListView.setEnabled(true);
                return;
            } else {
                url = "https://game-api.dotgether.com" + commentNextUrl;
            }
        }
        // Example: page one is sent with "" captured and its reply sets commentNextUrl to a path;
        // if a reload resets it to "" while a later page is still out, that page's captured path
        // no longer matches and its reply is dropped.
        final String requestedNext = commentNextUrl;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                MomentsDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommentListBean bean =
                                CommentListBean.getBean(responseText);
                        // A reply is kept only if commentNextUrl has not moved since the request
                        // and its page label differs from the last page added.
                        if (requestedNext.equals(commentNextUrl) && !bean.page.equals(commentPage)) {
                            commentNextUrl = bean.next;
                            commentPage = bean.page;
                            commentAdapter.addData(bean.results);
                        }
                        commentListView.setEnabled(true);
                        // Updated from every reply's count, whether or not its page was added.
                        commentCountText.setText("评论(" + bean.count + ")");
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
                commentListView.setEnabled(true);
            }
        });
    }

    /**
     * Only a 200 reply changes anything. Setting is_like stops onClick from sending another like,
     * the count label is bumped locally, LikeChangedEvent carries the moment id, and page one of
     * the likes is reloaded. That reload's reply then overwrites the label with the server's
     * count.
     */
    private void likeMoment(final String momentId) {
        String url = "https://game-api.dotgether.com/api/v1/moment/moments/" + momentId + "/like";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, final String responseText) {
                Logger.log(responseText);
                if (responseCode == 200) {
                    MomentsDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moment.is_like = true;
                            moment.like_count++;
                            likeCountText.setText("喜欢(" + moment.like_count + ")");
                            EventBus.getDefault().post(new LikeChangedEvent(momentId));
                            loadLikes(true);
                        }
                    });
                }
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
            }
        });
    }

    /**
     * Any reply, whatever its code, posts MomentRemovedEvent, closes the dialog and finishes the
     * screen; an error is only logged and the dialog stays open.
     */
    private void blockMoment() {
        String url = "https://game-api.dotgether.com/api/v1/moment/moments/" + momentId + "/block";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, String responseText) {
                Logger.log(responseText);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new MomentRemovedEvent());
                        dismissPopup();
                        finish();
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
            }
        });
    }

    private void deleteMoment() {
        String url = "https://game-api.dotgether.com/api/v1/moment/moments/" + momentId + "/delete";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onResponse(int responseCode, String responseText) {
                Logger.log(responseText);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new MomentRemovedEvent());
                        // As with block, any response closes the alert and the screen after
                        // posting MomentRemovedEvent.
                        dismissPopup();
                        finish();
                    }
                });
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Logger.log(errorMessage);
            }
        });
    }

    /**
     * Dims the window to 0.7, restored to 1 when the menu is dismissed, and drops the menu below
     * the dropdown icon at a fixed width of 300 pixels.
     */
    private void showFilterPopup() {
        setWindowAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_moments_detail_filter, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(300);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        blockOption = view.findViewById(R.id.tv_sport_filter_1);
        deleteOption = view.findViewById(R.id.tv_sport_filter_2);
        View splitter1 = view.findViewById(R.id.line_1);
        View splitter2 = view.findViewById(R.id.line_2);
        blockOption.setOnClickListener(this);
        deleteOption.setOnClickListener(this);
        String accountCode = BaseApplication.getInstance().getProfile().invite_code;
        // The author's own moment offers only delete; anyone else's offers only block. The divider
        // next to the hidden option is hidden with it.
        if (moment.member.invite_code.equals(accountCode)) {
            blockOption.setVisibility(View.GONE);
            splitter1.setVisibility(View.GONE);
        } else {
            deleteOption.setVisibility(View.GONE);
            splitter2.setVisibility(View.GONE);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        popupWindow.showAsDropDown(dropdownView);
    }

    /**
     * A full-width dialog centered in the window, stored in popupWindow so dismissPopup and the
     * action callbacks close it. Its confirm and cancel buttons route to onClick.
     */
    private void showAlertDialog(String title, String content) {
        setWindowAlpha(0.7f);
        View view = View.inflate(this, R.layout.popupwindow_alertdialog, null);
        popupWindow = new PopupWindow(view);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView titleView = view.findViewById(R.id.tv_popupwindow_alertdialog_title);
        TextView contentView = view.findViewById(R.id.tv_popupwindow_alertdialog_content);
        TextView confirmLabel = view.findViewById(R.id.tv_popupwindow_alertdialog_confirm);
        TextView cancelLabel = view.findViewById(R.id.tv_popupwindow_alertdialog_cancel);
        confirmLabel.setOnClickListener(this);
        cancelLabel.setOnClickListener(this);
        titleView.setText(title);
        contentView.setText(content);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Closes whichever popup was stored last; dismissal runs its listener, which restores window
     * alpha to 1.
     */
    protected void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * An alpha of exactly 1 clears FLAG_DIM_BEHIND and any other value adds it, so 0.7 dims the
     * screen behind a popup. setAttributes applies the new alpha.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        if (params.alpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(params);
    }

    /**
     * Switches to the comment tab and reloads comments from page one, so the new comment appears.
     * With the default posting thread mode the handler runs on the poster's thread, hence
     * runOnUiThread.
     */
    @Subscribe
    public void onCommentSubmitEvent(CommentSubmittedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTabMode(2);
                loadComments(true);
            }
        });
    }

    /**
     * Pairs the EventBus registration made in getLayoutId.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
