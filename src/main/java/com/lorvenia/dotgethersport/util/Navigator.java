/*
 * Opens each screen with an explicit Intent that carries at most one extra. The extra is either a
 * string under a named key ("id", "url", "type" or "introduction") or a Serializable bean under
 * "bean", through the two private helpers. The receiving screens must read the same key. No
 * new-task flag is added anywhere, so callers pass an Activity context.
 */
package com.lorvenia.dotgethersport.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorvenia.dotgethersport.business.account.ChooseCityActivity;
import com.lorvenia.dotgethersport.business.account.ChooseJob2Activity;
import com.lorvenia.dotgethersport.business.main.MainActivity;
import com.lorvenia.dotgethersport.business.main.home.NearbyDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.friends.FriendsListActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.CommentActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsAlbumDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.moments.MomentsDetailActivity;
import com.lorvenia.dotgethersport.business.main.mine.personal.PersonalHomepageActivity;
import com.lorvenia.dotgethersport.business.main.sport.LocationActivity;
import com.lorvenia.dotgethersport.business.main.sport.MembersListActivity;
import com.lorvenia.dotgethersport.business.main.sport.ReportActivity;
import com.lorvenia.dotgethersport.business.main.sport.SportDetailActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.AddSportActivity;
import com.lorvenia.dotgethersport.business.main.sport.add.PartyIntroductionActivity;
import com.lorvenia.dotgethersport.business.main.square.ImageActivity;
import com.lorvenia.dotgethersport.support.base.BaseApplication;
import com.lorvenia.dotgethersport.support.bean.AddressBean;
import com.lorvenia.dotgethersport.support.bean.JobBean;
import com.lorvenia.dotgethersport.support.bean.MomentsAlbumListBean;
import com.lorvenia.dotgethersport.support.bean.PartyDetailBean;
import com.lorvenia.dotgethersport.support.bean.ProfileBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Opens the app's screens.
 */
public class Navigator {

    /**
     * Starts the screen with no extras.
     */
    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    /**
     * Opens the home screen and finishes the other open screens.
     */
    public static void toHome(Context context) {
        // The home screen is started before the loop. The screen calling this is finished too if
        // it is in the list.
        context.startActivity(new Intent(context, MainActivity.class));
        // The loop walks a copy, so it never iterates the application's own list while screens are
        // being finished.
        ArrayList<Activity> screens = new ArrayList<>(BaseApplication.getInstance().getOpenScreens());
        for (Activity screen : screens) {
            // Screens already finishing are skipped so finish is not called on them twice.
            if (!screen.isFinishing()) {
                screen.finish();
            }
        }
    }

    public static void openWebPage(Context context, String url) {
        // If no installed app handles the VIEW intent for this URL, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A member's homepage; id is the member's invite code.
     */
    public static void openHomepage(Context context, String inviteCode) {
        startWithString(context, PersonalHomepageActivity.class, "id", inviteCode);
    }

    public static void openProfile(Context context, ProfileBean profile) {
        // profile must not be null. Only its invite_code is passed on.
        openHomepage(context, profile.invite_code);
    }

    public static void openMemberDetail(Context context, String inviteCode) {
        // Takes the same invite code as openHomepage but opens the nearby member detail screen.
        startWithString(context, NearbyDetailActivity.class, "id", inviteCode);
    }

    public static void openPartyDetail(Context context, String id) {
        // The party id goes under "id".
        startWithString(context, SportDetailActivity.class, "id", id);
    }

    public static void openMomentDetail(Context context, String id) {
        // The moment id goes under "id".
        startWithString(context, MomentsDetailActivity.class, "id", id);
    }

    public static void openComment(Context context, String id) {
        // The comment screen also gets the moment id under "id".
        startWithString(context, CommentActivity.class, "id", id);
    }

    public static void openImage(Context context, String url) {
        // The picture's address goes under "url".
        startWithString(context, ImageActivity.class, "url", url);
    }

    public static void openLocation(Context context, PartyDetailBean party) {
        // The whole party bean is sent under "bean".
        startWithBean(context, LocationActivity.class, party);
    }

    public static void openMembers(Context context, String id) {
        // The party id under "id" selects whose members are listed.
        startWithString(context, MembersListActivity.class, "id", id);
    }

    public static void reportActivity(Context context, String id) {
        // The report screen gets the reported item's id under "id".
        startWithString(context, ReportActivity.class, "id", id);
    }

    public static void openAddParty(Context context, String type) {
        // type is passed through unchanged under "type".
        startWithString(context, AddSportActivity.class, "type", type);
    }

    public static void openRelationList(Context context, String type) {
        // The list kind is passed under "type".
        startWithString(context, FriendsListActivity.class, "type", type);
    }

    public static void toChooseCity(Context context, AddressBean address) {
        // The selected address bean goes under "bean".
        startWithBean(context, ChooseCityActivity.class, address);
    }

    public static void toChooseJob2(Context context, JobBean job) {
        // The chosen job bean goes under "bean".
        startWithBean(context, ChooseJob2Activity.class, job);
    }

    public static void toMomentsAlbumDetail(Context context, MomentsAlbumListBean.Results album) {
        // The album entry goes under "bean", so it must be Serializable.
        startWithBean(context, MomentsAlbumDetailActivity.class, album);
    }

    /**
     * The party introduction editor, showing the current text.
     */
    public static void editIntroduction(Context context, String introduction) {
        // The current text goes under "introduction". A null text puts a null extra.
        startWithString(context, PartyIntroductionActivity.class, "introduction", introduction);
    }

    /**
     * Every bean-based screen reads its object from the key "bean".
     */
    private static void startWithBean(Context context, Class<?> cls, Serializable bean) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("bean", bean);
        context.startActivity(intent);
    }

    /**
     * The key differs per screen, so the caller supplies it.
     */
    private static void startWithString(Context context, Class<?> cls, String key, String value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        context.startActivity(intent);
    }
}
