/*
 * Stand-in for the two Google APIs that the app's WalletAndPremiumCheckingHelper calls to learn when
 * a Play subscription ends (google.accounts.base.url and google.api.base.url in conf.properties):
 *   POST /o/oauth2/token   form grant_type=refresh_token, client_id, client_secret, refresh_token
 *                          (the google.oauth2.* values of conf.properties, else 400 invalid_grant)
 *       -> {"access_token": "<new token>", "token_type": "Bearer", "expires_in": 3599}
 *   GET /androidpublisher/v3/applications/{package}/purchases/subscriptions/{product}/tokens/{token}
 *       ?access_token=<a token issued above, else 401>
 *       -> the subscription of that purchase token, e.g. {"expiryTimeMillis": "1600000000000"}
 * Subscriptions come from stubs/data/subscriptions.json: {"<product id>": {"<purchase token>":
 * {<subscription>}}}. It holds only an ended one, so no answer here keeps a subscription running.
 * An unknown product or purchase token gets 404, as Google answers for a token it never issued.
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class GoogleApi {

    static final String TOKEN_PATH = "/o/oauth2/token";
    static final String PUBLISHER_PATH = "/androidpublisher/v3/applications/";

    private final Properties conf;
    private final JSONObject subscriptions;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    GoogleApi(final Properties conf, final String file) throws IOException {
        this.conf = conf;
        try {
            subscriptions = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (final JSONException e) {
            throw new IOException("stubserver: bad subscriptions file " + file, e);
        }
    }

    boolean handles(final String path) {
        return path.equals(TOKEN_PATH) || path.startsWith(PUBLISHER_PATH);
    }

    Response handle(final Request r) throws JSONException {
        if (r.path.equals(TOKEN_PATH)) {
            return "POST".equals(r.method) ? token(r) : Response.text(405, "method not allowed");
        }
        return "GET".equals(r.method) ? subscription(r) : Response.text(405, "method not allowed");
    }

    private Response token(final Request r) throws JSONException {
        final Map<String, String> form = form(new String(r.body, StandardCharsets.UTF_8));
        if (!"refresh_token".equals(form.get("grant_type"))
                || !conf.getProperty("google.oauth2.client_id", "").equals(form.get("client_id"))
                || !conf.getProperty("google.oauth2.client_secret", "").equals(form.get("client_secret"))
                || !conf.getProperty("google.oauth2.refresh_token", "").equals(form.get("refresh_token"))) {
            return Response.json(400, new JSONObject().put("error", "invalid_grant"));
        }
        final String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        return Response.json(200, new JSONObject().put("access_token", accessToken)
                .put("token_type", "Bearer").put("expires_in", 3599));
    }

    private Response subscription(final Request r) throws JSONException {
        if (r.param("access_token") == null || !accessTokens.contains(r.param("access_token"))) {
            return Response.json(401, new JSONObject().put("error", "unauthorized"));
        }
        // {package}/purchases/subscriptions/{product}/tokens/{token}
        final String[] s = r.path.substring(PUBLISHER_PATH.length()).split("/");
        if (s.length != 6 || !"purchases".equals(s[1]) || !"subscriptions".equals(s[2]) || !"tokens".equals(s[4])) {
            return Response.json(404, new JSONObject().put("error", "not found"));
        }
        final JSONObject product = subscriptions.optJSONObject(s[3]);
        final JSONObject subscription = product == null ? null : product.optJSONObject(s[5]);
        if (subscription == null) {
            return Response.json(404, new JSONObject().put("error", "purchase token not found"));
        }
        return Response.json(200, subscription);
    }

    private static Map<String, String> form(final String body) {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
