/*
 * Stand-in for the search API (searchapi.base.url, Solr-shaped answers) and the POI part of the
 * block API (blockapi.base.url, mbml-shaped answers) that the app's JsonSpotsTask, GenreManager,
 * StationGetFromCodeTask and SeasonSpotSearch read. Both answer from the places data.
 *
 * Search: GET /search/{core}/{local|select}[/]?q=...&start=0&rows=10[&lat&lon][&radius (m)]
 *             [&minlat&minlon&maxlat&maxlon][&dtm=tky|wgs]
 *   -> {"responseHeader":{"status":0},"response":{"numFound":N,"start":S,"docs":[...]}}
 *   cores: station2 (stations), address (towns), map_smp (shops and facilities), landmark (bus
 *   stops), category (genre list: q=level:1 big genres, q=level:2 small genres; rows defaults to
 *   all). Coordinates, in and out, are in the Tokyo datum unless dtm=wgs. "local" with lat/lon
 *   sorts nearest first and applies the radius or the bounds; "select" keeps the data order.
 *   Document fields:
 *     all       poi_code, poi_name, lat, lon, taxonomy (the place's kind: "station", "address",
 *               "gourmet", "phone", "landmark", or the data's own, e.g. "parking"), address,
 *               pref_name, city_name, city_code, pref_code
 *     station   poi_yomi, line_name [..]
 *     address   address_yomi
 *     others    poi_yomi, phone_number, category1_code [..], category1_name [..],
 *               category2_code [..], category2_name [..] (parallel arrays), near_station_name [..],
 *               near_station_code [..], near_station_distance [..] (metres, nearest stations
 *               within NEAR_STATION_RADIUS), plus the place's extra "fields" (coupon_flag,
 *               business_hours, ...)
 *     category  category_code, category_name, level, parent (small genres)
 *   Free text (a bare word in q) is looked up in the names, readings, addresses, genre names,
 *   line names and phone number; a document with coupon_flag "1" also matches "クーポンあり".
 *
 * Block: GET /map/uc/{PoiWithin|PoiCircle|PoiAttr}?grp=...&el=lon&nl=lat
 *             [&minel&maxel&minnl&maxnl | &dist (m) | &kencode][&category][&pm=20][&start=1 (page)]
 *   -> {"mbml":{"Property":{"hit":N},"PoiList":{"Poi":[...] or a single object when the page
 *       holds one item}}}
 *   Poi fields: id, name, latitude, longitude (Tokyo datum), kenname, cityname, kencode,
 *   citycode, distance (metres from el/nl, when given), plus the place's extra "fields".
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Places.Genre;
import stubserver.Places.Place;
import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class SearchApi {

    /** Metres: stations this close to a shop are listed as its near stations (at most 3). */
    static final double NEAR_STATION_RADIUS = 3000;
    private static final int NEAR_STATION_MAX = 3;

    private static final int DEFAULT_ROWS = 10;
    private static final int MAX_ROWS = 1000;
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** The free-text word that stands for coupon_flag "1" (the app's coupon genre query uses it). */
    static final String COUPON_WORD = "クーポンあり";

    private static final List<String> CORES = Arrays.asList("station2", "address", "map_smp", "landmark", "category");

    private final Places places;

    SearchApi(final Places places) {
        this.places = places;
    }

    // ---------------------------------------------------------------------------------------------
    // Search API

    Response search(final Request r) throws JSONException {
        // "", "search", core, handler
        final String[] segments = r.path.split("/");
        if (segments.length != 4 || !("local".equals(segments[3]) || "select".equals(segments[3]))) {
            return Response.text(404, "expected /search/{core}/{local|select}: " + r.path);
        }
        final String core = segments[2];
        if (!CORES.contains(core)) {
            return Response.text(404, "no such core: " + core);
        }
        final boolean local = "local".equals(segments[3]);
        final boolean tky = !"wgs".equalsIgnoreCase(r.param("dtm"));

        final SolrQuery.Parsed query = SolrQuery.parse(r.param("q"), SearchApi::freeText);
        final int start = intParam(r, "start", 0);
        final int rows = Math.min(MAX_ROWS, intParam(r, "rows", "category".equals(core) ? MAX_ROWS : DEFAULT_ROWS));

        final List<JSONObject> found = new ArrayList<>();
        if ("category".equals(core)) {
            for (final Genre g : places.bigGenres) {
                addIfMatches(found, query, genreDoc(g, 1));
            }
            for (final Genre g : places.smallGenres) {
                addIfMatches(found, query, genreDoc(g, 2));
            }
        } else {
            final Double lat = doubleParam(r, "lat");
            final Double lon = doubleParam(r, "lon");
            final Double radius = doubleParam(r, "radius");
            final double[] bounds = bounds(r, "minlat", "maxlat", "minlon", "maxlon");
            final boolean near = local && lat != null && lon != null;

            final List<Place> hits = new ArrayList<>();
            for (final Place p : places.places) {
                if (!inCore(core, p)) {
                    continue;
                }
                if (local && bounds != null && !inBounds(p, bounds, tky)) {
                    continue;
                }
                if (near && radius != null && Places.distance(p, lat, lon, tky) > radius) {
                    continue;
                }
                if (query.matches(doc(p, tky))) {
                    hits.add(p);
                }
            }
            if (near) {
                hits.sort(Comparator.comparingDouble(p -> Places.distance(p, lat, lon, tky)));
            } else {
                hits.sort(Comparator.comparingInt(p -> rank(p, query.words)));
            }
            for (final Place p : hits) {
                found.add(doc(p, tky));
            }
        }

        final JSONArray docs = new JSONArray();
        for (int i = start; i < found.size() && i < start + rows; i++) {
            docs.put(found.get(i));
        }
        final JSONObject response = new JSONObject()
                .put("numFound", found.size())
                .put("start", start)
                .put("docs", docs);
        return Response.json(200, new JSONObject()
                .put("responseHeader", new JSONObject().put("status", 0))
                .put("response", response));
    }

    /**
     * Relevance without a location, best first (the sort is stable, so ties keep the data order):
     * 0 when the name holds a query word, 1 when the reading does, else 2.
     */
    private static int rank(final Place p, final List<String> words) {
        final String name = SolrQuery.normalize(p.name);
        final String yomi = SolrQuery.normalize(p.yomi);
        int best = 2;
        for (final String w : words) {
            if (name.contains(w)) {
                return 0;
            }
            if (yomi.contains(w)) {
                best = 1;
            }
        }
        return best;
    }

    private static boolean inCore(final String core, final Place p) {
        switch (core) {
            case "station2": return "station".equals(p.kind);
            case "address": return "address".equals(p.kind);
            case "map_smp": return "gourmet".equals(p.kind) || "phone".equals(p.kind);
            case "landmark": return "landmark".equals(p.kind);
            default: return false;
        }
    }

    private static void addIfMatches(final List<JSONObject> found, final SolrQuery.Parsed query, final JSONObject doc) {
        if (query.matches(doc)) {
            found.add(doc);
        }
    }

    private static JSONObject genreDoc(final Genre g, final int level) throws JSONException {
        final JSONObject doc = new JSONObject()
                .put("category_code", g.code)
                .put("category_name", g.name)
                .put("level", level);
        if (g.parent != null) {
            doc.put("parent", g.parent);
        }
        return doc;
    }

    /** The Solr document of a place. */
    private JSONObject doc(final Place p, final boolean tky) throws JSONException {
        final JSONObject doc = new JSONObject()
                .put("poi_code", p.code)
                .put("poi_name", p.name)
                .put("lat", p.latIn(tky))
                .put("lon", p.lonIn(tky))
                .put("taxonomy", p.taxonomy)
                .put("address", p.address)
                .put("pref_name", p.pref)
                .put("city_name", p.city)
                .put("city_code", p.cityCode)
                .put("pref_code", p.prefCode());
        if ("address".equals(p.kind)) {
            doc.put("address_yomi", p.yomi);
        } else {
            doc.put("poi_yomi", p.yomi);
        }
        if ("station".equals(p.kind)) {
            doc.put("line_name", new JSONArray(p.lines));
        }
        if (p.phone != null) {
            doc.put("phone_number", p.phone);
        }
        if (!p.genres.isEmpty()) {
            final JSONArray bigCodes = new JSONArray();
            final JSONArray bigNames = new JSONArray();
            final JSONArray smallCodes = new JSONArray();
            final JSONArray smallNames = new JSONArray();
            for (final String code : p.genres) {
                final Genre small = places.genresByCode.get(code);
                smallCodes.put(code);
                smallNames.put(small == null ? "" : small.name);
                final Genre big = small == null || small.parent == null ? null : places.genresByCode.get(small.parent);
                bigCodes.put(big == null ? code.substring(0, Math.min(3, code.length())) : big.code);
                bigNames.put(big == null ? "" : big.name);
            }
            doc.put("category1_code", bigCodes).put("category1_name", bigNames)
                    .put("category2_code", smallCodes).put("category2_name", smallNames);
        }
        if ("gourmet".equals(p.kind) || "phone".equals(p.kind) || "landmark".equals(p.kind)) {
            addNearStations(doc, p);
        }
        copyFields(p, doc);
        return doc;
    }

    private void addNearStations(final JSONObject doc, final Place p) throws JSONException {
        final List<Place> stations = new ArrayList<>();
        for (final Place s : places.places) {
            if ("station".equals(s.kind) && Places.distance(s, p.lat, p.lon, false) <= NEAR_STATION_RADIUS) {
                stations.add(s);
            }
        }
        if (stations.isEmpty()) {
            return;
        }
        stations.sort(Comparator.comparingDouble(s -> Places.distance(s, p.lat, p.lon, false)));
        final JSONArray names = new JSONArray();
        final JSONArray codes = new JSONArray();
        final JSONArray distances = new JSONArray();
        for (final Place s : stations.subList(0, Math.min(NEAR_STATION_MAX, stations.size()))) {
            names.put(s.name);
            codes.put(s.code);
            distances.put(String.valueOf(Math.round(Places.distance(s, p.lat, p.lon, false))));
        }
        doc.put("near_station_name", names).put("near_station_code", codes).put("near_station_distance", distances);
    }

    private static void copyFields(final Place p, final JSONObject target) throws JSONException {
        if (p.fields == null) {
            return;
        }
        final JSONArray names = p.fields.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            final String name = names.getString(i);
            final Object value = p.fields.get(name);
            // arrays are copied so that no answer shares (and mutates) the data's own objects
            target.put(name, value instanceof JSONArray ? new JSONArray(value.toString()) : value);
        }
    }

    /** What a bare word in q is looked up in. */
    static String freeText(final JSONObject doc) {
        final StringBuilder sb = new StringBuilder();
        for (final String field : SolrQuery.TEXT_FIELDS) {
            for (final String v : SolrQuery.values(doc, field)) {
                sb.append(v).append('\n');
            }
        }
        for (final String v : SolrQuery.values(doc, "phone_number")) {
            sb.append(v).append('\n');
        }
        if ("1".equals(doc.optString("coupon_flag"))) {
            sb.append(COUPON_WORD).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Block API

    Response block(final Request r) throws JSONException {
        final String op = r.path.substring("/map/uc/".length());
        final String grp = r.param("grp");
        if (!("PoiWithin".equals(op) || "PoiCircle".equals(op) || "PoiAttr".equals(op))) {
            return Response.text(404, "not found: " + r.path);
        }
        if (grp == null) {
            throw new IllegalArgumentException("grp is required");
        }
        final Double lon = doubleParam(r, "el");
        final Double lat = doubleParam(r, "nl");
        final boolean hasCenter = lon != null && lat != null;
        final double[] bounds = "PoiWithin".equals(op) ? bounds(r, "minnl", "maxnl", "minel", "maxel") : null;
        final Double dist = doubleParam(r, "dist");
        if ("PoiCircle".equals(op) && (!hasCenter || dist == null)) {
            throw new IllegalArgumentException("PoiCircle needs el, nl and dist");
        }
        final String kencode = r.param("kencode");
        final String category = r.param("category");

        final List<Place> hits = new ArrayList<>();
        for (final Place p : places.places) {
            if (!"block".equals(p.kind) || !grp.equals(p.grp)) {
                continue;
            }
            if (bounds != null && !inBounds(p, bounds, true)) {
                continue;
            }
            if ("PoiCircle".equals(op) && Places.distance(p, lat, lon, true) > dist) {
                continue;
            }
            if (kencode != null && !kencode.equals(p.prefCode())) {
                continue;
            }
            if (category != null && (p.fields == null || !category.equals(p.fields.optString("category")))) {
                continue;
            }
            hits.add(p);
        }
        if ("citycode".equals(r.param("srt"))) {
            hits.sort(Comparator.comparing((Place p) -> p.cityCode).thenComparing(p -> p.name));
        } else if (hasCenter) {
            hits.sort(Comparator.comparingDouble(p -> Places.distance(p, lat, lon, true)));
        }

        final int pageSize = Math.max(1, Math.min(MAX_ROWS, intParam(r, "pm", DEFAULT_PAGE_SIZE)));
        final int page = Math.max(1, intParam(r, "start", 1));
        final JSONArray pois = new JSONArray();
        for (int i = (page - 1) * pageSize; i < hits.size() && i < page * pageSize; i++) {
            final Place p = hits.get(i);
            final JSONObject poi = new JSONObject()
                    .put("id", p.code)
                    .put("name", p.name)
                    .put("latitude", p.tkyLat)
                    .put("longitude", p.tkyLon)
                    .put("kenname", p.pref)
                    .put("cityname", p.city)
                    .put("kencode", p.prefCode())
                    .put("citycode", p.cityCode);
            if (hasCenter) {
                poi.put("distance", String.valueOf(Math.round(Places.distance(p, lat, lon, true))));
            }
            copyFields(p, poi);
            pois.put(poi);
        }

        final JSONObject poiList = new JSONObject();
        if (pois.length() == 1) {
            poiList.put("Poi", pois.getJSONObject(0));
        } else if (pois.length() > 1) {
            poiList.put("Poi", pois);
        }
        return Response.json(200, new JSONObject().put("mbml", new JSONObject()
                .put("Property", new JSONObject().put("hit", hits.size()))
                .put("PoiList", poiList)));
    }

    // ---------------------------------------------------------------------------------------------

    /** {minLat, maxLat, minLon, maxLon} when all four parameters are given, else null. */
    private static double[] bounds(final Request r, final String minLat, final String maxLat,
                                   final String minLon, final String maxLon) {
        final Double a = doubleParam(r, minLat);
        final Double b = doubleParam(r, maxLat);
        final Double c = doubleParam(r, minLon);
        final Double d = doubleParam(r, maxLon);
        if (a == null || b == null || c == null || d == null) {
            return null;
        }
        return new double[]{a, b, c, d};
    }

    private static boolean inBounds(final Place p, final double[] b, final boolean tky) {
        final double lat = p.latIn(tky);
        final double lon = p.lonIn(tky);
        return lat >= b[0] && lat <= b[1] && lon >= b[2] && lon <= b[3];
    }

    private static Double doubleParam(final Request r, final String name) {
        final String value = r.param(name);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(name + " is not a number: " + value);
        }
    }

    private static int intParam(final Request r, final String name, final int defaultValue) {
        final String value = r.param(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(name + " is not an integer: " + value);
        }
    }
}
