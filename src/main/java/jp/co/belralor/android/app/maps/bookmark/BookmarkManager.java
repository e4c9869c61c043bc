/*
 * Stores map spots as bookmarks in a Realm database file named bookmark.realm and rebuilds them as
 * spot objects for display. Every public method opens its own Realm through getRealm and closes it
 * before returning, so no Realm instance is shared between calls. addSpot first replaces any entry
 * with the same id text, then enforces the MAX limit by counting what loadBookmarks returns.
 * loadBookmarks returns the newest entries first and converts the coordinates of entries dated
 * before a stored timestamp with AdjustOldLocationUtil. That timestamp is read once, in the static
 * initializer, from the default shared preferences.
 */
package jp.co.belralor.android.app.maps.bookmark;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.util.AdjustOldLocationUtil;

import org.json.JSONObject;

/**
 * ブックマーク管理用クラス.
 * RealmでDB管理をしている
 */
public class BookmarkManager {
    /**
     * Upper bound on bookmarks: addSpot refuses to add when loadBookmarks already returns this
     * many spots. Entries whose JSON fails to parse are not counted.
     */
    public static final int MAX = 20;

    private static final String KEY_DATE_BOOKMARK_ISLAND_UPDATED = "KEY_DATE_BOOKMARK_ISLAND_UPDATED";

    /**
     * Cut-off time in milliseconds: bookmarks dated earlier get their coordinates converted in
     * loadBookmarks. It holds -1 only until the static block runs.
     */
    private static long islandsUpdatedDate = -1;

    static {
        // Runs once when the class loads. On the first run no value is stored, so -1 comes back
        // and the current time is saved and reused on every later launch. Every entry dated before
        // that first run is therefore treated as old.
        final SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        islandsUpdatedDate = defaultSP.getLong(KEY_DATE_BOOKMARK_ISLAND_UPDATED, -1);
        if (islandsUpdatedDate < 0 ){
            islandsUpdatedDate = new Date().getTime();

            defaultSP.edit().putLong(KEY_DATE_BOOKMARK_ISLAND_UPDATED, islandsUpdatedDate).apply();
            Log.w("AAA" , "update-islands-date");
        }
    }

    /**
     * ブックマークにデータ追加
     * @param spotInfo 追加するスポットデータ
     * @return 追加に成功したらtrue
     */
    public static boolean addSpot(final BaseSpot spotInfo) {
        if (spotInfo == null) {
            return false;
        }
        // TohoCpSpot instances are never bookmarked; false is returned, as for a null spot.
        if(spotInfo instanceof TohoCpSpot){
            return false;
        }

        final BookmarkItem newItem = new BookmarkItem();
        final BookmarkItem bookmarkItem = newItem.createItem(spotInfo);
        final Realm realm = getRealm();

        // もしすでに登録済みなら一度削除
        realm.beginTransaction();
        // Deleting first keeps one entry per id text and frees its slot. Re-adding a spot that is
        // already stored therefore succeeds even when the list holds MAX items.
        realm.where(BookmarkItem.class).equalTo("idText", bookmarkItem.getIdText()).findAll().clear();
        realm.commitTransaction();

        // Counted through loadBookmarks, which opens a second Realm while this one stays open.
        final List<BaseSpot> listSpots = loadBookmarks();
        if (listSpots.size() >= MAX) {
            // The Realm has to be closed on this early return as well.
            realm.close();
            return false;
        }

        realm.beginTransaction();
        realm.copyToRealm(bookmarkItem);
        realm.commitTransaction();
        realm.close();
        return true;
    }

    /**
     * ブックマークに指定したデータが存在するかどうかをチェックする
     * @param spotInfo チェック元となるスポット情報
     * @return 存在したらtrue
     */
    public static boolean hasSpot(BaseSpot spotInfo) {
        if (spotInfo == null) {
            return false;
        }

        final Realm realm = getRealm();
        // Matches idText against the spot's code; a read needs no transaction.
        final RealmResults<BookmarkItem> results = realm.where(BookmarkItem.class).equalTo("idText", spotInfo.getCode()).findAll();
        // 1件以上あるなら存在する
        final boolean exists = !results.isEmpty();
        realm.close();
        return exists;
    }

    /**
     * ブックマークから削除
     * @param spotInfo 削除元となるスポット情報
     */
    public static void remove(BaseSpot spotInfo) {
        // spotInfo must not be null here, unlike in addSpot and hasSpot. Removing a spot that is
        // not stored changes nothing.
        final Realm realm = getRealm();
        realm.beginTransaction();
        realm.where(BookmarkItem.class).equalTo("idText", spotInfo.getCode()).findAll().clear();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * ブックマークのデータ一覧を取得する（登録順は新しい順）
     * @return ブックマークのデータ一覧
     */
    public static List<BaseSpot> loadBookmarks() {
        final Realm realm = getRealm();
        // Newest date first, as documented above.
        final RealmResults<BookmarkItem> bookmarks = realm.where(BookmarkItem.class).findAllSorted("date", Sort.DESCENDING);
        final List<BaseSpot> spots = new ArrayList<>();
        BaseSpot baseSpot;
        LatLng latLng ;

        for (BookmarkItem bookmarkItem : bookmarks){
            // Entries with spot JSON are rebuilt through SpotUtil. An empty JSON string means only
            // coordinates and a name were stored.
            if (bookmarkItem.getSpotJson().length() > 0) {
                // JSONデータからスポット情報を逆生成する
                try {
                    baseSpot = SpotUtil.getSimpleSpotFromJsonResult(new JSONObject(bookmarkItem.getSpotJson()));
                    if (bookmarkItem.getDate() < islandsUpdatedDate) {
                        baseSpot.setGeoPoint(AdjustOldLocationUtil.fromOldLatLng(baseSpot.getGeoPoint()));
                    }
                    spots.add(baseSpot);
                } catch (final Exception e) {
                    // Any entry whose JSON cannot be parsed or rebuilt is skipped, so the result
                    // can be shorter than the stored count.
                    continue;
                }
            } else {
                // 座標と名前だけの情報は簡易生成する
                latLng = new LatLng(bookmarkItem.getLatitude(), bookmarkItem.getLongitude());
                if(bookmarkItem.getDate() < islandsUpdatedDate) {
                    latLng = AdjustOldLocationUtil.fromOldLatLng(latLng);
                }
                // Coordinate-only bookmarks come back as a PressedSpot built from the stored name.
                baseSpot = new PressedSpot(latLng, bookmarkItem.getName(), true);
                spots.add(baseSpot);
            }
        }
        realm.close();
        return spots;
    }

    /**
     * Builds the configuration for bookmark.realm on each call. If opening fails for any reason,
     * the file is deleted and opened again, which discards every stored bookmark. An exception
     * from the second attempt reaches the caller.
     */
    private static Realm getRealm() {
        final RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(App.getInstance().getApplicationContext())
                .name("bookmark.realm")
                .build();
        try {
            return Realm.getInstance(realmConfiguration);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // 何かしらのエラーが発生した場合は一度realmのファイルを削除して取得しなおす
        Realm.deleteRealm(realmConfiguration);
        return Realm.getInstance(realmConfiguration);
    }

}
