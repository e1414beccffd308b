/*
 * Shows a paged feed of moments from either a recommended or a followed endpoint, chosen by two
 * tabs. loadMoments(true) clears the adapter and fetches the first page, and loadMoments(false)
 * follows the server's next link when the list reaches the bottom. nextUrl, pageId and
 * followSelected are the shared state that decides whether a response is still wanted. Likes are
 * posted from here and applied to the bean in place, and EventBus events either reload the list or
 * mark a moment liked.
 */
package com.lorvenia.dotgethersport.business.main.square;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.util.HttpClient;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.util.Navigator;
import com.lorvenia.dotgethersport.support.event.LikeChangedEvent;
import com.lorvenia.dotgethersport.support.event.MomentRemovedEvent;
import com.lorvenia.dotgethersport.support.base.BaseFragment;
import com.lorvenia.dotgethersport.support.bean.MomentsBean;
import com.lorvenia.dotgethersport.support.bean.MomentsListBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SquareFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private View allIndicator;

    private View followIndicator;

    /**
     * false means the recommended feed and true the followed feed; only selectTab sets it.
     */
    private boolean followSelected;

    /**
     * Relative path of the next page from the last applied response; empty means there is no
     * further page or the list has just been reset.
     */
    private String nextUrl;

    /**
     * The page value of the last applied response, used to drop a page that arrives again.
     */
    private String pageId;

    private MomentsAdapter adapter;

    public static SquareFragment newInstance() {
        return new SquareFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_square, container, false);
    }

    @Override
    protected void initViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_square);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_square);
        LinearLayout all = (LinearLayout) view.findViewById(R.id.ll_square_all);
        allIndicator = view.findViewById(R.id.v_square_all);
        LinearLayout follow = (LinearLayout) view.findViewById(R.id.ll_square_follow);
        followIndicator = view.findViewById(R.id.v_square_follow);

        all.setOnClickListener(this);
        follow.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoments(true);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initData() {
        // Selecting the first tab sets followSelected so the first load hits the recommended
        // endpoint. The adapter must exist before loadMoments runs, because that method clears it.
        selectTab(1);

        adapter = new MomentsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new MomentsAdapter.OnMomentActionListener() {
            @Override
            public void onItemClick(MomentsBean momentsBean, int index) {
                Navigator.openMomentDetail(getActivity(), momentsBean.id);
            }

            @Override
            public void onLikeClick(MomentsBean momentsBean) {
                likeMoment(momentsBean);
            }
        });

        // The callback can fire several times at the bottom while one request is still running;
        // the extra answers are filtered by the check in loadMoments.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load the next page once the list can no longer scroll down.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoments(false);
                }
            }
        });

        loadMoments(true);
    }

    @Override
    protected void onClickView(View view) {
        // Tapping either tab, even the one already selected, reloads from the first page.
        switch (view.getId()) {
            case R.id.ll_square_all:
                selectTab(1);
                loadMoments(true);
                break;
            case R.id.ll_square_follow:
                selectTab(2);
                loadMoments(true);
                break;
        }
    }

    private void loadMoments(boolean createList) {
        // Disabled while a request runs and re-enabled once its response has been applied or it
        // has failed.
        recyclerView.setEnabled(false);

        String url = "";
        if (createList) {
            // The list is emptied before the request is sent, so a failed reload leaves it empty.
            adapter.clearMoments();
            nextUrl = "";
            pageId = "";

            if (followSelected) {
                url = "https://game-api.sports.example/api/v1/moment/moments/followed";
            } else {
                url = "https://game-api.sports.example/api/v1/moment/moments/recommended";
            }
        } else {
            // With no next link there is nothing more to fetch, so the list is enabled again and
            // no request is made.
            if (TextUtils.isEmpty(nextUrl)) {
                recyclerView.setEnabled(true);
                return;
            } else {
                // The next link is a path appended to the API host.
                url = "https://game-api.sports.example" + nextUrl;
            }
        }
        // The tab and next link this request was sent from; a tab switch, a reload or a later
        // page makes its answer stale.
        final boolean requestedFollow = followSelected;
        final String requestedNext = nextUrl;

        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String errorInfo) {
                Logger.log(errorInfo);
                recyclerView.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(int statusCode, final String responseBody) {
                Logger.log(responseBody);

                // Parsing and adapter changes are posted so that they run on the main thread.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        MomentsListBean momentsListBean = MomentsListBean.getBean(responseBody);
                        // Skip a page that has already been added, or a stale answer.
                        if (requestedFollow == followSelected && requestedNext.equals(nextUrl)
                                && !momentsListBean.page.equals(pageId)) {
                            nextUrl = momentsListBean.next;
                            pageId = momentsListBean.page;
                            adapter.addMoments(momentsListBean.results);
                        }
                        recyclerView.setEnabled(true);
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * 1 selects the recommended tab and 2 the followed tab; any other value hides both indicators
     * and leaves followSelected unchanged.
     */
    private void selectTab(int index) {
        allIndicator.setVisibility(View.GONE);
        followIndicator.setVisibility(View.GONE);

        switch (index) {
            case 1:
                allIndicator.setVisibility(View.VISIBLE);
                followSelected = false;
                break;
            case 2:
                followIndicator.setVisibility(View.VISIBLE);
                followSelected = true;
                break;
        }
    }

    /**
     * The POST has an empty body. Only a 200 response updates the bean: it sets is_like, adds one
     * to like_count on the same object the adapter holds and refreshes all rows. Other status
     * codes and errors are only logged.
     */
    private void likeMoment(final MomentsBean bean) {
        String url = "https://game-api.sports.example/api/v1/moment/moments/" + bean.id + "/like";
        HttpClient.post(url, "", new HttpClient.HttpCallback() {
            @Override
            public void onError(int statusCode, String errorInfo) {
                Logger.log(errorInfo);
            }

            @Override
            public void onResponse(int statusCode, String responseBody) {
                Logger.log(responseBody);

                if (statusCode == 200) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            bean.is_like = true;
                            bean.like_count++;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Subscribe
    public void onSquareListChangeEvent(MomentRemovedEvent event) {
        // A removal reloads the current tab from the first page rather than removing one row.
        loadMoments(true);
    }

    @Subscribe
    public void onSquareItemChangeEvent(final LikeChangedEvent event) {
        // The update is moved to the UI thread because EventBus delivers on the posting thread by
        // default. Only the first moment with a matching id is updated.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.moments.size(); i++) {
                    if (adapter.moments.get(i).id.equals(event.momentId)) {
                        adapter.moments.get(i).is_like = true;
                        adapter.moments.get(i).like_count++;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
