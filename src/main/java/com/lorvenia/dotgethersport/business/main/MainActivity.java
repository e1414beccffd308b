/*
 * Hosts the app's four bottom tabs and the add menu. A tab tap calls updateTabColors to highlight
 * that tab's icon and label, and switchFragment to replace the container with a fresh fragment.
 * The center add button opens a full-screen popup whose entries start a party or a moment, and the
 * offline party form is gated on the profile's identification flag. onClick serves both the tab
 * bar and the popup, whose children register this activity as their listener. Back needs two
 * presses within two seconds to end the process.
 */
package com.lorvenia.dotgethersport.business.main;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.business.main.home.PartyListFragment;
import com.lorvenia.dotgethersport.business.main.im.chatkit.activity.LCIMConversationListFragment;
import com.lorvenia.dotgethersport.business.main.mine.MineFragment;
import com.lorvenia.dotgethersport.business.main.mine.personal.AuthenticationActivity;
import com.lorvenia.dotgethersport.business.main.square.SquareFragment;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.Calendar;

public class MainActivity extends BaseActivity {

    private ImageTextView iconHome, iconSquare, iconChat, iconMine;
    private TextView labelHome, labelSquare, labelChat, labelMine;
    private PopupWindow addPopup;

    private long lastBackPressTime; //最后一次按下返回的时间

