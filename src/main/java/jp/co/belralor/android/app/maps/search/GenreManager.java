/*
 * Downloads the genre lists for category levels 1 and 2 from the search API in one background
 * task. It stores them as GenreInfo and SmallGenreInfo rows in a local Realm file, then posts
 * GenreInfoListLoadedEvent on the default EventBus. Each store replaces the whole table for its
 * type. Every query method opens its own Realm, and the list-returning ones copy the rows out
 * before closing. When the Realm file cannot be opened, it is deleted and recreated empty, so
 * callers may need to reload.
 */
package jp.co.belralor.android.app.maps.search;

import android.net.Uri;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.task.JsonGetDoneListener;
import jp.co.belralor.android.app.maps.task.JsonRequestTask;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreManager {

    /**
     * Created eagerly when the class loads and shared by every caller.
     */
    private static GenreManager instance = new GenreManager();
    public static GenreManager getInstance() { return instance; }

    //ジャンルリスト読み込み&キャッシュ
    public void loadAllGenreName(){
        JsonRequestTask jsonRequestTask = new JsonRequestTask(new JsonGetDoneListener() {
            @Override
            public void onFinishGetJson(JSONObject[] jsons) {
                // The indexes follow the order of the execute arguments: index 0 holds the level 1
                // list and index 1 the level 2 list. The event is posted even when either list
                // failed to parse or arrived null.
                callbackBigGenreList(jsons[0]);
                callbackSmallGenreList(jsons[1]);
                EventBus.getDefault().post(new GenreInfoListLoadedEvent());
            }
        });
        jsonRequestTask.execute(createGenreListUrl(1), createGenreListUrl(2));
    }

    /**
     * The builder percent-encodes the query value, so level 2 gives q=level%3A2 with key and
     * wt=json on the plain http scheme.
     */
    private String createGenreListUrl(int level){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority(AppConfig.SEARCHAPI_URL_HOST)
                .path("search/category/select/")
                .appendQueryParameter("q", "level:" + level)
                .appendQueryParameter("key", "YOUR_SEARCH_API_KEY")
                .appendQueryParameter("wt", "json");
        return builder.build().toString();
    }


    private void callbackBigGenreList(JSONObject json) {
        // A null response leaves the stored level 1 rows unchanged rather than clearing them.
        if (json == null) return;
        try {
            JSONArray itemArray = json.getJSONObject("response").
                    getJSONArray("docs"); //全ジャンルリストを取得

            final List<GenreInfo> resultList = new ArrayList<>();
            for (int i = 0; i < itemArray.length(); i++) {
                // A malformed entry is skipped and the rest are kept. A missing response or docs
                // object is caught by the outer handler, and then nothing is written.
                try {
                    JSONObject genre = (JSONObject) itemArray.get(i);
                    GenreInfo info = new GenreInfo();
                    info.setCode(MyUtils.getStringFromJson(genre,"category_code"));
                    info.setName(MyUtils.getStringFromJson(genre,"category_name"));
                    resultList.add(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only reached after the whole array has been read, so a partial parse still replaces
            // the full table with the entries that did parse.
            this.registerInfosToRealm(resultList, GenreInfo.class);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void callbackSmallGenreList(JSONObject json) {
        if (json == null) return;
        try {
            JSONArray itemArray = json.getJSONObject("response").
                    getJSONArray("docs"); //全ジャンルリストを取得

            final List<SmallGenreInfo> resultList = new ArrayList<>();
            for (int i = 0; i < itemArray.length(); i++) {
                try {
                    JSONObject genre = (JSONObject) itemArray.get(i);
                    //ORG版以外ではM04101を除外する
                    if (FlavorConfig.flavor == Flavor.ORG || !"M04101".equals(MyUtils.getStringFromJson(genre,"category_code"))) {
                        //M31004はジャンル一覧にださない
                        if (!"M31004".equals(MyUtils.getStringFromJson(genre,"category_code"))) {
                            SmallGenreInfo info = new SmallGenreInfo();
                            info.setCode(MyUtils.getStringFromJson(genre,"category_code"));
                            info.setName(MyUtils.getStringFromJson(genre,"category_name"));
                            // The parent code ties each small genre to a level 1 code and is the
                            // key getSmallGenreList filters on.
                            info.setParentCode(MyUtils.getStringFromJson(genre,"parent"));
                            resultList.add(info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.registerInfosToRealm(resultList, SmallGenreInfo.class);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clearing and copying run in one transaction, so the table matches exactly the given list; an
     * empty list leaves the table empty.
     */
    private void registerInfosToRealm(List<? extends RealmObject> infos, Class<? extends RealmObject> entityClass){
        Realm realm = this.getRealm();
        realm.beginTransaction();
        realm.clear(entityClass);
        realm.copyToRealm(infos);
        realm.commitTransaction();
        realm.close();
    }

    //ジャンル名検索(LIKE検索)
    public List<RealmObject> searchGenreName(String name){
        List<RealmObject> result = new ArrayList<>();
        Realm realm = this.getRealm();
        RealmResults<GenreInfo> bigGenreResults = realm.where(GenreInfo.class).contains("name", name).findAll();
        RealmResults<SmallGenreInfo> smallGenreResults = realm.where(SmallGenreInfo.class).contains("name", name).findAll();
        result.addAll(bigGenreResults);
        result.addAll(smallGenreResults);
        return result;
    }

    /**
     * The code test is a substring match, so a code that is a prefix of others matches them all
     * and the first stored match is returned. The result is a detached copy, and the method
     * returns null when nothing matches or the class is neither entity type.
     */
    public IGenreInfo getGenreInfoFromCode(String code, Class<? extends IGenreInfo> entityClass){
        Realm realm = this.getRealm();
        try {
            if(entityClass == GenreInfo.class){
                RealmResults<GenreInfo> bigGenreResults = realm.where(GenreInfo.class).contains("code", code).findAll();
                if(bigGenreResults.size() > 0){
                    return realm.copyFromRealm(bigGenreResults).get(0);
                }
            }else if(entityClass == SmallGenreInfo.class){
                RealmResults<SmallGenreInfo> smallGenreResults = realm.where(SmallGenreInfo.class).contains("code", code).findAll();
                if(smallGenreResults.size() > 0){
                    return realm.copyFromRealm(smallGenreResults).get(0);
                }
            }
            return null;
        } finally {
            realm.close();
        }
    }

    /**
     * The rows are copied out so the list stays readable after the Realm is closed in finally.
     */
    public List<GenreInfo> getBitGenreList(){
        Realm realm = this.getRealm();
        try {
            RealmResults<GenreInfo> results = realm.where(GenreInfo.class).findAll();
            return realm.copyFromRealm(results);
        } finally {
            realm.close();
        }
    }

    /**
     * Unlike the name search, this uses an exact match on the parent code.
     */
    public List<SmallGenreInfo> getSmallGenreList(String parentCode){
        Realm realm = this.getRealm();
        try {
            RealmResults<SmallGenreInfo> results = realm.where(SmallGenreInfo.class).equalTo("parentCode", parentCode).findAll();
            return realm.copyFromRealm(results);
        } finally {
            realm.close();
        }
    }

    /**
     * A fresh configuration is built on each call for the file category_name.realm. If the retried
     * open after deleteRealm also fails, that exception reaches the caller.
     */
    private Realm getRealm(){
        RealmConfiguration config = new RealmConfiguration.Builder(App.getInstance().getApplicationContext())
                .name("category_name.realm")
                .build();
        Realm realm = null;
        try {
            realm = Realm.getInstance(config);
        } catch (Exception e) {
            e.printStackTrace();
            Realm.deleteRealm(config);
            realm = Realm.getInstance(config);
        }
        return realm;
    }


    /**
     * Carries no data; subscribers are expected to read the refreshed lists through the query
     * methods.
     */
    public static class GenreInfoListLoadedEvent{
    }
}
