/*
 * Maps each searchable place genre to a display name, a backend core or group name and, for most
 * entries, a search query, and turns a genre plus a position into a request URL. Genres with a
 * null query go to the block POI API, with the group taken from the core name. All other genres go
 * to the search API with their query and key. Each URL form comes in a circle variant (centre plus
 * radius) and a rectangle variant (centre plus bounding box).
 */
package jp.co.belralor.android.app.maps.search;

import android.util.Log;

import java.util.Locale;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.util.AppConfig;

/**
 * Each constant's third argument is passed unchanged as the search API's q parameter; the
 * four-argument entries also set tohoFlag.
 */
public enum CustomGenre implements IGenre {

    TOILET("トイレ", "map_smp", "category2_code:M16010"),
    RAMEN("ラーメン", "map_smp", "category2_code:M01002"),
    CAFE("カフェ", "map_smp", "category2_code:M01012"),
    BAR("居酒屋・バー", "map_smp", "category2_code:M01014"),
    FASTFOOD("ファーストフード", "map_smp", "category2_code:M01011"),
    FAMIRES("ファミレス", "map_smp", "category2_code:M01010"),
    COUPON("クーポンのあるお店", "map_smp", "category1_code:M01 AND クーポンあり"),//受け側はlabel=="クーポンのあるお店"で判定しているので注意
    BUS_STOP("バス停", "landmark", "category2_code:M12001"),
    STATION("駅", "station2", "*:*"),
    GS("ガソリンスタンド", "map_smp", "category2_code:M08004"),
    PARKING("駐車場", "map_smp", "category2_code:M08002 NOT taxonomy:phone"),
    BIKE_PARKING("駐輪場", "map_smp", "category2_code:M08032 OR (NOT category2_code:M08032 category2_code:M08002 (自転車 OR バイク OR 二輪 OR 駐輪))"),
    HOTEL("ホテル", "map_smp", "(category1_code:M05 NOT category2_code:M05010)"),
    CONVENIENCE("コンビニ", "map_smp", "category2_code:M02005"),
    SUPER("スーパー", "map_smp", "category2_code:M02002"),
    DRUG("ドラッグストア", "map_smp", "category2_code:M02021"),
    HYAKKIN("100円ショップ", "map_smp", "category2_code:M02032"),
    BOOKSTORE("本屋", "map_smp", "category2_code:M02006"),
    HOMECENTER("ホームセンター", "map_smp", "category2_code:M02003"),
    HOSPITAL("病院", "map_smp", "category2_code:M09016"),
    HAIR("美容室", "map_smp", "category2_code:M09001"),
    BANK("銀行", "map_smp", "category2_code:M18004"),
    FLOWER("花の名所", "map_smp", "category2_code:M07012"),
    PARK("公園・緑地", "map_smp", "category2_code:M04010"),
    SPA("温泉", "map_smp", "category2_code:M06001"),

    SPECIAL_HANABI("花火大会・夏祭り", "hanabi", null),

    /**
     * Entries built with the four-argument constructor get tohoFlag set to true; all others keep
     * false.
     */
    TOHO_CAMPAIGN_SPOT("ラプラスポット", "toho_campaign", null, true),
    TOHO_CAMPAIGN_SPOT_PRESENT_ONLY("ラプラスポット(応募スポット)", "toho_campaign", null, true),

    TOHO_CAMPAIGN_SPOT2("羊と鋼の森スポット", "toho_campaign2", null, true),
    TOHAN_CAMPAIGN_SPOT("七つの大罪スポット", "tohan_campaign", null, true),;

    public boolean tohoFlag = false;

