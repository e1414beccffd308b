/*
 * Lists parties in a two-column grid with pull-to-refresh and paging at the bottom of the list,
 * switchable between an all tab and a followed tab and filterable by sport type through a dropdown
 * popup. loadParties is the single fetch path: a refresh clears the adapter and builds the
 * first-page query from statusFilter and sportTypeFilter, while a paging call follows the next
 * link the server returned. switchTab and updateSportFilter only change those filter fields and
 * the highlighting; the click handlers follow them with loadParties(true). The fragment stays
 * registered on the EventBus from view creation until onDestroy and reloads from the first page on
 * each PartyDetailChangeEvent.
 */
package com.lorvenia.dotgethersport.business.main.home;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.business.main.party.RecommendAdapter;
import com.lorvenia.dotgethersport.support.event.PartyDetailChangeEvent;
import com.lorvenia.dotgethersport.support.base.BaseFragment;
import com.lorvenia.dotgethersport.support.bean.PartyListBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/*
"status" - "3"-已关注
"sport_type" - "outdoor"-室外   "indoor"-室内   "maximal"-极限   "other"-其他
 */
public class PartyListFragment extends BaseFragment {
    private ImageTextView      filterButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView       partyList;
    private RecommendAdapter   partyAdapter;
    /**
     * Path and query taken from the last response's next field and appended to the API host; empty
     * means there is no further page to load.
     */
    private String             nextPageUrl;
    /**
     * Page value of the last response that was applied; an answer carrying the same page is not
     * appended again, so two bottom-of-list events that fetch the same next link add its items
     * only once.
     */
    private String             currentPage;

    private View allIndicator;
    private View followIndicator;
    /**
     * Sent as the status and sport_type query values; an empty string sends the parameter with no
     * value.
     */
    private String statusFilter    = "";
    private String sportTypeFilter = "";

    private TextView indoorFilterText;
    private TextView outdoorFilterText;
    private TextView maximalFilterText;
    private TextView otherFilterText;
    private TextView allFilterText;
    private PopupWindow filterPopup;

    /**
     * Index of the highlighted popup entry: 0 before any choice, 1 to 4 for the sport types, 5 for
     * the all entry. It drives only the highlighting, not the query.
     */
    private int          sportType;

    public static PartyListFragment newInstance() {
        return new PartyListFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so events arrive only while this fragment
        // instance exists.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    protected void initViews(View rootView) {
        filterButton = (ImageTextView) rootView.findViewById(R.id.itv_party_filter);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_party);
        partyList = (RecyclerView) rootView.findViewById(R.id.rv_party);
        LinearLayout all = (LinearLayout) rootView.findViewById(R.id.ll_home_all);
        allIndicator = rootView.findViewById(R.id.v_home_all);
        LinearLayout follow = (LinearLayout) rootView.findViewById(R.id.ll_home_follow);
        followIndicator = rootView.findViewById(R.id.v_home_follow);

