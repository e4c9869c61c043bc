/*
 * Callback that receives the parsed objects, one per requested URL, null where that URL failed.
 */
package jp.co.belralor.android.app.maps.task;

import org.json.JSONObject;

public interface JsonGetDoneListener{
    /**
     * taskの実行結果であるJSONObjectを受け取るコールバック。
     */
    public void onFinishGetJson(JSONObject[] jo);
}