    /**
     * valueOf throws for an unknown name and for null, and both are caught, so a name such as
     * "RAMEN" gives RAMEN while "ramen" or null gives null.
     */
    public static CustomGenre valueOfOrNull(String str) {
        try {
            return CustomGenre.valueOf(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * solrQuery is null only for entries whose URLs are built from the block templates, which have
     * no query slot, so the null never reaches a format call.
     */
    public String genreName;
    public String solrCore;
    public String solrQuery;

    CustomGenre(String genreName, String solrCore, String solrQuery) {
        this.genreName = genreName;
        this.solrCore = solrCore;
        this.solrQuery = solrQuery;
    }

    CustomGenre(String genreName, String solrCore, String solrQuery, boolean isToho) {
        this(genreName, solrCore, solrQuery);
        this.tohoFlag = isToho;
    }

    private static final String SEARCH_KEY = "YOUR_SEARCH_API_KEY";

    /**
     * Every template uses %f for coordinates, which prints six decimals, so a longitude of 139.7
     * becomes 139.700000.
     */
    private static final String SEARCH_BASE = AppConfig.SEARCHAPI_BASE_URL + "/search/%s/local?q=%s&lon=%f&lat=%f&radius=%d&rows=%d&start=%d&fll=%s&key=%s&wt=json&island=org";
    //fllをいれないバージョン
    private static final String SEARCH_BASE_NO_FIELD = AppConfig.SEARCHAPI_BASE_URL + "/search/%s/local?q=%s&lon=%f&lat=%f&radius=%d&rows=%d&start=%d&key=%s&wt=json&island=org";
    /**
     * The block API takes the centre as el/nl, the distance as dist, the page size as pm and a
     * 1-based start, unlike the 0-based start used for the search API.
     */
    private static final String SEARCH_BASE_BLOCK = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/PoiCircle?grp=%s&json=1&oe=utf-8&scl=1&vo=mbml&el=%f&nl=%f&dist=%d&pm=%d&start=%d";

    //####### 矩形検索用 #######
    public String makeRequestUrl(double lon, double lat, SearchUtils.SearchRect searchRect) {
        String requestUrl = "";
        if(this.equals(SPECIAL_HANABI)){
            requestUrl = SEARCH_BASE_BLOCK_RECT;
            Log.d("seasonTest","url2:"+String.format(requestUrl,"hanabi", lon, lat, searchRect.minLon, searchRect.maxLon, searchRect.minLat, searchRect.maxLat, 30, 1));
            // Locale.US keeps the decimal separator a period, so a comma-decimal device locale
            // cannot corrupt the coordinates in the URL.
            return String.format(Locale.US, requestUrl,"hanabi", lon, lat, searchRect.minLon, searchRect.maxLon, searchRect.minLat, searchRect.maxLat, 30, 1);
        }else if(this.equals(TOHO_CAMPAIGN_SPOT) || this.equals(TOHO_CAMPAIGN_SPOT2) || this.equals(TOHAN_CAMPAIGN_SPOT)){
            requestUrl = SEARCH_BASE_BLOCK_RECT;
            return String.format(Locale.US, requestUrl, this.solrCore, lon, lat, searchRect.minLon, searchRect.maxLon, searchRect.minLat, searchRect.maxLat, 50, 1);
        }else if(this.equals(TOHO_CAMPAIGN_SPOT_PRESENT_ONLY)){
            requestUrl = SEARCH_BASE_BLOCK_RECT;
            // The extra category filter is appended after the template and takes no format
            // argument, so the argument count stays the same as for the other campaign spots.
            requestUrl += "&category=2";
            return String.format(Locale.US, requestUrl, this.solrCore, lon, lat, searchRect.minLon, searchRect.maxLon, searchRect.minLat, searchRect.maxLat, 50, 1);
        }else{
            requestUrl = SEARCH_BASE_NO_FIELD_RECT;
            return String.format(Locale.US, requestUrl, this.solrCore, this.solrQuery, lon, lat, searchRect.minLon, searchRect.maxLon, searchRect.minLat, searchRect.maxLat, 50, 0, SEARCH_KEY);
        }
    }

    private static final String SEARCH_BASE_RECT = AppConfig.SEARCHAPI_BASE_URL + "/search/%s/local?q=%s&lon=%f&lat=%f&minlon=%f&maxlon=%f&minlat=%f&maxlat=%f&rows=%d&start=%d&fll=%s&key=%s&wt=json&island=org";
    //fllをいれないバージョン
    private static final String SEARCH_BASE_NO_FIELD_RECT = AppConfig.SEARCHAPI_BASE_URL + "/search/%s/local?q=%s&lon=%f&lat=%f&minlon=%f&maxlon=%f&minlat=%f&maxlat=%f&rows=%d&start=%d&key=%s&wt=json&island=org";
    /**
     * The rectangle block template maps longitude bounds to minel/maxel and latitude bounds to
     * minnl/maxnl.
     */
    private static final String SEARCH_BASE_BLOCK_RECT = AppConfig.BLOCKAPI_BASE_URL + "/map/uc/PoiWithin?grp=%s&json=1&oe=utf-8&scl=1&vo=mbml&el=%f&nl=%f&minel=%f&maxel=%f&minnl=%f&maxnl=%f&pm=%d&start=%d";

    /**
     * The rows argument is ignored for fireworks, which always ask for 30. Campaign spots pass
     * rows as pm with start 1, and search-API genres pass it as rows with start 0.
     */
    public String makeRequestUrl(double lon, double lat, int radius, int rows) {
        String requestUrl = "";
        if(this.equals(SPECIAL_HANABI)){
            requestUrl = SEARCH_BASE_BLOCK;
            return String.format(Locale.US, requestUrl,"hanabi", lon, lat, radius, 30, 1);
        }else if(this.equals(TOHO_CAMPAIGN_SPOT) || this.equals(TOHO_CAMPAIGN_SPOT2) || this.equals(TOHAN_CAMPAIGN_SPOT)){
            requestUrl = SEARCH_BASE_BLOCK;
            return String.format(Locale.US, requestUrl, this.solrCore, lon, lat, radius, rows, 1);
        }else if(this.equals(TOHO_CAMPAIGN_SPOT_PRESENT_ONLY)){
            requestUrl = SEARCH_BASE_BLOCK;
            requestUrl += "&category=2";
            return String.format(Locale.US, requestUrl, this.solrCore, lon, lat, radius, rows, 1);
        }else{
            requestUrl = SEARCH_BASE_NO_FIELD;
            return String.format(Locale.US, requestUrl, this.solrCore, this.solrQuery, lon, lat, radius, rows, 0, SEARCH_KEY);
        }
    }

    /**
     * Uses a default page size of 50, so makeRequestUrl(lon, lat, 500) equals makeRequestUrl(lon,
     * lat, 500, 50).
     */
    public String makeRequestUrl(double lon, double lat, int radius) {
        return makeRequestUrl(lon, lat, radius, 50);
    }

    @Override
    public String getName() { return this.genreName; }
}
