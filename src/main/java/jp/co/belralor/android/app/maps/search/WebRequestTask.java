/*
 * Fetches one or more URLs in order on a background thread and passes their bodies, as strings, to
 * a listener on the UI thread. An optional progress dialog is shown before the work and dismissed
 * afterward, on completion or cancellation. getFromWeb does one GET with a fresh client and yields
 * null on any transport error, non-200 status or unreadable body, so a null slot in the result
 * array marks a failed URL.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebRequestTask extends AsyncTask<String, Void, String[]> {

    /**
     * Milliseconds, used for both the connect and the read timeout, so 20000 allows up to 20
     * seconds for each.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    private int timeoutTime = DEFAULT_TIMEOUT;

    private ProgressDialog progressDialog;
    private OnGetListener listener;
    /**
     * Written by cancel and read by the background loop, so volatile makes the change visible
     * there.
     */
    private volatile boolean canceling;

    public void setTimeoutTime(int time){
        timeoutTime = time;
    }

    public WebRequestTask(ProgressDialog dialog, OnGetListener listener) {
        canceling = false;
        progressDialog = dialog;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if( progressDialog != null ){
            progressDialog.show();
        }
    }

    @Override
    protected String[] doInBackground(String... urls) {
        String[] results = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            results[i] = getFromWeb(urls[i], timeoutTime);
            // Checked only after a fetch finishes, so a running request is not interrupted and
            // later slots stay null: three URLs cancelled during the first give one result and two
            // nulls, and onPostExecute reports a cancel instead of the results.
            if (canceling) break;
        }

        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {
        if( progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // The flag decides here; onCancelled below runs only when the task is cancelled through
        // AsyncTask itself.
        if (canceling && listener != null)
            listener.onCancel();
        else if (listener != null)
            listener.onGet(results);
    }

    @Override
    protected void onCancelled(){
        if( progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (listener != null)
            listener.onCancel();
    }

    /**
     * Only sets the flag; the current request runs to its end.
     */
    public void cancel() {
        canceling = true;
    }

    public interface OnGetListener {
        void onGet(String[] json);
        void onCancel();
    }

    private static String LOG_TAG = "WebRequestTask";
    public static String getFromWeb(String urlString, int timeoutTime) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutTime);
        HttpConnectionParams.setSoTimeout(params, timeoutTime);

        HttpGet request;
        // Only spaces are escaped here; any other character must already be valid in a URI for
        // HttpGet to accept the string.
        urlString = urlString.replaceAll(" ", "%20");

        request = new HttpGet(urlString);

        // Every way out below shuts the client's connections down.
        try {
            HttpResponse response;
            try {
                response = httpClient.execute(request);
            } catch (ClientProtocolException e) {
                Log.w(LOG_TAG, "ClientProtocolException", e);
                return null;
            } catch (IOException e) {
                Log.w(LOG_TAG, "IOException", e);
                return null;
            }

            // Any status other than 200 yields null, so an error page body is never read.
            if (response == null || response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String result = null;
            HttpEntity entity = response.getEntity();
            try {
                result = EntityUtils.toString(entity, "UTF-8");
            } catch (ParseException e) {
                Log.w(LOG_TAG, "ParseException", e);
                return null;
            } catch (IOException e) {
                Log.w(LOG_TAG, "IOException2", e);
                return null;
            } finally {
                try {
                    // Draining the entity releases the connection; if that throws, null is
                    // returned even when the body was already read.
                    entity.consumeContent();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "IOException3", e);
                    return null;
                }
            }
            return result;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
