/*
 * Builds the suggestion list for a search box: SuggestListMakeTask fires three searches (stations,
 * addresses, spots) for one query, merges their answers in that fixed order and hands the list to
 * a listener, while SuggestListAdapter renders it. Merged lists are kept in a static cache keyed
 * by the encoded query, so a repeated query is answered at once without requests. Two stub
 * entries, matched by identity, let the same adapter show a progress row or a not-found message
 * instead of results.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.DummySpot;
import jp.co.belralor.android.app.maps.util.AppConfig;

public class SuggestListAdapter extends ArrayAdapter<BaseSpot> {
    /**
     * Compared by reference in getView, so only these exact instances produce the special rows;
     * another DummySpot with the same name renders as a normal spot.
     */
    static final BaseSpot NOW_LOADING_STUB = new DummySpot("NOW_LOADING_STUB");
    static final BaseSpot NOT_FOUND_STUB = new DummySpot("NOT_FOUND_STUB");
    private LayoutInflater inflater;
    /**
     * Shared by all task instances; keys are the URL-encoded query, values the merged lists.
     */
    private static Map<String, List<BaseSpot>> cache = new HashMap<>();
    private List<BaseSpot> items;
    private String notFoundMessage = "";

    public SuggestListAdapter(Context context, List<BaseSpot> items) {
        super(context, R.layout.suggest_list_item, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suggest_list_item, null);
        }
        // Stub rows are returned as fresh views rather than convertView, so the recycled row
        // layout is only filled for real spots.
        BaseSpot spot = items.get(position);

        if (spot == NOW_LOADING_STUB) {
            return inflater.inflate(R.layout.normal_progress_bar, null);
        }

        if (spot == NOT_FOUND_STUB) {
            TextView textView = new TextView(getContext());
            textView.setText(notFoundMessage);
            return textView;
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.suggest_list_text);
        TextView detailTextView = (TextView) convertView.findViewById(R.id.suggest_list_detail);

        // The current-place entry is matched by identity and gets a fixed title instead of its
        // name.
        if (spot == RouteRequestObject.CURRENT_PLACE) {
            titleTextView.setText("現在地");
        } else {
            titleTextView.setText(spot.getName());
        }

        String subtitleText = spot.makeSubtitleText();
        // Visibility is set in both branches because a recycled row may carry the previous row's
        // state; an empty subtitle hides the detail line.
        if (subtitleText.length() > 0) {
            detailTextView.setText(subtitleText);
            detailTextView.setVisibility(View.VISIBLE);
        } else {
            detailTextView.setVisibility(View.GONE);
        }

        return convertView;
    }


    private static SuggestListAdapter loadingListAdapter = null;
    public static SuggestListAdapter getLoadingStubAdapter(Context context) {
        // The cached loading adapter is reused only while the Context is the very same object; any
        // other Context builds a new one.
        if (loadingListAdapter == null || loadingListAdapter.getContext() != context) {
            List<BaseSpot> list = new ArrayList<>();
            list.add(NOW_LOADING_STUB);
            loadingListAdapter = new SuggestListAdapter(context, list);
        }
        return loadingListAdapter;
    }

    public static SuggestListAdapter getNotFoundStubAdapter(Context context, String notFoundMessage) {
        List<BaseSpot> list = new ArrayList<>();
        list.add(NOT_FOUND_STUB);
        SuggestListAdapter sla = new SuggestListAdapter(context, list);
        sla.notFoundMessage = notFoundMessage;
        return sla;
    }

    public static class SuggestListMakeTask {
        private static final String STATION = "station";
        private static final String ADDRESS = "address";
        private static final String MAP_MINI = "map_smp";
        private OnListCreatedListener listener;
        private String query;
        /**
         * Row limits per search are 3 stations, 3 addresses and 14 spots, so a merged list holds
         * at most 20 entries.
         */
        private int stationRequestRowsCount = 3;
        private int addressRequestRowsCount = 3;
        private int spotRequestRowsCount = 14;
        private JsonSpotsTask[] tasks = new JsonSpotsTask[3];
        private HashMap<String, List<BaseSpot>> resultMap = new HashMap<>();
        /**
         * Set by cancel and reset by execute; it only stops the listener call, so the requests
         * still run and can still fill the cache.
         */
        private boolean canceling = false;
        private boolean anyError = false;

        SuggestListMakeTask(String query, OnListCreatedListener listener) {
            this.listener = listener;
            try {
                // Full-width spaces become ASCII spaces before encoding, and URLEncoder then turns
                // spaces into plus signs, so a, a full-width space and b are sent as a+b.
                this.query = URLEncoder.encode(query.replaceAll("　", " "), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 is always supported by Java, so this branch does not run in practice.
                this.query = "";
            }
        }

        public interface OnListCreatedListener {
            void onListCreated(List<BaseSpot> result);
        }

        /**
         * Every answer, including an error or a cancel, fills its key, so the merge always
         * happens. If any answer is an error, the merge is not cached.
         * Example: 3 stations, 0 addresses and 14 spots give 17 cached entries.
         */
        private synchronized void addResultMap(List<BaseSpot> list, String key) {
            // A null list marks an error or a cancel; it is replaced by an empty list so the merge
            // can still add it.
            boolean isError = list == null;
            if (isError) {
                anyError = true;
                list = new ArrayList<>();
            }
            resultMap.put(key, list);
            if (resultMap.containsKey(STATION) && resultMap.containsKey(ADDRESS) && resultMap.containsKey(MAP_MINI)) {
                List<BaseSpot> merged = new ArrayList<>();
                merged.addAll(resultMap.get(STATION));
                merged.addAll(resultMap.get(ADDRESS));
                merged.addAll(resultMap.get(MAP_MINI));
                if (anyError == false) cache.put(query, merged);

                if (canceling == false) listener.onListCreated(merged);
            }
        }


        private JsonSpotsTask.Callback callback = new JsonSpotsTask.Callback() {
            @Override
            public void onNotFound(String key) {
                if (AppConfig.IS_DEBUG) Log.d("SuggestListMake", "onNotFound:" + query + key);
                // A not-found answer counts as an empty success and does not block caching: no
                // station, no address and 5 spots cache a list of 5.
                addResultMap(new ArrayList<BaseSpot>(), key);
            }

            @Override
            public void onError(String key) {
                if (AppConfig.IS_DEBUG) Log.d("SuggestListMake", "onError:" + query + key);
                addResultMap(null, key);
            }

            @Override
            public void onCancel(String key) {
                if (AppConfig.IS_DEBUG) Log.d("SuggestListMake", "onCancel:" + query + key);
                // A cancelled search is treated like an error, so the merged list is not cached.
                addResultMap(null, key);
            }

            @Override
            public void onCallback(int count, List<BaseSpot> spots, String key) {
                if (AppConfig.IS_DEBUG) Log.d("SuggestListMake", "onCallback:" + query + key);
                addResultMap(spots, key);
            }
        };

        public void cancel() {
            canceling = true;
            Log.d("SuggestListMakeTask", "cancel");
        }

        public void execute() {
            // A cache hit calls the listener at once on the calling thread and leaves canceling
            // untouched.
            if (cache.containsKey(query)) {
                listener.onListCreated(cache.get(query));
                return;
            }

            canceling = false;


            // The key given to each task comes back in its callback and selects the slot in
            // resultMap.
            tasks[0] = new JsonSpotsTask(callback, STATION);
            tasks[1] = new JsonSpotsTask(callback, ADDRESS);
            tasks[2] = new JsonSpotsTask(callback, MAP_MINI);

            // The three requests run independently and may answer in any order; the merge order is
            // fixed by addResultMap, not by arrival.
            tasks[0].execute(AppConfig.SEARCHAPI_BASE_URL + "/search/station2/select/?key=YOUR_SEARCH_API_KEY&wt=json&island=org&rows=" + stationRequestRowsCount + "&q=poi_name:" + query + "%20OR%20poi_yomi:" + query, null);
            tasks[1].execute(AppConfig.SEARCHAPI_BASE_URL + "/search/address/select/?key=YOUR_SEARCH_API_KEY&wt=json&island=org&rows=" + addressRequestRowsCount + "&q=" + query + "%20OR%20address_yomi:" + query, null);
            tasks[2].execute(AppConfig.SEARCHAPI_BASE_URL + "/search/map_smp/select/?key=YOUR_SEARCH_API_KEY&wt=json&island=org&rows=" + spotRequestRowsCount + "&q=poi_name:" + query + "%20OR%20poi_yomi:" + query, null);
        }
    }
}
