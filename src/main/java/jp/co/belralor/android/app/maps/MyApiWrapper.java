/*
 * Wraps calls to the MyAPI HTTP service as static methods. Each method builds a fresh
 * DefaultHttpClient, sends one request to AppConfig.MYAPI_BASE_URL plus an endpoint path, and
 * reads the whole body through read. Every request carries a JSON Accept header and a configured
 * secret header. The payment-gateway calls pass the order or BELRALOR_ID value as a request
 * header, while the user-info calls send AccountUtil.sessionId as an MSESSIONID cookie. Failures
 * never reach callers as exceptions: each method turns them into null, false or a fallback value.
 */
package jp.co.belralor.android.app.maps;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.belralor.android.app.maps.util.AppConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class MyApiWrapper {

    /**
     * Header names under which the payment-gateway calls send their identifiers; the value travels
     * in the header, not in the URL or the body.
     */
    private static final String BELRALOR_ID = "BELRALOR_ID";
    private static final String ORDER_ID = "ORDER_ID";

    /**
     * このAPIは、入稿された決済ユーザ情報の参照キーを作成して且つ登録するAPIです。<br/>
     * ユーザ情報の参照キーを返します。<br/>
     * 決済SSOと連携する際に使用してください。<br/>
     * @param orderId 注文ID
     * @return ユーザ情報の参照キー。失敗したときはnull。
     */
    public static String registGwUserInfo(String orderId) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(AppConfig.MYAPI_BASE_URL
                    + AppConfig.MYAPI_GW_REGIST_URL);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);
            httpPost.addHeader(ORDER_ID, orderId);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String key = read(httpResponse.getEntity().getContent());
            // Only a body of exactly 32 characters counts as a key. Any other length, such as an
            // error message or an empty body, gives null, as does any exception from the request
            // or the read.
            if(key.length() == 32) {
                return key;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 定額決済をキャンセルする
     */
    public static boolean cancelGwPayment(String belralorId) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPut httpPut = new HttpPut(AppConfig.MYAPI_BASE_URL
                    + AppConfig.MYAPI_GW_CANCEL_URL);
            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);
            httpPut.addHeader(BELRALOR_ID, belralorId);
            // The response is neither read nor checked, so true means only that execute returned
            // without throwing; any exception during setup or the request yields false.
            httpClient.execute(httpPut);
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Reports whether the user behind belralorId has a mail address registered; a null id returns
     * false without sending a request.
     */
    public static boolean isMailResist(String belralorId) {

        if(belralorId == null) {
            return false;
        }

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(AppConfig.MYAPI_BASE_URL
                    + AppConfig.MYAPI_USER_EMAIL_URL);

            httpGet.addHeader("Accept", "application/json");
            httpGet.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);
            httpGet.addHeader(BELRALOR_ID, belralorId);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            String mailAddr = read(httpResponse.getEntity().getContent());
            // The body is the address as plain text. One starting with this fixed prefix is
            // treated as unregistered, and anything else, even an empty body, counts as
            // registered; since errors also give false, false cannot tell an unregistered user
            // from a failed request.
            if (mailAddr.startsWith("ACM.@")) {
                // メール未登録
                return false; // 未登録
            } else {
                return true; // 登録済み
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String getPaymentSystemNameBySessionId() {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(
                    AppConfig.MYAPI_BASE_URL + AppConfig.MYAPI_USER_URL);

            httpGet.addHeader("Accept", "application/json");
            httpGet.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);

            // セッション情報を設定
            BasicClientCookie msessionidCookie = new BasicClientCookie("MSESSIONID",
                    AccountUtil.sessionId);
            CookieStore cookieStore = new BasicCookieStore();
            // The domain is the MyAPI host from conf.properties (a leading dot would also match
            // hosts under it); it named a fixed domain, so the cookie never reached another host.
            // Path "/" sends it with every request path.
            msessionidCookie.setDomain(AppConfig.MYAPI_COOKIE_DOMAIN);
            msessionidCookie.setPath("/");
            // The cookie goes into the client's own store, which the client consults on execute,
            // so MSESSIONID is sent with the request; the BasicCookieStore created above is
            // replaced by this store.
            cookieStore = httpClient.getCookieStore();
            cookieStore.addCookie(msessionidCookie);
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE,cookieStore);

            HttpResponse httpResponse = httpClient.execute(httpGet);
            String json = read(httpResponse.getEntity().getContent());
            // The body must be a JSON object with a string paymentSystemName. A missing field or a
            // non-JSON body throws, is logged at debug level, and the method returns null.
            JSONObject jsonObject = new JSONObject(json);
            String paymentSystemName = jsonObject.getString("paymentSystemName");

            return paymentSystemName;

        } catch (Exception ex) {
            Log.d("MyApiWrapper", "getPaymentSystemNameBySessionId error", ex);
        }

        return null;
    }


    /**
     * Turns the payment system code into a display label. Null, meaning the lookup failed, gives a
     * failure message, four known codes map to fixed labels, and any other code is appended after
     * the label prefix, so a code of "XYZ" yields "決済方法：XYZ".
     */
    public static String getPaymentMethodBySessionId() {

        // 決済方法
        String paymentSystemName = getPaymentSystemNameBySessionId();

        if (paymentSystemName == null) {
            return "決済方法の取得に失敗しました";
        } else if ("SPMODE".equals(paymentSystemName)) {
            return "決済方法：docomoコンテンツ決済";
        } else if ("AUEZP".equals(paymentSystemName)) {
            return "決済方法：au PAY (auかんたん決済)";
        } else if ("SBPS".equals(paymentSystemName)) {
            return "決済方法：クレジットカード決済";
        } else if ("SOFTBANK".equals(paymentSystemName)) {
            return "決済方法：ソフトバンクキャリア決済";
        } else {
            return "決済方法：" + paymentSystemName;
        }
    }



    public static boolean isPremium() {

        DefaultHttpClient httpClient = null;
        boolean isPremium = false;

        try { httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(
                    AppConfig.MYAPI_BASE_URL + AppConfig.MYAPI_USER_URL);

            httpGet.addHeader("Accept", "application/json");
            httpGet.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);

            // セッション情報を設定
            BasicClientCookie msessionidCookie = new BasicClientCookie("MSESSIONID",
                    AccountUtil.sessionId);


            CookieStore cookieStore = new BasicCookieStore();
            msessionidCookie.setDomain(AppConfig.MYAPI_COOKIE_DOMAIN);
            msessionidCookie.setPath("/");
            cookieStore = httpClient.getCookieStore();
            cookieStore.addCookie(msessionidCookie);
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE,cookieStore);


            HttpResponse httpResponse = httpClient.execute(httpGet);
            String json = read(httpResponse.getEntity().getContent());
            JSONObject jsonObject = new JSONObject(json);

            MyUtils.userStatusDebug("paymentSystemName:"+jsonObject.getString("paymentSystemName"));
            // Premium means the user-info response names a non-empty payment system. An empty
            // string keeps false, and a missing field makes getString throw, which the catch also
            // turns into false.
            if(jsonObject.getString("paymentSystemName") != null && jsonObject.getString("paymentSystemName").length()>0){
                isPremium = true;
            }


        } catch (Exception ex) {
            // 失敗時は無料会員扱い
        } finally {
            // Shutting down the connection manager releases this client's connections after every
            // call, on success or failure.
            httpClient.getConnectionManager().shutdown();
        }

        return isPremium;
    }

    /**
     * このAPIは、belralor_idをもって決済SSOユーザ用のセッションを取得できるAPIです。
     * @param belralorId 入稿された決済ユーザ情報の参照キー
     */
    public static String getGwUserSession(String belralorId) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(AppConfig.MYAPI_BASE_URL
                    + AppConfig.MYAPI_LOGIN_SESSION_URL);
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader(AppConfig.MYAPI_SECRET_HEADER, AppConfig.MYAPI_SECRET_KEY);
            httpPost.addHeader(BELRALOR_ID, belralorId);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            String responseString = read(httpResponse.getEntity().getContent());

            // The raw body is returned as it is, unparsed and whatever the status code; only an
            // exception gives null.
            return responseString;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads the stream to its end and joins the lines with no separators, so a body "a\nb" becomes
     * "ab"; bytes are decoded with the platform default charset. The reader and the stream are
     * both closed even if reading throws.
     */
    public static String read(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder builder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            for (;;) {
                String line = bufferedReader.readLine();
                if (line == null)
                    break;
                builder.append(line);
            }
            return builder.toString();
        } finally {
            bufferedReader.close();
            inputStream.close();
        }
    }
}