        filterButton.setOnClickListener(this);
        all.setOnClickListener(this);
        follow.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadParties(true);
            }
        });
        partyList.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initData() {
        // Shows the all-tab indicator and clears both filters before the first load.
        switchTab(1);
        partyAdapter = new RecommendAdapter(getActivity());
        partyList.setAdapter(partyAdapter);
        partyAdapter.setOnItemClickListener(new RecommendAdapter.RecommendClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the adapter's items directly, so it is only valid while items
                // matches what is on screen.
                Navigator.openPartyDetail(getActivity(), partyAdapter.items.get(position).id);
            }
        });
        // canScrollVertically(1) is false once the list cannot move further down, and this runs on
        // every scroll state change there, so a paging load can be asked for more than once per
        // page.
        partyList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // load the next page once the list reaches its bottom
                if (!partyList.canScrollVertically(1)) loadParties(false);
            }
        });
        loadParties(true);
    }

    @Override
    protected void onClickView(View view) {
        switch (view.getId()) {
            case R.id.ll_home_all:
                // Changing tab always reloads from the first page under the new status filter.
                switchTab(1);
                loadParties(true);
                break;
            case R.id.ll_home_follow:
                switchTab(2);
                loadParties(true);
                break;
            case R.id.itv_party_filter:
                showFilterPopup();
                break;
            case R.id.tv_sport_filter_1:
                // The entries for sport types 1 to 4 set sportTypeFilter and keep the current
                // status filter, then reload and close the popup.
                updateSportFilter(1);
                loadParties(true);
                dismissFilterPopup();
                break;
            case R.id.tv_sport_filter_2:
                updateSportFilter(2);
                loadParties(true);
                dismissFilterPopup();
                break;
            case R.id.tv_sport_filter_3:
                updateSportFilter(3);
                loadParties(true);
                dismissFilterPopup();
                break;
            case R.id.tv_sport_filter_4:
                updateSportFilter(4);
                loadParties(true);
                dismissFilterPopup();
                break;
            case R.id.tv_sport_filter_5:
                // The all-sports entry calls switchTab(1), which clears both statusFilter and
                // sportTypeFilter, so it also moves the user to the all tab; its highlight is
                // applied the next time the popup opens.
                sportType = 5;
                switchTab(1);
                loadParties(true);
                dismissFilterPopup();
                break;
        }
    }

    /**
     * 加载组队列表
     *
     * @param isRefresh 是否是下拉刷新操作
     */
    private void loadParties(boolean isRefresh) {
        // Re-enabled when a response is applied or the request fails, or right away when there is
        // no next page.
        partyList.setEnabled(false);
        String url;
        // A refresh empties the adapter and resets both paging fields before the first page is
        // requested, so stale items never mix with new ones.
        if (isRefresh) {
            partyAdapter.clear();
            nextPageUrl = "";
            currentPage = "";
            // On the followed tab with indoor chosen, the query becomes
            // status=3&sport_type=indoor.
            url = "https://game-api.sports.example/api/v1/activity/activities/detail-list?status=" + statusFilter + "&sport_type=" + sportTypeFilter;
        } else {
            // Paging with no next link has nothing to fetch, so the list is enabled again at once.
            if (TextUtils.isEmpty(nextPageUrl)) {
                partyList.setEnabled(true);
                return;
            }
            url = "https://game-api.sports.example" + nextPageUrl;
        }
        // The tab and sport filter this request was made under.
        final String filters = statusFilter + "&" + sportTypeFilter;
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String error) {
                // On failure the list is enabled again and the spinner stopped; the adapter stays
                // as it was, which is empty if this was a refresh.
                Logger.log(error);
                partyList.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(int statusCode, final String body) {
                Logger.log(body);
                // Posting to the list runs the update on the main thread, where the filter fields
                // and adapter are changed.
                partyList.post(new Runnable() {
                    @Override
                    public void run() {
                        // An answer for a tab or filter left since is dropped.
                        if (!filters.equals(statusFilter + "&" + sportTypeFilter)) return;
                        PartyListBean bean = PartyListBean.getBean(body);
                        // Items are appended and the paging fields moved forward only when the
                        // page differs from the one last applied.
                        if (!bean.page.equals(currentPage)) {
                            nextPageUrl = bean.next;
                            currentPage = bean.page;
                            partyAdapter.addItems(bean.results);
                        }
                        partyList.setEnabled(true);
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void updateSportFilter(int type) {
        // A type of 0, as before any choice, leaves every popup entry at its layout color;
        // otherwise all entries are set to the unselected color and the chosen one then gets the
        // selected color.
        if (type != 0) {
            indoorFilterText.setTextColor(0xFF8C8C8C);
            outdoorFilterText.setTextColor(0xFF8C8C8C);
            maximalFilterText.setTextColor(0xFF8C8C8C);
            otherFilterText.setTextColor(0xFF8C8C8C);
            allFilterText.setTextColor(0xFF8C8C8C);
            switch (type) {
                case 1:
                    indoorFilterText.setTextColor(0xFF2EA8E7);
                    sportTypeFilter = "indoor";
                    sportType = 1;
                    break;
                case 2:
                    outdoorFilterText.setTextColor(0xFF2EA8E7);
                    sportTypeFilter = "outdoor";
                    sportType = 2;
                    break;
                case 3:
                    maximalFilterText.setTextColor(0xFF2EA8E7);
                    sportTypeFilter = "maximal";
                    sportType = 3;
                    break;
                case 4:
                    otherFilterText.setTextColor(0xFF2EA8E7);
                    sportTypeFilter = "other";
                    sportType = 4;
                    break;
                // Entry 5 is highlighted without touching sportTypeFilter; the all-sports click
                // clears that filter through switchTab(1).
                case 5:
                    allFilterText.setTextColor(0xFF2EA8E7);
                    sportType = 5;
                    break;
            }
        }
    }

    /**
     * Both indicators are hidden, then one is shown. Either tab clears sportTypeFilter, so a tab
     * change drops any sport filter, while sportType and its highlight are left as they were.
     */
    private void switchTab(int type) {
        allIndicator.setVisibility(View.GONE);
        followIndicator.setVisibility(View.GONE);
        switch (type) {
            case 1:
                allIndicator.setVisibility(View.VISIBLE);
                statusFilter = "";
                sportTypeFilter = "";
                break;
            case 2:
                followIndicator.setVisibility(View.VISIBLE);
                statusFilter = "3";
                sportTypeFilter = "";
                break;
        }
    }

    //实现PopupWindow点击其他地方及返回键时的dismiss的方法
    private void showFilterPopup() {
        setWindowAlpha(0.7f);
        View popupView = View.inflate(getActivity(), R.layout.popupwindow_sport_filter, null);
        // A new popup and view are built on every open, so the filter text fields always point
        // at the latest popup.
        filterPopup = new PopupWindow(popupView);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        // PopupWindow takes this width in pixels.
        filterPopup.setWidth(300);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        indoorFilterText = (TextView) popupView.findViewById(R.id.tv_sport_filter_1);
        outdoorFilterText = (TextView) popupView.findViewById(R.id.tv_sport_filter_2);
        maximalFilterText = (TextView) popupView.findViewById(R.id.tv_sport_filter_3);
        otherFilterText = (TextView) popupView.findViewById(R.id.tv_sport_filter_4);
        allFilterText = (TextView) popupView.findViewById(R.id.tv_sport_filter_5);
        indoorFilterText.setOnClickListener(this);
        outdoorFilterText.setOnClickListener(this);
        maximalFilterText.setOnClickListener(this);
        otherFilterText.setOnClickListener(this);
        allFilterText.setOnClickListener(this);

        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // popupWindow隐藏时恢复屏幕正常透明度
                setWindowAlpha(1.0f);
            }
        });
        filterPopup.showAsDropDown(filterButton);
        // Runs after the popup's text fields are found, to re-highlight the current choice; for
        // types 1 to 4 it also sets sportTypeFilter again to the value it already holds.
        updateSportFilter(sportType);
    }

    protected void dismissFilterPopup() {
        // Dismissing runs the dismiss listener, which restores the window's full opacity.
        filterPopup.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        // 0.7 sets FLAG_DIM_BEHIND while the popup is open, and exactly 1.0 clears it; the exact
        // float compare works because only the literals 0.7f and 1.0f are passed.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;  //0.0-1.0
        if (lp.alpha == 1f) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getActivity().getWindow().setAttributes(lp);
    }

    @Subscribe
    public void onPartyDetailChangeEvent(PartyDetailChangeEvent event) {
        // Any change reported from a party detail screen reloads the list from the first page
        // under the current filters.
        loadParties(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createView.
        EventBus.getDefault().unregister(this);
    }
}
