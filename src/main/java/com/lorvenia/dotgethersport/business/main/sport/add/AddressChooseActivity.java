/*
 * Looks up place names with Android's Geocoder and lists the matches. The search button trims the
 * input and calls search, which asks for up to 20 addresses: through the listener callback on API
 * 33 and higher, or on a new background thread with the blocking call on older versions. Either
 * path ends in showResults, which moves to the UI thread, turns each Address into a PoiItem and
 * swaps it into the adapter. Tapping a row calls choose, which posts OfflineAddressChooseEvent on
 * the default EventBus and finishes. geocoder and adapter are created in initData, so search and
 * showResults need it to have run.
 */
package com.lorvenia.dotgethersport.business.main.sport.add;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.base.BaseActivity;
import com.lorvenia.dotgethersport.support.event.OfflineAddressChooseEvent;
import com.lorvenia.dotgethersport.util.Logger;
import com.lorvenia.dotgethersport.view.ImageTextView;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds places by name with Android's Geocoder. A tap on a result posts OfflineAddressChooseEvent
 * with the place as a PoiItem and closes the screen.
 */
public class AddressChooseActivity extends BaseActivity {

    private EditText searchEdit;
    private RecyclerView resultList;
    private AddressAdapter adapter;
    /**
     * Created with only a context, so it uses the device's default locale.
     */
    private Geocoder geocoder;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_address_choose;
    }

    @Override
    protected void initViews() {
        ImageTextView back = (ImageTextView) findViewById(R.id.itv_address_choose_back);
        searchEdit = (EditText) findViewById(R.id.edt_address_choose_search);
        TextView search = (TextView) findViewById(R.id.tv_address_choose_search);
        resultList = (RecyclerView) findViewById(R.id.rv_address_choose);
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        back.setOnClickListener(this);
        search.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        geocoder = new Geocoder(this);
        adapter = new AddressAdapter();
        resultList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the back and search views are registered to this listener in initViews.
        switch (v.getId()) {
            case R.id.itv_address_choose_back:
                finish();
                break;
            case R.id.tv_address_choose_search:
                // Trimming makes input of only spaces count as empty, so it gets the prompt toast.
                search(searchEdit.getText().toString().trim());
                break;
        }
    }

    private void search(String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入地点名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // On API 33 and higher the callback form is used. Below that, the blocking
        // getFromLocationName is run on a new thread so it stays off the main thread. Both ask for
        // at most 20 results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(name, 20, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    // The callback's thread is not the UI thread in general, so showResults
                    // switches threads itself.
                    showResults(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    Logger.log(errorMessage);
                    // An error is passed on as null, which shows as an empty list and the "not
                    // found" toast.
                    showResults(null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If getFromLocationName throws IOException, addresses stays null and leads to
                    // the same empty result as the callback's onError.
                    List<Address> addresses = null;
                    try {
                        // name is captured by the anonymous Runnable, so it must stay effectively
                        // final.
                        addresses = geocoder.getFromLocationName(name, 20);
                    } catch (IOException e) {
                        Logger.log(e.getMessage());
                    }
                    showResults(addresses);
                }
            }).start();
        }
    }

    /**
     * Called from the Geocoder callback or the worker thread. runOnUiThread runs the block at once
     * if already on the UI thread, otherwise it posts it there.
     */
    private void showResults(final List<Address> addresses) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loop index becomes the PoiItem's id, so ids are "0", "1" and so on for each
                // search.
                ArrayList<PoiItem> items = new ArrayList<>();
                if (addresses != null) {
                    for (int i = 0; i < addresses.size(); i++) {
                        items.add(toPoiItem(addresses.get(i), i));
                    }
                }
                adapter.setItems(items);
                // Both "no matches" and lookup failures end up here.
                if (items.isEmpty()) {
                    Toast.makeText(AddressChooseActivity.this, "没有找到该地点", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The title is the place's feature name (the first address line when it has none); the snippet
     * is its full address.
     */
    private PoiItem toPoiItem(Address address, int index) {
        // The address lines are joined with no separator, so lines "A" and "B" give "AB".
        // getMaxAddressLineIndex is -1 when there are no lines, which leaves the snippet empty.
        StringBuilder snippet = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            snippet.append(address.getAddressLine(i));
        }
        String title = address.getFeatureName();
        // If both the feature name and the lines are empty, the title is the empty string.
        if (TextUtils.isEmpty(title)) {
            title = snippet.toString();
        }
        // Address.getLatitude and getLongitude throw IllegalStateException when that coordinate
        // was never set.
        LatLonPoint point = new LatLonPoint(address.getLatitude(), address.getLongitude());
        return new PoiItem(String.valueOf(index), point, title, snippet.toString());
    }

    private void choose(PoiItem item) {
        // Only subscribers registered on the default EventBus receive the place, and the screen
        // closes right after posting.
        EventBus.getDefault().post(new OfflineAddressChooseEvent(item));
        finish();
    }

    /**
     * A non-static inner class, so row taps can call the activity's choose method.
     */
    private class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder> {

        private ArrayList<PoiItem> items = new ArrayList<>();

        /**
         * Swaps in the new list rather than appending, so each search replaces the previous
         * results.
         */
        public void setItems(ArrayList<PoiItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_choose, parent, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AddressViewHolder holder, int position) {
            final PoiItem item = items.get(position);
            holder.titleView.setText(item.getTitle());
            holder.snippetView.setText(item.getSnippet());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Static because it needs nothing from the activity; it only caches the row's three views.
     */
    private static class AddressViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView titleView;
        public TextView snippetView;

        public AddressViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_item_address_choose);
            titleView = (TextView) view.findViewById(R.id.tv_item_address_choose_title);
            snippetView = (TextView) view.findViewById(R.id.tv_item_address_choose_snippet);
        }
    }
}
