/*
 * Covers making a party in AddSportActivity: the full path from the home popup to My parties, the
 * order of the form's own checks, how server and network failures show, and the date picker's day
 * wheel. Before each test a fresh member is made and signed in. Address choices arrive as EventBus
 * events and image picks go straight into onActivityResult. Pickers and result dialogs are reached
 * as the newest popup through Fixtures, so each popup step has to follow the tap that opened it,
 * and the saved party is read back from the server with Fixtures.detail.
 */
package com.lorvenia.dotgethersport.parties;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.TestSupport;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.mine.MyPartyActivity;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.business.main.sport.add.AddSportActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.AddressChooseActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.OnlineAddressActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.PartyIntroductionActivity;
import com.lorvenia.dotgethersport.support.event.OfflineAddressChooseEvent;
import com.lorvenia.dotgethersport.support.event.OnlineAddressChooseEvent;
import com.lorvenia.dotgethersport.view.wheelview.WheelView;
import com.lzy.imagepicker.bean.ImageItem;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a party, and the rules the form rests on. */
@RunWith(RobolectricTestRunner.class)
public class AddPartyTest {

    /**
     * Set again before each test and used to read the created party back from the server.
     */
    private TestSupport.Member me;

    @Before
    public void signIn() {
        TestSupport.server();
        me = TestSupport.member("发起人");
        TestSupport.signIn(me.mobile, Fixtures.PASSWORD);
    }

    /**
     * Returns the next started intent without checking its class; callers check the class where it
     * matters.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Reads the wheel from the newest popup, so it only works while the date picker is the newest
     * popup.
     */
    private static WheelView wheel(int id) {
        return Fixtures.latestPopup().getContentView().findViewById(id);
    }

    /** Opens the date picker from the given time row, moves the year wheel on by some years, confirms. */
    private static void pickTime(Activity add, int row, int yearsAhead) {
        add.findViewById(row).performClick();
        WheelView year = wheel(R.id.wv_year);
        // The year wheel moves on from its current item, so two calls with different counts give
        // two different years.
        year.setCurrentItem(year.getCurrentItem() + yearsAhead);
        Fixtures.clickInPopup(R.id.tv_datepicker_confirm);
    }

