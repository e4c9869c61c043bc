/*
 * Downloads JSON text from one or more URLs on a background thread and delivers parsed objects to
 * a JsonGetDoneListener. doInBackground fetches each URL in order through getJsonFromUrl.
 * onPostExecute strips a JSONP-style wrapper and parses each body, and the listener gets an array
 * aligned index by index with the input URLs. The label and timeout setters return the task for
 * chaining and must be called before execute to take effect.
 */
package jp.co.belralor.android.app.maps.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import jp.co.belralor.android.app.maps.util.AppConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLからのJSONデータ取得をバックグラウンドで行うタスク。<br>
 * 返り値はJsonGetDoneListenerインタフェースのコールバックで受け取る。
 *
 */
public class JsonRequestTask extends AsyncTask<String, Void, String[]>{

    JsonGetDoneListener listener;

    /**
     * Replaced by a fresh client on every getJsonFromUrl call and shut down before that call
     * returns.
     */
    HttpClient httpClient;

    String taskLabel = "";
    /**
     * Milliseconds, used for both the connection timeout and the socket read timeout.
     */
    int timeoutTime = 20000;

    public JsonRequestTask(final JsonGetDoneListener listener) {
        this.listener =listener;
    }

    public JsonRequestTask setTaskLabel(final String label){
        this.taskLabel = label;
        return this;
    }

    public JsonRequestTask setTimeoutTime(final int time){
        this.timeoutTime = time;
        return this;
    }

    public String getTaskLabel(){
        return this.taskLabel;
    }

    @Override
    protected String[] doInBackground(final String... url) {
        // A failed URL leaves null at its index instead of shrinking the array.
        final String[] strJson = new String[url.length];
        for(int i=0; i<url.length; i++){
            strJson[i] = getJsonFromUrl(url[i]);
        }
        return strJson;
    }

    @Override
    protected void onPostExecute(final String[] strJsons) {
        final JSONObject[] objectJsons = new JSONObject[strJsons.length];
        for(int i=0; i<strJsons.length; i++){
            // Null entries stay null in the output, so callers can tell by position which request
            // failed.
            if(strJsons[i] == null){ continue; }
            String json = strJsons[i];

            // Removes a leading parenthesis and a trailing ");" so a body such as ({"a":1});
            // parses as {"a":1}.
            if (json.startsWith("(")) {
                json = json.substring(1);
            }
            if (json.endsWith(");")) {
                json = json.substring(0, json.length() - 2);
            }


            try {
                final JSONObject jo = new JSONObject(json);
                objectJsons[i] = jo;
            } catch (final JSONException e) {
                Log.w("JSONERR", e.toString() + getTaskLabel(), e);
                objectJsons[i] = null;
            }
        }


        // タスク終了
        listener.onFinishGetJson(objectJsons);
    }

    public String getJsonFromUrl(final String targetUrl){

        String url = targetUrl;

        String result = null;

        if(AppConfig.IS_DEBUG){
            Log.d("JsonRequestTask", "start " + getTaskLabel() + "//" + url);
        }

        httpClient = new DefaultHttpClient();

        {
            final HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutTime);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutTime);
        }

        // Only spaces are escaped; other characters in the URL go to HttpGet unchanged.
        url = url.replaceAll(" ", "%20") ;

        final HttpGet get = new HttpGet(url);

        // Every way out below shuts the client's connections down.
        try {
            final HttpResponse res;
            try {
                res = httpClient.execute(get);
            } catch (final ClientProtocolException e) {
                Log.w("JsonRequestTask", "koko:ClientProtocolException " + getTaskLabel());
                return null;
            } catch (final IOException e) {
                Log.w("JsonRequestTask0", "koko:IOException " + getTaskLabel());
                return null;
            } catch (final java.lang.OutOfMemoryError e) {
                // result is still null here, so an out-of-memory failure during the request also
                // comes back as null.
                return result;
            }

            // 接続ステータス取得
            // 接続OKの場合
            if (res != null && res.getStatusLine().getStatusCode() == 200) {

                // コンテントの取得
                final HttpEntity entity = res.getEntity();
                try {
                    result = EntityUtils.toString(entity);
                    if(AppConfig.IS_DEBUG){
                        Log.d("JsonRequestTask", "Ok " + getTaskLabel());
                    }
                } catch (final ParseException e) {
                    Log.w("JsonRequestTask", "koko:ParseException " + getTaskLabel());
                    return null;
                }catch (final IOException e){
                    Log.w("JsonRequestTask", "koko:IOException2 " + getTaskLabel());
                    return null;
                }finally{
                    try {
                        // Releases the entity stream; if this throws, the return inside this
                        // finally replaces any body already read with null.
                        entity.consumeContent();
                    } catch (final IOException e) {
                        Log.w("mainactivity", "koko:IOException3 " + getTaskLabel());
                        return null;
                    }
                }
            }
            // Null unless the status was 200 and the body was both read and released without
            // error.
            return result;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
