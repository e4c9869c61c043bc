/*
 * Stand-in for the block API's route search and its intersection images, as the app's
 * RouteRequestManager and CrossInfoImageView call them (blockapi.base.url). A plain stand-in for a
 * routing engine: each leg, from the start through the vias (mx1,my1 .. mx3,my3) to the goal, runs
 * first east or west, then north or south (two straight links meeting at a corner). Distances are
 * measured along those links; times from them at fixed speeds. Answers are in the datum the
 * points were asked in (the app asks and reads in the Tokyo datum).
 *   GET /map/uc/SearchRoute?type=w&stx=&sty=&edx=&edy=
 *       -> {"searchRoute":{"property":{"errCode":"0","tdist":m,"ttime":min},"pointList":{"point":[{"nl","el"}]}}}
 *          a route longer than WALK_LIMIT gets errCode 31619101 (walk distance limit)
 *   GET /map/uc/SearchRoute?type=d&stx=&sty=&edx=&edy=[&mxN=&myN=][&chg=0|1]
 *       -> {"route":{"status":{"error_code":"31000000",...},"links":{"link":[{"path","info"}]}}}
 *          path: east,north pairs in 1/3,600,000 degree; guide_type 7 marks a via's own link
 *          (of no length); with chg=1 a link of EXPRESSWAY_MIN or more is an expressway with a toll
 *   GET /map/uc/RouteImage?grp=all&sid=turn{angle}&img=PNG -> a PNG of the turn
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ReplacementServer.Request;
import stubserver.ReplacementServer.Response;

final class RouteApi {

    /** Metres: a longer walking route is refused with WALK_OVER. */
    static final double WALK_LIMIT = 10000;
    static final String WALK_OVER = "31619101";
    static final String DRIVE_OK = "31000000";
    /** Metres: with toll roads allowed, a link at least this long is an expressway. */
    static final double EXPRESSWAY_MIN = 10000;
    /** Speeds for the times, km/h. */
    private static final double WALK_KMH = 4.8;
    private static final double EXPRESSWAY_KMH = 80;
    private static final double ROAD_KMH = 30;

    private static final int LINK_EXPRESSWAY = 0;
    private static final int LINK_ROAD = 5;
    private static final int GUIDE_VIA = 7;

    private RouteApi() {
    }

    static boolean handles(final String path) {
        return path.equals("/map/uc/SearchRoute") || path.equals("/map/uc/RouteImage");
    }

    static Response handle(final Request r) throws JSONException, IOException {
        if (r.path.equals("/map/uc/RouteImage")) {
            return image(r.param("sid"));
        }
        final List<double[]> stops = new ArrayList<>();
        stops.add(point(r, "sty", "stx"));
        for (int i = 1; r.param("mx" + i) != null; i++) {
            stops.add(point(r, "my" + i, "mx" + i));
        }
        stops.add(point(r, "edy", "edx"));
        return "d".equals(r.param("type")) ? drive(stops, "1".equals(r.param("chg"))) : walk(stops);
    }

    /** The corner points of each leg: east or west first, then north or south. */
    private static List<double[][]> legs(final List<double[]> stops) {
        final List<double[][]> legs = new ArrayList<>();
        for (int i = 1; i < stops.size(); i++) {
            final double[] from = stops.get(i - 1);
            final double[] to = stops.get(i);
            legs.add(new double[][]{from, {from[0], to[1]}, to});
        }
        return legs;
    }

    private static Response walk(final List<double[]> stops) throws JSONException {
        final JSONArray list = new JSONArray();
        list.put(new JSONObject().put("nl", stops.get(0)[0]).put("el", stops.get(0)[1]));
        double dist = 0;
        for (final double[][] leg : legs(stops)) {
            for (int i = 1; i < leg.length; i++) {
                final double d = Places.distance(leg[i - 1][0], leg[i - 1][1], leg[i][0], leg[i][1]);
                if (d > 0) {
                    dist += d;
                    list.put(new JSONObject().put("nl", leg[i][0]).put("el", leg[i][1]));
                }
            }
        }
        final JSONObject property = new JSONObject();
        final JSONObject route = new JSONObject().put("property", property);
        if (dist > WALK_LIMIT) {
            property.put("errCode", WALK_OVER);
        } else {
            property.put("errCode", "0").put("tdist", Math.round(dist))
                    .put("ttime", Math.round(dist / 1000 / WALK_KMH * 60));
            route.put("pointList", new JSONObject().put("point", list));
        }
        return Response.json(200, new JSONObject().put("searchRoute", route));
    }

    private static Response drive(final List<double[]> stops, final boolean tollRoads) throws JSONException {
        final JSONArray links = new JSONArray();
        long distance = 0;
        long toll = 0;
        double hours = 0;
        double heading = Double.NaN;
        final List<double[][]> legs = legs(stops);
        for (int k = 0; k < legs.size(); k++) {
            final double[][] leg = legs.get(k);
            final List<double[][]> parts = new ArrayList<>();
            for (int i = 1; i < leg.length; i++) {
                if (Places.distance(leg[i - 1][0], leg[i - 1][1], leg[i][0], leg[i][1]) > 0) {
                    parts.add(new double[][]{leg[i - 1], leg[i]});
                }
            }
            if (k > 0 || parts.isEmpty()) {
                // a leg after a via starts with the via's own link, of no length
                parts.add(0, new double[][]{leg[0], leg[0]});
            }
            for (int i = 0; i < parts.size(); i++) {
                final double[] a = parts.get(i)[0];
                final double[] b = parts.get(i)[1];
                final double d = Places.distance(a[0], a[1], b[0], b[1]);
                final double h = Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
                final int turn = Double.isNaN(heading) || d == 0 ? 0 : (int) Math.round((h - heading + 720) % 360) % 360;
                if (d > 0) {
                    heading = h;
                }
                final boolean expressway = tollRoads && d >= EXPRESSWAY_MIN;
                final long linkToll = expressway ? Math.round((150 + 24.6 * d / 1000) / 10) * 10 : 0;
                final int cd = directionCd(turn);
                final JSONObject info = new JSONObject()
                        .put("link_id", links.length() + 1)
                        .put("link_name", expressway ? "高速道路" : "{}")
                        .put("link_type", expressway ? LINK_EXPRESSWAY : LINK_ROAD)
                        .put("direction", turn)
                        .put("direction_cd", cd)
                        .put("distance", Math.round(d))
                        .put("cross_name", "{}")
                        .put("guide_type", k > 0 && i == 0 ? GUIDE_VIA : 0)
                        .put("guide_illust_type", cd > 2 ? 2 : 0)
                        .put("guide_illust", "turn" + turn)
                        .put("toll", linkToll)
                        .put("guide_type_all", "{}");
                links.put(new JSONObject().put("path", path(a) + "," + path(b)).put("info", info));
                distance += Math.round(d);
                toll += linkToll;
                hours += d / 1000 / (expressway ? EXPRESSWAY_KMH : ROAD_KMH);
            }
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (final double[] p : stops) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        final JSONObject status = new JSONObject()
                .put("error_code", DRIVE_OK)
                .put("search_id", Integer.toHexString(links.toString().hashCode()))
                .put("link_count", links.length())
                .put("distance", distance)
                .put("time", Math.round(hours * 60))
                .put("toll", toll)
                .put("toll_flag", 1)
                .put("center", new JSONObject().put("nl", (minLat + maxLat) / 2).put("el", (minLon + maxLon) / 2));
        return Response.json(200, new JSONObject().put("route",
                new JSONObject().put("status", status).put("links", new JSONObject().put("link", links))));
    }

    /** Turn angle (clockwise degrees) to the code the app reads: 2 straight, 3-7 right, 8 U-turn, 9-13 left. */
    private static int directionCd(final int turn) {
        if (turn < 23 || turn >= 338) {
            return 2;
        } else if (turn < 68) {
            return 3;
        } else if (turn < 113) {
            return 5;
        } else if (turn < 158) {
            return 6;
        } else if (turn < 203) {
            return 8;
        } else if (turn < 248) {
            return 9;
        } else if (turn < 293) {
            return 11;
        }
        return 12;
    }

    /** A turn arrow: the road comes in from the bottom and leaves at the angle in sid ("turn90"). */
    private static Response image(final String sid) throws IOException {
        if (sid == null || !sid.startsWith("turn")) {
            throw new IllegalArgumentException("sid must be turn{angle}");
        }
        final double angle;
        try {
            angle = Math.toRadians(Integer.parseInt(sid.substring(4)));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("sid must be turn{angle}");
        }
        final int w = 240;
        final int h = 180;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x3a5f3a));
        g.fillRect(0, 0, w, h);
        final double cx = w / 2.0;
        final double cy = h / 2.0;
        final double ex = cx + Math.sin(angle) * 80;
        final double ey = cy - Math.cos(angle) * 80;
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(36, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        final Path2D road = new Path2D.Double();
        road.moveTo(cx, h);
        road.lineTo(cx, cy);
        road.lineTo(ex, ey);
        g.draw(road);
        g.setColor(new Color(0x11b58c));
        g.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        final double tx = cx + Math.sin(angle) * 60;
        final double ty = cy - Math.cos(angle) * 60;
        final Path2D arrow = new Path2D.Double();
        arrow.moveTo(cx, h - 10);
        arrow.lineTo(cx, cy);
        arrow.lineTo(tx, ty);
        g.draw(arrow);
        final Path2D head = new Path2D.Double();
        head.moveTo(cx + Math.sin(angle) * 80, cy - Math.cos(angle) * 80);
        head.lineTo(tx + Math.cos(angle) * 16, ty + Math.sin(angle) * 16);
        head.lineTo(tx - Math.cos(angle) * 16, ty - Math.sin(angle) * 16);
        head.closePath();
        g.fill(head);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }

    /** "east,north" in 1/3,600,000 degree, as the drive answer's path writes a point. */
    private static String path(final double[] p) {
        return Math.round(p[1] * 3600000) + "," + Math.round(p[0] * 3600000);
    }

    /** {lat, lon} from two query parameters in degrees. */
    private static double[] point(final Request r, final String lat, final String lon) {
        try {
            return new double[]{Double.parseDouble(r.param(lat)), Double.parseDouble(r.param(lon))};
        } catch (final NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(lat + " and " + lon + " are required numbers");
        }
    }
}