    /**
     * Starts at Saturday so that DAY_OF_WEEK % 7 indexes it directly: Sunday (1) gives 1 and
     * Friday (6) gives 6.
     */
    String[] weekdayNames = new String[]{"星期六", "星期天", "星期一", "星期二", "星期三", "星期四", "星期五"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {

        // Shows the home list as soon as the views are built; initData then selects tab 0 again,
        // this time with a fade.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, PartyListFragment.newInstance())
                .commitAllowingStateLoss();

        LinearLayout tabHome = (LinearLayout) findViewById(R.id.bottom_tap_1);
        LinearLayout tabSquare = (LinearLayout) findViewById(R.id.bottom_tap_2);
        LinearLayout tabChat = (LinearLayout) findViewById(R.id.bottom_tap_3);
        LinearLayout tabMine = (LinearLayout) findViewById(R.id.bottom_tap_4);

        iconHome = (ImageTextView) findViewById(R.id.bottom_itv_1);
        iconSquare = (ImageTextView) findViewById(R.id.bottom_itv_2);
        iconChat = (ImageTextView) findViewById(R.id.bottom_itv_3);
        iconMine = (ImageTextView) findViewById(R.id.bottom_itv_4);

        labelHome = (TextView) findViewById(R.id.bottom_tv_1);
        labelSquare = (TextView) findViewById(R.id.bottom_tv_2);
        labelChat = (TextView) findViewById(R.id.bottom_tv_3);
        labelMine = (TextView) findViewById(R.id.bottom_tv_4);

        ImageView ivAdd = (ImageView) findViewById(R.id.bottom_iv_add);

        tabHome.setOnClickListener(this);
        tabSquare.setOnClickListener(this);
        tabChat.setOnClickListener(this);
        tabMine.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        updateTabColors(0);
        switchFragment(0);
    }

    /**
     * Callers in this class pass 0 to 3, one per tab. Each call builds a new fragment instance and
     * replaces the container, so a tab's fragment is recreated every time it is selected.
     */
    private void switchFragment(int page) {

        Fragment fragment = null;

        switch (page) {
            case 0:
                fragment = PartyListFragment.newInstance();
                break;
            case 1:
                fragment = SquareFragment.newInstance();
                break;
            case 2:
                fragment = new LCIMConversationListFragment();
                break;
            case 3:
                fragment = MineFragment.newInstance();
                break;
        }

        // commitAllowingStateLoss lets the replace go through even after the activity state is
        // saved, though the change may then be lost when the state is restored.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();

    }


    @Override
    public void onClick(View view) {

        // Popup children share this listener, so the ids below mix tab-bar views and popup views;
        // each popup action closes the popup after starting its screen.
        switch (view.getId()) {
            case R.id.bottom_tap_1:
                updateTabColors(0);
                switchFragment(0);
                break;
            case R.id.bottom_tap_2:
                updateTabColors(1);
                switchFragment(1);
                break;
            case R.id.bottom_iv_add:
                showAddPopup();
                break;
            case R.id.bottom_tap_3:
                updateTabColors(2);
                switchFragment(2);
                break;
            case R.id.bottom_tap_4:
                updateTabColors(3);
                switchFragment(3);
                break;
            case R.id.ll_add_party:
                // Passes an empty type, while the online and offline entries below pass "online"
                // and "offline".
                Navigator.openAddParty(this, "");
                dismissAddPopup();
                break;
            case R.id.ll_add_moments:
                Navigator.startActivity(this, AddMomentsActivity.class);
                dismissAddPopup();
                break;
            case R.id.itv_add_finish:
                dismissAddPopup();
                break;
            case R.id.tv_popupwindow_add_party_online:
                Navigator.openAddParty(this, "online");
                dismissAddPopup();
                break;
            case R.id.tv_popupwindow_add_party_offline:
                openOfflineAddParty();
                dismissAddPopup();
                break;
            case R.id.tv_popupwindow_add_party_cancel:
                dismissAddPopup();
                break;
        }
    }

    /**
     * Resets all four icons and labels to the normal color, then highlights the pair for page; a
     * value outside 0 to 3 leaves every tab in the normal color.
     */
    protected void updateTabColors(int page) {

        int normalColor = 0xFF8C8C8C;
        int highlightColor = 0xFF2EA8E7;

        //重置背景色
        iconHome.setTextColor(normalColor);
        iconSquare.setTextColor(normalColor);
        iconChat.setTextColor(normalColor);
        iconMine.setTextColor(normalColor);

        labelHome.setTextColor(normalColor);
        labelSquare.setTextColor(normalColor);
        labelChat.setTextColor(normalColor);
        labelMine.setTextColor(normalColor);

        switch (page) {
            case 0:
                iconHome.setTextColor(highlightColor);
                labelHome.setTextColor(highlightColor);
                break;
            case 1:
                iconSquare.setTextColor(highlightColor);
                labelSquare.setTextColor(highlightColor);
                break;
            case 2:
                iconChat.setTextColor(highlightColor);
                labelChat.setTextColor(highlightColor);
                break;
            case 3:
                iconMine.setTextColor(highlightColor);
                labelMine.setTextColor(highlightColor);
                break;
        }
    }


    //显示添加弹窗
    private void showAddPopup() {

        View popupView = View.inflate(this, R.layout.popupwindow_add, null);
        // A new popup is built on every open, and addPopup keeps only the latest one, which is the
        // one dismissAddPopup closes.
        addPopup = new PopupWindow(popupView);
        // Focusable so the popup takes key input such as back; outside touches together with a
        // background drawable let a tap outside close it.
        addPopup.setFocusable(true);
        addPopup.setOutsideTouchable(true);
        addPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        addPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        addPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvDay = (TextView) popupView.findViewById(R.id.tv_add_day);
        TextView tvWeek = (TextView) popupView.findViewById(R.id.tv_add_week);
        LinearLayout llAddParty = (LinearLayout) popupView.findViewById(R.id.ll_add_party);
        LinearLayout llAddMoments = (LinearLayout) popupView.findViewById(R.id.ll_add_moments);
        ImageTextView itvFinish = (ImageTextView) popupView.findViewById(R.id.itv_add_finish);

        llAddParty.setOnClickListener(this);
        llAddMoments.setOnClickListener(this);
        itvFinish.setOnClickListener(this);

        Calendar rightNow = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1: March is 2 and shows as 3月.
        int month = rightNow.get(Calendar.MONTH) + 1;
        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);

        tvDay.setText(month + "月" + day + "日");
        //DAY_OF_WEEK 为 1~7，星期六(7)对应下标 0
        tvWeek.setText(weekdayNames[dayOfWeek % 7]);

        addPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // Anchored at the bottom with no offset; at MATCH_PARENT size it covers the whole window.
        addPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
    }

    //隐藏添加弹窗
    protected void dismissAddPopup() {
        addPopup.dismiss();
    }


    /*返回键销毁界面*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;

        // Only the first event of a back press is handled here; repeats from holding the key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitOnBackPress();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * lastBackPressTime starts at 0, so the first press always shows the hint. For a press at t
     * and another at t + 1500 ms, the interval 1500 is not above 2000, so the activity finishes
     * and System.exit(0) ends the process.
     */
    private void exitOnBackPress() {
        //是否超过两秒间隔
        //第一次按下，设置按下时间
        //时间没有隔两秒，直接退出
        long interval = System.currentTimeMillis() - lastBackPressTime;
        if (interval > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }


    private void openOfflineAddParty() {
        // Only an identified profile may open the offline form; any other profile is sent to
        // AuthenticationActivity instead.
        if (BaseApplication.getInstance().getProfile().is_identified) {
            Navigator.openAddParty(this, "offline");
        } else {
            Navigator.startActivity(this, AuthenticationActivity.class);
        }
    }
}
