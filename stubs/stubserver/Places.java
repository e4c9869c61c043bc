/*
 * Stand-in for the data behind the app's backend servers: the places and genres that the
 * replacement server (ReplacementServer) answers from, read from a small JSON file.
 *
 * File format (stubs/data/places.json):
 *   {"genres": [{"code": "M01", "name": "グルメ", "children": [{"code": "M01002", "name": "ラーメン"}, ...]}, ...],
 *    "places": [place, ...]}
 * place keys:
 *   kind       "station" | "address" | "gourmet" | "phone" | "landmark" | "block" (required)
 *   code       POI code; stations start with "ST" (required)
 *   taxonomy   the search documents' taxonomy (default: kind), e.g. "parking" for parking lots,
 *              which are not phone-book entries
 *   name, yomi name and its reading (hiragana)
 *   lat, lon   WGS84 degrees (required)
 *   elevation  metres (optional; used for the elevation API)
 *   pref, city, cityCode   prefecture name, city name, 5-digit city code (its first 2 digits are
 *              the prefecture code)
 *   address    street address (address places use their name)
 *   genres     small genre codes (category2), e.g. ["M01002"]
 *   phone      phone number
 *   lines      railway lines (stations)
 *   grp        block API group (block places), e.g. "hanabi"
 *   fields     extra document fields copied as they are into search/block answers
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Places {

    static final class Place {
        String kind;
        String taxonomy;
        String code;
        String name;
        String yomi;
        double lat;
        double lon;
        /** Tokyo-datum coordinates, worked out from lat/lon. */
        double tkyLat;
        double tkyLon;
        Integer elevation;
        String pref;
        String city;
        String cityCode;
        String address;
        String phone;
        String grp;
        List<String> genres = Collections.emptyList();
        List<String> lines = Collections.emptyList();
        JSONObject fields;

        double latIn(final boolean tky) {
            return tky ? tkyLat : lat;
        }

        double lonIn(final boolean tky) {
            return tky ? tkyLon : lon;
        }

        /** 2-digit prefecture code, from the city code. */
        String prefCode() {
            return cityCode != null && cityCode.length() >= 2 ? cityCode.substring(0, 2) : "";
        }
    }

    static final class Genre {
        final String code;
        final String name;
        /** Big genre code of a small genre; null for a big genre. */
        final String parent;

        Genre(final String code, final String name, final String parent) {
            this.code = code;
            this.name = name;
            this.parent = parent;
        }
    }

    final List<Place> places;
    final List<Genre> bigGenres;
    final List<Genre> smallGenres;
    final Map<String, Genre> genresByCode;

    private Places(final List<Place> places, final List<Genre> bigGenres, final List<Genre> smallGenres) {
        this.places = places;
        this.bigGenres = bigGenres;
        this.smallGenres = smallGenres;
        final Map<String, Genre> byCode = new LinkedHashMap<>();
        for (final Genre g : bigGenres) {
            byCode.put(g.code, g);
        }
        for (final Genre g : smallGenres) {
            byCode.put(g.code, g);
        }
        this.genresByCode = byCode;
    }

    static Places load(final String file) throws IOException {
        final Path path = Paths.get(file);
        if (!Files.isRegularFile(path)) {
            throw new IOException("stubserver: data file not found: " + path.toAbsolutePath()
                    + " (set the system property stubserver.data)");
        }
        try {
            final JSONObject root = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));

            final List<Genre> big = new ArrayList<>();
            final List<Genre> small = new ArrayList<>();
            final JSONArray genres = root.optJSONArray("genres");
            for (int i = 0; genres != null && i < genres.length(); i++) {
                final JSONObject g = genres.getJSONObject(i);
                big.add(new Genre(g.getString("code"), g.getString("name"), null));
                final JSONArray children = g.optJSONArray("children");
                for (int j = 0; children != null && j < children.length(); j++) {
                    final JSONObject c = children.getJSONObject(j);
                    small.add(new Genre(c.getString("code"), c.getString("name"), g.getString("code")));
                }
            }

            final List<Place> places = new ArrayList<>();
            final JSONArray items = root.getJSONArray("places");
            for (int i = 0; i < items.length(); i++) {
                places.add(place(items.getJSONObject(i)));
            }
            return new Places(places, big, small);
        } catch (final JSONException e) {
            throw new IOException("stubserver: bad data file " + path + ": " + e.getMessage(), e);
        }
    }

    private static Place place(final JSONObject o) throws JSONException {
        final Place p = new Place();
        p.kind = o.getString("kind");
        p.taxonomy = o.optString("taxonomy", p.kind);
        p.code = o.getString("code");
        p.name = o.optString("name", "");
        p.yomi = o.optString("yomi", "");
        p.lat = o.getDouble("lat");
        p.lon = o.getDouble("lon");
        final double[] tky = wgsToTky(p.lat, p.lon);
        p.tkyLat = tky[0];
        p.tkyLon = tky[1];
        p.elevation = o.has("elevation") ? o.getInt("elevation") : null;
        p.pref = o.optString("pref", "");
        p.city = o.optString("city", "");
        p.cityCode = o.optString("cityCode", "");
        p.address = o.optString("address", "address".equals(p.kind) ? p.name : p.pref + p.city);
        p.phone = o.has("phone") ? o.getString("phone") : null;
        p.grp = o.has("grp") ? o.getString("grp") : null;
        p.genres = strings(o.optJSONArray("genres"));
        p.lines = strings(o.optJSONArray("lines"));
        p.fields = o.optJSONObject("fields");
        return p;
    }

    private static List<String> strings(final JSONArray a) throws JSONException {
        if (a == null) {
            return Collections.emptyList();
        }
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Geodesy

    /**
     * WGS84 to Tokyo datum (the same approximation as the app's MapUtil.wgsToTky: a Molodensky
     * shift of dx=-148, dy=507, dz=681 m between the two ellipsoids). Returns {lat, lon}.
     */
    static double[] wgsToTky(final double latitude, final double longitude) {
        final double a = 6378137.0;
        final double dx = -148.0;
        final double dy = 507.0;
        final double dz = 681.0;
        final double theta = Math.toRadians(latitude);
        final double phi = Math.toRadians(longitude);
        final double st = Math.sin(theta);
        final double ct = Math.cos(theta);
        final double sd = Math.sin(phi);
        final double cd = Math.cos(phi);

        final double w2 = 1.0 - st * st * 0.00669437998971234;
        final double rd = a / Math.sqrt(w2);
        final double r2d = 6.335439327295556E06 / Math.pow(w2, 1.5);

        final double lat = Math.toDegrees(theta + (st * dx * cd + st * dy * sd - dz * ct
                + 0.00669437998971234 * rd * st * ct / a * -739.8449999997392
                + (r2d * 0.9966471893352525 + rd / 0.9966471893352525) * -1.0037484807501069e-05 * st * ct) / r2d);
        final double lon = Math.toDegrees(phi + (sd * dx - cd * dy) / (rd * ct));
        return new double[]{lat, lon};
    }

    /** Great-circle distance in metres. */
    static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double r = 6371008.8;
        final double p1 = Math.toRadians(lat1);
        final double p2 = Math.toRadians(lat2);
        final double dp = p2 - p1;
        final double dl = Math.toRadians(lon2 - lon1);
        final double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Distance from a point to a place, both in the same datum. */
    static double distance(final Place p, final double lat, final double lon, final boolean tky) {
        return distance(lat, lon, p.latIn(tky), p.lonIn(tky));
    }
}