    private static void submitExpecting(Activity add, String toast) {
        // The toast is reset first, so an expected null means no toast at all was shown; the check
        // is made at once after the tap, so it only sees what the tap shows synchronously.
        ShadowToast.reset();
        add.findViewById(R.id.tv_add_party_submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** What the image picker returns for one photo. */
    private static void pick(AddSportActivity add, String name) throws Exception {
        // The file holds three bytes; the test only later checks that the saved cover ends in
        // .jpg.
        File photo = File.createTempFile(name, ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        ImageItem item = new ImageItem();
        item.path = photo.getAbsolutePath();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(item);
        add.onActivityResult(AddSportActivity.imageRequestCode, 1004, new Intent().putExtra("extra_result_items", picked));
    }

    @Test
    public void createsAPartyFromTheHomePopup() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add button opens a popup whose party entry starts AddSportActivity.
        main.findViewById(R.id.bottom_iv_add).performClick();
        Fixtures.clickInPopup(R.id.ll_add_party);
        AddSportActivity add = Robolectric.buildActivity(AddSportActivity.class, nextStarted()).setup().get();

        ((EditText) add.findViewById(R.id.edt_add_party_title)).setText("周末登山");
        add.findViewById(R.id.ll_add_party_type).performClick();
        // The second type is saved by the server as outdoor, as checked below.
        add.findViewById(R.id.tv_add_party_type_2).performClick();
        add.findViewById(R.id.ll_add_party_address).performClick();
        // The chooser is only checked to have been started and is not built.
        assertEquals(AddressChooseActivity.class.getName(), nextStarted().getComponent().getClassName());
        // what the address chooser posts when a place is tapped
        EventBus.getDefault().post(new OfflineAddressChooseEvent(new PoiItem("1", new LatLonPoint(30.2, 120.1), "西湖", "杭州")));
        assertEquals("西湖", ((TextView) add.findViewById(R.id.tv_add_party_address)).getText().toString());
        pickTime(add, R.id.tv_add_party_start_time, 1);
        // The end year goes two years ahead against one for the start, so the end is later than
        // the start.
        pickTime(add, R.id.tv_add_party_end_time, 2);
        EditText count = add.findViewById(R.id.edt_add_party_member);
        count.setText("501");
        // 501 members is refused as it is typed: the limit toast shows and the field is emptied.
        assertEquals("超过人数限制", ShadowToast.getTextOfLatestToast());
        assertEquals("", count.getText().toString());
        count.setText("8");
        add.findViewById(R.id.ll_add_party_cost).performClick();
        // The second cost entry is saved as fee all.
        add.findViewById(R.id.tv_add_party_cost_2).performClick();
        add.findViewById(R.id.ll_add_party_introduction).performClick();
        PartyIntroductionActivity editor = Robolectric.buildActivity(PartyIntroductionActivity.class, nextStarted()).setup().get();
        ((EditText) editor.findViewById(R.id.edt_party_introduction)).setText("带好水");
        editor.findViewById(R.id.tv_party_introduction_save).performClick();
        // Saving finishes the editor and passes the text back to the form's detail line.
        assertTrue(editor.isFinishing());
        assertEquals("带好水", ((TextView) add.findViewById(R.id.tv_add_sport_detail)).getText().toString());
        pick(add, "mountain");

        add.findViewById(R.id.tv_add_party_submit).performClick();
        // The submit answers off the main thread, so the test waits until the result popup with
        // its confirm button is the newest popup.
        TestSupport.waitFor("the result popup", () -> Fixtures.latestPopup().getContentView().findViewById(R.id.tv_popupwindow_result_confirm) != null);
        Fixtures.clickInPopup(R.id.tv_popupwindow_result_confirm);
        // Confirming closes the form and starts My parties, which the next line builds.
        assertTrue(add.isFinishing());
        MyPartyActivity mine = Robolectric.buildActivity(MyPartyActivity.class, nextStarted()).setup().get();
        final RecyclerView list = mine.findViewById(R.id.rv_my_party);
        TestSupport.waitFor("the new party in My parties", () -> list.getAdapter().getItemCount() == 1);
        // The id comes from the adapter's items, so the row tap can be checked to pass the same id
        // on.
        String id = ((RecommendAdapter) list.getAdapter()).items.get(0).id;
        TestSupport.waitFor("its row", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(id, nextStarted().getStringExtra("id"));
        JSONObject party = Fixtures.detail(me, id);
        assertEquals("周末登山", party.getString("title"));
        assertEquals("outdoor", party.getString("sport_type"));
        assertEquals("all", party.getString("fee"));
        assertEquals("带好水", party.getString("info"));
        // The latitude comes from the PoiItem posted above, 30.2.
        assertEquals(30.2, party.getDouble("latitude"), 1e-9);
        assertTrue(party.getString("cover").endsWith(".jpg"));
    }

    @Test
    public void checksRunInOrderAndTheServersFirstFieldErrorIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSportActivity.class).putExtra("type", "offline");
        AddSportActivity add = Robolectric.buildActivity(AddSportActivity.class, intent).setup().get();
        // The checks run in this order: title, address, start time, end time, place for an offline
        // party, member count; each one fixed moves the refusal on to the next.
        submitExpecting(add, "标题不能为空");
        ((EditText) add.findViewById(R.id.edt_add_party_title)).setText("夜跑");
        submitExpecting(add, "地址不能为空");
        // An online address fills the address line, but the party is offline, which the step after
        // the end time rejects.
        EventBus.getDefault().post(new OnlineAddressChooseEvent("线上"));
        submitExpecting(add, "开始时间不能为空");
        pickTime(add, R.id.tv_add_party_start_time, 1);
        submitExpecting(add, "结束时间不能为空");
        pickTime(add, R.id.tv_add_party_end_time, 1);
        // an offline party without a chosen place sends nothing and says nothing
        submitExpecting(add, null);
        EventBus.getDefault().post(new OfflineAddressChooseEvent(new PoiItem("2", new LatLonPoint(30.0, 120.0), "操场", "")));
        submitExpecting(add, "参与人数不能为空");
        // the same start and end: the server's 400 names end_time first
        ((EditText) add.findViewById(R.id.edt_add_party_member)).setText("1");
        add.findViewById(R.id.tv_add_party_submit).performClick();
        TestSupport.waitFor("the server's field error", () -> "结束时间必须晚于开始时间".equals(ShadowToast.getTextOfLatestToast()));

        // no server to reach: the dialog closes with a message
        String origin = System.getProperty("dotgether.api.origin");
        // Port 1 has nothing listening, so the request fails and the generic error toast shows.
        System.setProperty("dotgether.api.origin", "http://127.0.0.1:1"); // nothing listens there
        try {
            add.findViewById(R.id.tv_add_party_submit).performClick();
            TestSupport.waitFor("the failure", () -> "未知错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The old origin is put back even if the wait failed, so later steps reach the test
            // server.
            System.setProperty("dotgether.api.origin", origin);
        }
        // The progress dialog must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a photo the server refuses (a title with a slash names its file): nothing is submitted
        ((EditText) add.findViewById(R.id.edt_add_party_title)).setText("夜跑/慢跑");
        pick(add, "dark");
        // The photo upload is refused, so the tap shows no toast at once and no party is sent; the
        // error toast follows once the upload answers.
        submitExpecting(add, null);
        TestSupport.waitFor("the failed upload", () -> "未知错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dayWheelFollowsTheMonthAndLeapYears() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSportActivity.class).putExtra("type", "online");
        AddSportActivity add = Robolectric.buildActivity(AddSportActivity.class, intent).setup().get();
        add.findViewById(R.id.tv_add_party_start_time).performClick();
        WheelView year = wheel(R.id.wv_year), month = wheel(R.id.wv_month), day = wheel(R.id.wv_day);
        // The year wheel counts from 1970, so index 54 is 2024, and month index 1 is February: 29
        // days in the leap year 2024, 28 in 2023.
        year.setCurrentItem(2024 - 1970);
        month.setCurrentItem(1);
        assertEquals(29, day.getViewAdapter().getItemsCount());
        year.setCurrentItem(2023 - 1970);
        assertEquals(28, day.getViewAdapter().getItemsCount());
        // Index 3 is April with 30 days; then day index 29, the 30th, is chosen before December,
        // index 11, with 31.
        month.setCurrentItem(3);
        assertEquals(30, day.getViewAdapter().getItemsCount());
        day.setCurrentItem(29);
        month.setCurrentItem(11);
        assertEquals(31, day.getViewAdapter().getItemsCount());
        // a month change puts the day back on the 1st; the cyclic wheel wraps past its ends
        month.setCurrentItem(12);
        Fixtures.clickInPopup(R.id.tv_datepicker_confirm);
        assertTrue(((TextView) add.findViewById(R.id.tv_add_party_start_time)).getText().toString().startsWith("2023-1-1 "));

        // an online party's address is typed in
        add.findViewById(R.id.ll_add_party_address).performClick();
        // The address tap of an online party starts the typed-address screen; confirming closes it
        // and copies the text into the form.
        OnlineAddressActivity online = Robolectric.buildActivity(OnlineAddressActivity.class, nextStarted()).setup().get();
        ((EditText) online.findViewById(R.id.edt_online_address)).setText("腾讯会议 123");
        online.findViewById(R.id.tv_online_address_confirm).performClick();
        assertTrue(online.isFinishing());
        assertEquals("腾讯会议 123", ((TextView) add.findViewById(R.id.tv_add_party_address)).getText().toString());
    }
}
