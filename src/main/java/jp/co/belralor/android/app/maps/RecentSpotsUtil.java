/*
 * Keeps a history of recently viewed spots in a SQLite table keyed by poi_code, holding each
 * spot's raw JSON and the time it was saved. add writes or refreshes a row and then calls
 * deleteOld to trim the table to the newest MAX rows. get reads rows newest first and rebuilds
 * spots from their JSON. getSQLiteDatabase returns an open database, which the caller uses with
 * deleteByPoiCode and then passes to closeSQLiteDatabase; every other method opens and closes its
 * own database.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SolrSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;

import org.json.JSONObject;

/**
 * 最近表示したノードのユーティリティ.
 * 　・最近表示したノードを保存する(DB操作)
 * 　・最近表示したノードを取得する.<br/>
 */
public class RecentSpotsUtil {

    private static final String TAG = "RecentSpotsUtil";

    /**
     * Number of newest rows that deleteOld keeps.
     */
    public static final int MAX = 20;

    private static final String DB_NAME = "recent_spot.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "recent_spot";

    private static final String C_JSON = "json";
    private static final String C_POI_CODE = "poi_code";
    private static final String C_DATE = "date";

    /**
     * Creates the table on first open. Any version change drops the table, losing the history, and
     * creates it again.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql =
                    "create table if not exists " + DB_TABLE + "(" +
                            C_POI_CODE + " text primary key, " +
                            C_JSON + " text, " +
                            C_DATE + " integer" +
                            ")";
            db.execSQL(sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + DB_TABLE);
            onCreate(db);
        }
    }

    /**
     * 最近表示した履歴を返す.
     *
     * @param activity
     */
    public static List<BaseSpot> get(Activity activity) {
        DBHelper helper = new DBHelper(activity);
        // Opened writable even for reading; this also creates the database file and table if they
        // do not exist yet.
        SQLiteDatabase db = helper.getWritableDatabase();
        List<BaseSpot> simpleSpots = new ArrayList<BaseSpot>();

        Cursor c = db.query(
                DB_TABLE,
                new String[]{C_JSON},
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                C_DATE + " desc" //sortOrder
        );

        int count = 0;
        // Rows whose JSON cannot be parsed are logged and skipped, so the list can be shorter than
        // the number of rows read.
        while (c.moveToNext()) {
            String json = c.getString(0);
            try {
                // 保存した Raw Json からスポットを生成する
                simpleSpots.add(SpotUtil.getSimpleSpotFromJsonResult(new JSONObject(json)));
            } catch (Exception e) {
                // ここでJSONインポート失敗した場合でも無視をする.
                Log.w(TAG + "read", json, e);
            }
            if (count++ >= MAX) {
                break;
            }
        }
        c.close();
        db.close();
        return simpleSpots;
    }

    /**
     * 「ノード」の情報を記録する.
     * 保存対象は、「poi_code」, 「json」, 「date」<br/>
     *
     * @param spot
     */
    public static void add(Context context, BaseSpot spot) {
        // Any other spot type returns without writing anything.
        if (!(spot instanceof SolrSpot) && !(spot instanceof SeasonSpot)) {
            // ソルスポット,シーズンスポットのみ対応
            return;
        }
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A millisecond timestamp is the sort key, so adding a spot again moves it to the top of
        // the history.
        Long currentTime = new Date().getTime();
        ContentValues values = new ContentValues();
        values.put(C_POI_CODE, spot.getCode());
        values.put(C_JSON, spot.getRawJson());
        values.put(C_DATE, currentTime);
        String where = C_POI_CODE + "=?";

        // For a new code, the update matches no row and the insert creates one. For an existing
        // code, the update refreshes the JSON and date, and the insert hits the poi_code primary
        // key and adds no duplicate.
        try {
            // CodeをキーにDB保存されているか確認.
            // 既に保存されている場合は更新.
            db.update(DB_TABLE, values, where, new String[]{spot.getCode()});
            // 初回の場合は新規作成.
            db.insert(DB_TABLE, "", values);
        } catch (Exception e) {
            Log.w(TAG + ".add", e.getMessage(), e);
        }
        db.close();
        // Runs after this connection is closed and opens its own connection to trim the table.
        deleteOld(context);
    }

    /**
     * {@link #MAX} を超える最近表示ノードスポットを削除する。
     */
    public static void deleteOld(Context context) {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query(
                DB_TABLE,
                new String[]{C_POI_CODE, C_DATE},
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                C_DATE + " desc" //sortOrder
        );

        // Rows come newest first, and count reaches MAX at the 21st row. With 23 rows, the 21st to
        // 23rd are deleted and the newest 20 stay.
        int count = 0;
        while (c.moveToNext()) {
            if (count++ >= MAX) {
                String poiCode = c.getString(0);
                try {
                    db.delete(DB_TABLE, "poi_code=?", new String[]{poiCode});
                } catch (Exception e) {
                    Log.w(TAG + ".delete", e.getMessage(), e);
                }
            }
        }
        c.close();
        db.close();
    }

    /**
     * 最近表示ノードの履歴を削除する。
     *
     * @param activity
     */
    public static void deleteAll(Activity activity) {
        DBHelper helper = new DBHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause removes every row; the table itself remains.
        db.delete(DB_TABLE, null, null);
        db.close();
    }

    /**
     *  SQLiteDatabase(書き込み) を取得する.
     *
     * @return SQLiteDatabase
     */
    public static SQLiteDatabase getSQLiteDatabase(Activity activity) {
        // The caller owns the returned database and must close it, for example with
        // closeSQLiteDatabase.
        DBHelper helper = new DBHelper(activity);
        return helper.getWritableDatabase();
    }

    /**
     * ノードのポイントコードを指定して削除する.
     *
     * @param code ポイントコード
     */
    public static void deleteByPoiCode(SQLiteDatabase db, String code){
        // An unknown code deletes nothing, and the database stays open for further calls.
        String where = C_POI_CODE + "=?";
        db.delete(DB_TABLE, where, new String[] { code });
    }

    /**
     * SQLiteDatabase を閉じる.
     * @param db
     */
    public static void closeSQLiteDatabase(SQLiteDatabase db){
        db.close();
    }
}
