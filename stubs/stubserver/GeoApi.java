/*
 * Stand-in for the reverse geocoder and the elevation API that the app's AddressGetTask and
 * ElevationGetTask call (geoapi.base.url). Answers are worked out from the places data:
 *   GET /m/maps/{lon}/{lat}/ReverseGeocoder.json   Tokyo datum
 *       -> {"value":{"body":{"where":{"full":{"address":"<address of the nearest town>"}}}}}
 *   GET /geoapi/elev/json?locations={lon},{lat}&dtm=tky|wgs
 *       -> {"result":{"elevation":<int metres, inverse-distance weighted from nearby places>}}
 * A point farther than MAX_DISTANCE from every known place gets 404 (the app then shows its
 * "unknown" text). Numbers written with a decimal comma (String.format("%f") in such a locale)
 * are accepted too.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Places.Place;
import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class GeoApi {

    /** Metres: no answer for a point farther than this from every place. */
    static final double MAX_DISTANCE = 20000;

    /** Number of nearest places the elevation is interpolated from. */
    private static final int ELEVATION_NEIGHBOURS = 4;

    private final Places places;

    GeoApi(final Places places) {
        this.places = places;
    }

    /** /m/maps/{lon}/{lat}/ReverseGeocoder.json, Tokyo datum. */
    Response reverseGeocode(final Request r) throws JSONException {
        final String[] segments = r.path.split("/");
        // "", "m", "maps", lon, lat, "ReverseGeocoder.json"
        if (segments.length != 6) {
            throw new IllegalArgumentException("expected /m/maps/{lon}/{lat}/ReverseGeocoder.json");
        }
        final double lon = number(segments[3]);
        final double lat = number(segments[4]);

        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (final Place p : places.places) {
            if (!"address".equals(p.kind)) {
                continue;
            }
            final double d = Places.distance(p, lat, lon, true);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null || best > MAX_DISTANCE) {
            return notFound("no address near " + lat + "," + lon);
        }
        final JSONObject full = new JSONObject().put("address", nearest.address);
        return Response.json(200, new JSONObject().put("value",
                new JSONObject().put("body", new JSONObject().put("where", new JSONObject().put("full", full)))));
    }

    /** /geoapi/elev/json?locations={lon},{lat}&dtm=tky|wgs (default tky). */
    Response elevation(final Request r) throws JSONException {
        final String locations = r.param("locations");
        if (locations == null) {
            throw new IllegalArgumentException("locations is required");
        }
        final String[] parts = locations.split(",");
        final double lon;
        final double lat;
        if (parts.length == 2) {
            lon = number(parts[0]);
            lat = number(parts[1]);
        } else if (parts.length == 4) {
            // both numbers written with a decimal comma: "139,767307,35,681073"
            lon = number(parts[0] + "." + parts[1]);
            lat = number(parts[2] + "." + parts[3]);
        } else {
            throw new IllegalArgumentException("locations must be {lon},{lat}");
        }
        final boolean tky = !"wgs".equalsIgnoreCase(r.param("dtm"));

        final List<Place> near = new ArrayList<>();
        for (final Place p : places.places) {
            if (p.elevation != null && Places.distance(p, lat, lon, tky) <= MAX_DISTANCE) {
                near.add(p);
            }
        }
        if (near.isEmpty()) {
            return notFound("no elevation data near " + lat + "," + lon);
        }
        near.sort(Comparator.comparingDouble(p -> Places.distance(p, lat, lon, tky)));

        double weighted = 0;
        double weights = 0;
        for (final Place p : near.subList(0, Math.min(ELEVATION_NEIGHBOURS, near.size()))) {
            final double d = Places.distance(p, lat, lon, tky);
            if (d < 1.0) {
                weighted = p.elevation;
                weights = 1;
                break;
            }
            final double w = 1.0 / (d * d);
            weighted += w * p.elevation;
            weights += w;
        }
        final int elevation = (int) Math.round(weighted / weights);
        return Response.json(200, new JSONObject().put("result", new JSONObject().put("elevation", elevation)));
    }

    private static double number(final String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    private static Response notFound(final String message) throws JSONException {
        return Response.json(404, new JSONObject().put("error", message));
    }
}
