/*
 * Runs three keyword searches (stations, addresses and spots) through KeywordSearchTask and merges
 * their answers into one Result for a Listener. Each sub-task reports through the shared callback
 * with its category tag. The synchronized addResult stores that category's count and list, and
 * delivers the Result once all three lists are non-null. Error-free Results go into a static cache
 * keyed by keyword and search area, so a repeated search is answered at once from memory. A local
 * search runs only the station and spot queries and fills the address slot itself with an empty
 * list.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.search.JsonSpotsTask;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class KeywordSearchCrossTask {

    /**
     * Row limits per category, sent with each query. Change them through setRequestRows before
     * calling executeGlobal or executeLocal, because they are read only when the queries start.
     */
    private int requestStationCount = 5;
    private int requestAddressCount = 5;
    private int requestSpotsCount = 20;

    public void setRequestRows(int stationCount, int addressCount, int spotsCount) {
        requestStationCount = stationCount;
        requestAddressCount = addressCount;
        requestSpotsCount = spotsCount;
    }

    public interface Listener {
         void onGetResult(Result result);
    }

    /**
     * Category tags handed to each KeywordSearchTask and echoed back in the callback; addResult
     * uses them to pick which Result slot a reply fills. Spot replies carry the MAP_MINI tag and
     * land in landmarks.
     */
    private static final String STATION = "station";
    private static final String ADDRESS = "address";
    private static final String MAP_MINI = "map_smp";

    /**
     * Merged answer of the three queries. Each list stays null until its category has replied,
     * which is how addResult knows the set is complete. The numFound values are the counts each
     * query reports, so they can be larger than the lists, which the row limits cap.
     */
    public static class Result {

        private String   requestKeyword;

        private int      stationNumFound;
        private int      addressNumFound;
        private int      landmarkNumFound;

        private List<BaseSpot>  stations  = null;
        private List<BaseSpot>  addresses = null;
        private List<BaseSpot>  landmarks = null;

        /**
         * Set when any category reports an error or a cancel; such a Result is still delivered but
         * never cached.
         */
        private boolean hasError          = false;

        public String getRequestKeyword() {
            return requestKeyword;
        }

        public int getStationNumFound() {
            return stationNumFound;
        }

        public int getAddressNumFound() {
            return addressNumFound;
        }

        public int getLandmarkNumFound() {
            return landmarkNumFound;
        }

        public List<BaseSpot> getStations() {
            return stations;
        }

        public List<BaseSpot> getAddresses() {
            return addresses;
        }

        public List<BaseSpot> getLandmarks() {
            return landmarks;
        }

        public boolean hasError() {
            return hasError;
        }
    }

    /**
     * Shared by all instances. As a WeakHashMap it drops an entry once its key string is no longer
     * strongly held elsewhere; keywordForCache keeps the latest key alive while this object lives.
     */
    private static Map<String, Result> cache = new WeakHashMap<>();

    private KeywordSearchTask[] tasks;
    private Result              result;
    private Listener            listener;
    private boolean             canceling;

    private String keyword;
    private String keywordForCache;



    /**
     * Not-found, error and cancel each report an empty list, so every outcome fills its slot and
     * the completion check in addResult can still pass.
     */
    private final JsonSpotsTask.Callback callback = new JsonSpotsTask.Callback() {

        @Override
        public void onNotFound(String category) {
            addResult(0, new ArrayList<BaseSpot>(), category, false);
        }

        @Override
        public void onError(String category) {
            addResult(0, new ArrayList<BaseSpot>(), category, true);
        }

        @Override
        public void onCancel(String category) {
            addResult(0, new ArrayList<BaseSpot>(), category, true);
        }

        @Override
        public void onCallback(int numFound, List<BaseSpot> spots, String category) {
            addResult(numFound, spots, category, false);
        }
    };

    public KeywordSearchCrossTask(String keyword, Listener listener) {

        tasks           = new KeywordSearchTask[3];
        result          = new Result();
        canceling       = false;

        this.keyword    = keyword;
        result.requestKeyword = keyword;

        this.listener   = listener;
    }


    /**
     * Synchronized because the replies arrive separately and all write to the same Result.
     * Example: stations reply with 3 hits, then addresses with none, then spots with 12; only the
     * third call sees all three lists non-null and delivers.
     */
    synchronized private void addResult(int numFound, List<BaseSpot> spots, String category, boolean error) {

        if (error) {
            result.hasError = true;
        }

        if (STATION.equals(category)) {
            result.stationNumFound = numFound;
            result.stations = spots;
        } else if (ADDRESS.equals(category)) {
            result.addressNumFound = numFound;
            result.addresses = spots;
        } else if (MAP_MINI.equals(category)) {
            result.landmarkNumFound = numFound;
            result.landmarks = spots;
        }

        if (result.landmarks != null && result.stations != null && result.addresses != null) {
            if (!result.hasError) cache.put(keywordForCache, result);
            // Canceling only suppresses delivery here; an error-free Result has already been
            // cached above.
            if (!canceling) listener.onGetResult(result);
        }
    }

    /**
     * Only sets the flag; queries already started keep running and complete into the Result.
     */
    public void cancel() {
        canceling = true;
    }

    /**
     * Example key: keyword "cafe" gives "cafe/global". A cache hit calls the listener straight
     * away, within this call, and starts no query.
     */
    public void executeGlobal() {

        keywordForCache = keyword + "/global";
        Result cached = cache.get(keywordForCache);
        if (cached != null) {
            listener.onGetResult(cached);
            return;
        }

        canceling = false;
        // The cache lookup above uses the keyword from before this step, which turns full-width
        // spaces into ASCII spaces for the query.
        keyword = keyword.replaceAll("　", " ");

        tasks[0] = new KeywordSearchTask(callback, STATION);
        tasks[1] = new KeywordSearchTask(callback, ADDRESS);
        tasks[2] = new KeywordSearchTask(callback, MAP_MINI);


        tasks[0].executeGlobal(keyword, KeywordSearchTask.Category.STATION, 0, requestStationCount);
        tasks[1].executeGlobal(keyword, KeywordSearchTask.Category.ADDRESS, 0, requestAddressCount);
        tasks[2].executeGlobal(keyword, KeywordSearchTask.Category.SPOT, 0, requestSpotsCount);
    }

    /**
     * The cache key joins the keyword with the toString forms of center and rect, so any other map
     * position or area misses the cache.
     */
    public void executeLocal(LatLng center, SearchUtils.SearchRect rect) {
        keywordForCache = keyword + "/center:" + center.toString() + "/rect:" + rect.toString();
        Result cached = cache.get(keywordForCache);
        if (cached != null) {
            listener.onGetResult(cached);
            return;
        }

        canceling = false;
        keyword = keyword.replaceAll("　", " ");

        // Addresses are not queried in a local search, so an empty list goes into that slot now;
        // without it addResult would never see all three lists filled and would never deliver.
        result.addressNumFound = 0;
        result.addresses = new ArrayList<>();

        tasks[0] = new KeywordSearchTask(callback, STATION);
        tasks[2] = new KeywordSearchTask(callback, MAP_MINI);

        tasks[0].executeLocal(keyword, KeywordSearchTask.Category.STATION, 0, requestStationCount, center, rect);
        tasks[2].executeLocal(keyword, KeywordSearchTask.Category.SPOT, 0, requestSpotsCount, center, rect);
    }

}
