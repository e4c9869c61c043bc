/*
 * Stand-in for MyAPI, the account server that the app's MyApiWrapper calls (myapi.base.url and
 * the myapi.* paths of conf.properties). Every request must carry the secret header named by
 * myapi.secretHeader with the value myapi.secretKey, else 403. Users live in memory only:
 *   POST {gw.regist}  header ORDER_ID      registers a Play ("GW") purchase; body = the user's
 *                                          32-character key (BELRALOR_ID); same order, same key
 *   PUT  {gw.cancel}  header BELRALOR_ID   ends that user's payment
 *   POST {session}    header BELRALOR_ID   body = a new session id (the MSESSIONID cookie value)
 *   GET  {user}       cookie MSESSIONID (or header BELRALOR_ID)
 *                                          {"paymentSystemName": "GW" for a paying user, else ""}
 *   GET  {user.email} header BELRALOR_ID   "ACM.@", i.e. no mail address registered (addresses are
 *                                          registered on web pages, which this server does not serve)
 * An unknown user or session is simply not paying; unknown keys on the other calls get 404.
 * Members who pay on the web site (e.g. by a carrier) are none here: only test code puts any into
 * siteMembers (before the server starts), so a run answers only unpaid users.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class MyApi {

    /** The answer MyApiWrapper.isMailResist reads as "no mail address registered". */
    static final String NO_MAIL = "ACM.@";

    private static final String PAYMENT_GW = "GW";

    private static final class User {
        final String id;
        volatile String paymentSystemName;

        User(final String id, final String paymentSystemName) {
            this.id = id;
            this.paymentSystemName = paymentSystemName;
        }
    }

    private final String userPath;
    private final String emailPath;
    private final String sessionPath;
    private final String registPath;
    private final String cancelPath;
    private final String secretHeader;
    private final String secretKey;

    /** Web-site members who pay: 32-character key to payment system name, e.g. "SPMODE". Test code alone adds any. */
    static final Map<String, String> siteMembers = new ConcurrentHashMap<>();

    private final Map<String, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, User> usersByOrder = new ConcurrentHashMap<>();
    private final Map<String, User> usersBySession = new ConcurrentHashMap<>();

    MyApi(final Properties conf) {
        final String basePath = pathOf(required(conf, "myapi.base.url"));
        userPath = basePath + required(conf, "myapi.user.path");
        emailPath = basePath + required(conf, "myapi.user.email.path");
        sessionPath = basePath + required(conf, "myapi.session.path");
        registPath = basePath + required(conf, "myapi.gw.regist.path");
        cancelPath = basePath + required(conf, "myapi.gw.cancel.path");
        secretHeader = required(conf, "myapi.secretHeader");
        secretKey = required(conf, "myapi.secretKey");

        siteMembers.forEach((id, payment) -> usersById.put(id, new User(id, payment)));
    }

    /** conf.properties from the class path, the file the app's ConfigHelper reads. */
    static Properties loadConf() throws IOException {
        final Properties conf = new Properties();
        try (InputStream in = MyApi.class.getClassLoader().getResourceAsStream("conf.properties")) {
            if (in == null) {
                throw new IOException("stubserver: conf.properties is not on the class path");
            }
            conf.load(in);
        }
        return conf;
    }

    /** Path of a base URL without a trailing slash: "http://localhost:18080/myapi" gives "/myapi". */
    private static String pathOf(final String url) {
        try {
            final String path = new URI(url).getPath();
            if (path == null) {
                return "";
            }
            return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        } catch (final URISyntaxException e) {
            throw new IllegalStateException("stubserver: bad myapi.base.url " + url, e);
        }
    }

    private static String required(final Properties conf, final String key) {
        final String value = conf.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("stubserver: conf.properties has no " + key);
        }
        return value.trim();
    }

    boolean handles(final String path) {
        return path.equals(userPath) || path.equals(emailPath) || path.equals(sessionPath)
                || path.equals(registPath) || path.equals(cancelPath);
    }

    Response handle(final Request r) throws JSONException {
        if (!secretKey.equals(r.header(secretHeader))) {
            return Response.json(403, new JSONObject().put("error", "forbidden"));
        }
        final String path = r.path;
        if (path.equals(userPath)) {
            return expect(r, "GET") ? user(r) : notAllowed();
        }
        if (path.equals(emailPath)) {
            return expect(r, "GET") ? mailAddress(r) : notAllowed();
        }
        if (path.equals(sessionPath)) {
            return expect(r, "POST") ? session(r) : notAllowed();
        }
        if (path.equals(registPath)) {
            return expect(r, "POST") ? regist(r) : notAllowed();
        }
        return expect(r, "PUT") ? cancel(r) : notAllowed();
    }

    private Response user(final Request r) throws JSONException {
        User user = null;
        final String session = r.cookie("MSESSIONID");
        if (session != null) {
            user = usersBySession.get(session);
        }
        if (user == null && r.header("BELRALOR_ID") != null) {
            user = usersById.get(r.header("BELRALOR_ID"));
        }
        final String payment = user == null ? "" : user.paymentSystemName;
        return Response.json(200, new JSONObject().put("paymentSystemName", payment));
    }

    private Response mailAddress(final Request r) {
        final String id = r.header("BELRALOR_ID");
        if (id == null) {
            return Response.text(400, "BELRALOR_ID is required");
        }
        if (!usersById.containsKey(id)) {
            return Response.text(404, "");
        }
        return Response.text(200, NO_MAIL);
    }

    private Response session(final Request r) {
        final String id = r.header("BELRALOR_ID");
        if (id == null) {
            return Response.text(400, "BELRALOR_ID is required");
        }
        final User user = usersById.get(id);
        if (user == null) {
            return Response.text(404, "");
        }
        final String session = newKey();
        usersBySession.put(session, user);
        return Response.text(200, session);
    }

    private Response regist(final Request r) {
        final String orderId = r.header("ORDER_ID");
        if (orderId == null || orderId.isEmpty()) {
            return Response.text(400, "ORDER_ID is required");
        }
        final User user = usersByOrder.computeIfAbsent(orderId, order -> {
            final User created = new User(newKey(), PAYMENT_GW);
            usersById.put(created.id, created);
            return created;
        });
        return Response.text(200, user.id);
    }

    private Response cancel(final Request r) {
        final String id = r.header("BELRALOR_ID");
        if (id == null) {
            return Response.text(400, "BELRALOR_ID is required");
        }
        final User user = usersById.get(id);
        if (user == null) {
            return Response.text(404, "");
        }
        user.paymentSystemName = "";
        return Response.text(200, "OK");
    }

    /** 32 hexadecimal characters. */
    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean expect(final Request r, final String method) {
        return method.equals(r.method);
    }

    private static Response notAllowed() {
        return Response.text(405, "method not allowed");
    }
}
