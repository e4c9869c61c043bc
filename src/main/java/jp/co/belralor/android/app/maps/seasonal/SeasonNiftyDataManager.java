/*
 * Holds one process-wide cache of SeasonSpecialItem loaded from the NCMB "Season" class and tracks
 * which items count as new. getEventList fills the cache once with released items dated up to now,
 * newest first, and then serves it. checkNewEventExist runs on top of it: it reconciles each
 * item's new flag with SharedPreferences, then asks getNewEventFlag. While isOffMode is true, as
 * initialized, no query runs and callers get the empty list or false.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nifcloud.mbaas.core.FindCallback;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;
import com.nifcloud.mbaas.core.NCMBQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SeasonNiftyDataManager {

    private static SeasonNiftyDataManager instance = new SeasonNiftyDataManager();
    /**
     * Shared by all callers; listeners receive this same list object, not a copy.
     */
    private ArrayList<SeasonSpecialItem> eventList = new ArrayList<>();

    private boolean isOffMode = true;

    public static SeasonNiftyDataManager getInstance() {
        return instance;
    }

    public interface OnGetDataListener {
        void onFinishNiftyData(List<SeasonSpecialItem> eventList);
    }

    public void getEventList(final OnGetDataListener listener) {
        if (isOffMode) {
            listener.onFinishNiftyData(eventList);
        } else {
            // Only an empty cache triggers a query, and loaded items are returned without
            // refetching. A query that yields no released items leaves the cache empty, so the
            // next call queries again.
            if (eventList.size() == 0) {
                NCMBQuery<NCMBObject> query = new NCMBQuery<>("Season");
                Calendar calendar = Calendar.getInstance();
                // Current local time as a 12-digit yyyyMMddHHmm number; the filter below keeps
                // rows whose date is at most this value.
                long now =
                        Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(calendar.getTime()));

                query.whereLessThanOrEqualTo("date", now);
                query.addOrderByDescending("date");

                query.findInBackground(new FindCallback<NCMBObject>() {
                    @Override
                    public void done(List<NCMBObject> list, NCMBException e) {
                        if (e == null) {
                            // Clearing before refilling means a query that completes after another
                            // one has filled the list replaces the items instead of appending
                            // duplicates.
                            if (eventList.size() != 0) {
                                eventList.clear();
                            }
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getBoolean("release")) {
                                    SeasonSpecialItem event = new SeasonSpecialItem();
                                    event.setTitleData(list.get(i).getString("title"));
                                    event.setDateData(list.get(i).getString("date"));
                                    event.setKeyData(list.get(i).getString("key"));
                                    event.setExtraData(list.get(i).getJSONArray("extraData"));
                                    event.setImgEventKey(list.get(i).getString("imgEventKey"));
                                    event.setExtraInfo(list.get(i).getJSONArray("extraInfo"));
                                    event.setNewEventData(list.get(i).getBoolean("new"));
                                    event.setMiniTitleData(list.get(i).getString("miniTitle"));
                                    event.setCautionData(list.get(i).getString("caution"));
                                    eventList.add(event);
                                }
                            }
                        }
                        // The listener is called even when e is non-null, receiving the list
                        // unchanged, possibly empty.
                        listener.onFinishNiftyData(eventList);
                    }
                });
            } else {
                listener.onFinishNiftyData(eventList);
            }
        }
    }

    public interface OnCheckNewDataListener {
        void onCheckNewDataExist(boolean isExist);
    }

    public void checkNewEventExist(final Context context, final OnCheckNewDataListener listener) {
        getEventList(new OnGetDataListener() {
            @Override
            public void onFinishNiftyData(List<SeasonSpecialItem> eventList) {
                if (isOffMode) {
                    listener.onCheckNewDataExist(false);
                } else {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                    for (int i = 0; i < eventList.size(); i++) {
                        // prefに存在するかチェック
                        String key = "SEASON_SPECIAL_READ_DONE_" + eventList.get(i).getKeyData();
                        // An item still marked new whose key already exists takes the stored
                        // value, so once the stored flag is false the item stays read. An unseen
                        // key, or an item already not new, writes the current flag instead.
                        if (pref.contains(key) && eventList.get(i).getNewEventData()) {
                            // 既読フラグは書き込みと同じ接頭辞付きのキーで読む
                            eventList.get(i).setNewEventData(pref.getBoolean(key, false));
                        } else {
                            pref.edit().putBoolean(key, eventList.get(i).getNewEventData()).apply();
                        }
                    }

                    // getNewEventFlag scans the field list, which is the same object just updated
                    // in this loop.
                    listener.onCheckNewDataExist(getNewEventFlag());
                }
            }
        });
    }

    /**
     * Returns true as soon as any item is flagged new; an empty list or off mode gives false.
     */
    public boolean getNewEventFlag() {
        if (isOffMode) {
            return false;
        } else {
            Boolean hasNewEvent = false;
            for (int i = 0; i < eventList.size(); i++) {
                if (eventList.get(i).getNewEventData()) {
                    hasNewEvent = true;
                    break;
                }
            }
            return hasNewEvent;
        }
    }
}
