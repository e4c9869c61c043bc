/*
 * Keeps the search history in its own Realm file, history.realm, as KeywordSearchHistoryItem rows.
 * Adding a keyword or spot first deletes rows with the same keyword or spot code, then stores a
 * fresh row stamped with the current time. A repeated entry therefore moves to the top instead of
 * appearing twice. Each method opens its own Realm through getRealm and closes it before
 * returning.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;

import org.json.JSONObject;

public class KeywordSearchHistoryManager {

    /**
     * Trimming to this count runs only in addSpot and counts keyword and spot rows together;
     * addKeyword never trims.
     */
    private static final int HISTORY_COUNT = 20;

    public static void addKeyword(String keyword) {

        // Null or empty keywords are ignored, which also keeps keyword rows distinct from spot
        // rows in loadHistory.
        if (keyword == null || keyword.length() == 0) {
            return;
        }

        Realm realm = getRealm();

        // 同じキーワードをすべて削除する
        realm.beginTransaction();
        RealmResults<KeywordSearchHistoryItem> items = realm.where(KeywordSearchHistoryItem.class).equalTo("keyword", keyword).findAll();
        items.clear();
        realm.commitTransaction();

        KeywordSearchHistoryItem item = new KeywordSearchHistoryItem();
        item.setKeyword(keyword);
        item.setDate(new Date().getTime());

        realm.beginTransaction();
        realm.copyToRealm(item);
        realm.commitTransaction();
        realm.close();
    }

    public static void addSpot(BaseSpot spot) {

        if (spot == null) {
            return;
        }

        Realm realm = getRealm();

        // 同じスポットをすべて削除する
        realm.beginTransaction();
        RealmResults<KeywordSearchHistoryItem> items = realm.where(KeywordSearchHistoryItem.class).equalTo("poiCode", spot.getCode()).findAll();
        items.clear();
        realm.commitTransaction();

        KeywordSearchHistoryItem item = new KeywordSearchHistoryItem();
        item.setPoiCode(spot.getCode());
        item.setSpotJson(spot.getRawJson());
        item.setDate(new Date().getTime());

        realm.beginTransaction();
        realm.copyToRealm(item);
        // Sorted newest first, so removeLast drops the oldest. Example: 20 stored rows plus the
        // new one make 21, so the single oldest row is removed.
        items = realm.where(KeywordSearchHistoryItem.class).findAllSorted("date", Sort.DESCENDING);
        while (items.size() > HISTORY_COUNT) {
            items.removeLast();
        }
        realm.commitTransaction();
        realm.close();
    }

    public static List<KeywordSearchListItemUtil.ListItem> loadHistory() {
        Realm realm = getRealm();
        RealmResults<KeywordSearchHistoryItem> items = realm.where(KeywordSearchHistoryItem.class).findAllSorted("date", Sort.DESCENDING);

        List<KeywordSearchListItemUtil.ListItem> list = new ArrayList<>();

        // Rows are turned into list items while the Realm is still open, because managed rows
        // can't be read after close; the returned items hold values read from them.
        for (KeywordSearchHistoryItem item : items) {
            if (item.getKeyword().length() > 0) {
                list.add(new KeywordSearchListItemUtil.HistoryKeywordItem(item.getKeyword()));
            } else {
                try {
                    BaseSpot spot = SpotUtil.getSimpleSpotFromJsonResult(new JSONObject(item.getSpotJson()));
                    list.add(new KeywordSearchListItemUtil.HistorySpotItem(spot));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        realm.close();
        return list;
    }

    public static void clearHistory() {
        Realm realm = getRealm();
        realm.beginTransaction();
        realm.where(KeywordSearchHistoryItem.class).findAll().clear();
        realm.commitTransaction();
        realm.close();
    }

    private static Realm getRealm() {

        RealmConfiguration configuration = new RealmConfiguration.Builder(App.getInstance().getApplicationContext()).name("history.realm").build();

        // If opening fails, the file is deleted and opened again empty, which loses all history. A
        // second failure propagates to the caller.
        try {
            return Realm.getInstance(configuration);
        } catch (Exception e) {
            e.printStackTrace();
            Realm.deleteRealm(configuration);
            return Realm.getInstance(configuration);
        }
    }
}
