/*
 * Holds one map spot's display data: its position, name, search genre, contact details, nearby
 * stations, images, codes and review text, and builds web URLs for it. An instance comes either
 * from the two-argument constructor followed by setters and public-field writes, or from Builder,
 * which gathers the optional values and hands them to a private constructor. getPhonebookUrl reads
 * poiCode, the public fields category2Code and cityCode, and isStation. getMapUrl relies on that
 * result to decide whether the spot's code goes into the map link, so those fields must be set
 * before either URL is requested.
 */
package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.Locale;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.search.CustomGenre;

/**
 * マップのスポット情報を保持するクラス
 */
public class SimpleSpotOld implements Serializable {

    /**
     * Fixes the serialized form's version; Java serialization of an instance succeeds only if the
     * LatLng and CustomGenre values it holds are themselves serializable.
     */
    private static final long serialVersionUID = -2310581122570223118L;

    /** 座標 */
    private LatLng point;
    /** スポットの名称（画面表示に用いる） */
    private String poiName;
    /** 検索時と同じカテゴリが割り振られている場合のカテゴリ */
    private CustomGenre searchGenre;
    /** 電話番号 */
    private String phoneNumber;
    /** 住所 */
    private String address;
    /** taxonomy */
    private String taxonomy;
    /** 最寄駅名一覧 */
    private String nearStationNames[];
    /** 最寄駅コード一覧 */
    private String nearStationCodes[];
    /** 最寄駅からの距離一覧 */
    private String nearStationDists[];
    /** カテゴリ名（"イタリアン"など） */
    private String categoryName;
    /** 上部アイコン */
    private Integer iconResId;

    /** スポットのPoiCode */
    private String poiCode;
    /** 都道府県名 */
    private String prefName;
    /** 市区町村名 */
    private String cityName;
    /** 店舗の画像URLの一覧 */
    private String imageUrls[];
    /** 第2カテゴリーコード */
    public String category2Code = null;
    /** 市区町村コード */
    public String cityCode = null;


    /** 口コミ詳細 */
    /** 食べログの口コミ詳細 */
    public String tabelogWordOfMouthBody = null;
    /** livedoorの口コミ詳細 */
    public String livedoorWordOfMouthBody = null;
    /** 食べログの口コミ評価 */
    public String tabelogWordOfMouthEvaluation = null;
    /** livedoorの口コミ評価 */
    public String livedoorWordOfMouthEvaluation = null;

    /** 取得した画像リンク */
    public String[] imageLink;
    /** 取得した画像ニックネーム */
    public String[] imageNickname;

    /** JSONをそのまま保持 */
    public String rawJson;

    /** 定休日 */
    public String regularHoliday = null;
    /** 営業時間 */
    public String businessHours = null;

    /** 駅スポットか否か */
    public boolean isStation;

    /** クーポン情報を持つか */
    public boolean hasCoupon;

    /** 初期化 */
    public SimpleSpotOld(LatLng point, String poiName){
        // The position passes through MyUtils.copyPoint; all other optional fields stay null or
        // false until set.
        this.point = MyUtils.copyPoint(point);
        this.poiName = poiName;
    }


    /**
     * Only the fields declared here are carried into the spot; category2Code, cityCode, rawJson,
     * isStation, hasCoupon and the review and holiday fields stay at their defaults after build()
     * and have to be written on the built object.
     */
    public static class Builder {

        /** 座標 */
        private final LatLng point;
        /** スポット名 */
        private final String poiName;
        /** 検索時カテゴリ */
        private CustomGenre searchGenre;
        /** 電話番号 */
        private String phoneNumber;
        /** 住所 */
        private String address;
        /** taxonomy */
        private String taxonomy;
        /** 最寄駅名一覧 */
        private String nearStationNames[];
        /** 最寄駅コード一覧 */
        private String nearStationCodes[];
        /** 最寄駅からの距離一覧 */
        private String nearStationDists[];
        /** カテゴリ名（"イタリアン"など） */
        private String categoryName;
        /** 上部アイコン */
        private Integer iconResId;

        /** スポットのPoiCode */
        private String poiCode;
        /** 都道府県名 */
        private String prefName;
        /** 市区町村名 */
        private String cityName;

        /** 店舗の画像URLの一覧 */
        private String imageUrls[];


        /**
         * 必須項目以外はBuilderの各メソッドで入力していく
         */
        public Builder(LatLng point, String poiName) {
            // The point passes through MyUtils.copyPoint here once, and the private constructor
            // takes it as is.
            this.point = MyUtils.copyPoint(point);
            this.poiName = poiName;
        }

        public Builder searchGenre(CustomGenre searchGenre) {
            this.searchGenre = searchGenre;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder taxonomy(String taxonomy) {
            this.taxonomy = taxonomy;
            return this;
        }

        /**
         * Arrays given to this and the other array setters are kept by reference, so later changes
         * to the caller's array show through in the built spot.
         */
        public Builder nearStationNames(String[] names) {
            this.nearStationNames = names;
            return this;
        }

        public Builder nearStationCodes(String[] codes) {
            this.nearStationCodes = codes;
            return this;
        }

        public Builder nearStationDists(String[] dists) {
            this.nearStationDists = dists;
            return this;
        }

        public Builder categoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder iconResId(Integer iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder imageUrls(String[] imageUrls) {
            this.imageUrls = imageUrls;
            return this;
        }

        public Builder poiCode(String poiCode) {
            this.poiCode = poiCode;
            return this;
        }

        public Builder prefName(String prefName) {
            this.prefName = prefName;
            return this;
        }

        public Builder cityName(String cityName) {
            this.cityName = cityName;
            return this;
        }

        public SimpleSpotOld build() {
            // Each call creates a new spot from the Builder's current values, so one Builder can
            // produce several spots that share the same array references.
            return new SimpleSpotOld(this);
        }
    }

    // ビルダーからインスタンスを作るコンストラクタ
    private SimpleSpotOld(Builder builder){
        // Plain field-by-field assignment; point is not passed through copyPoint again because the
        // Builder did that already.
        point = builder.point;
        poiName = builder.poiName;
        searchGenre = builder.searchGenre;
        phoneNumber = builder.phoneNumber;
        address = builder.address;
        taxonomy = builder.taxonomy;
        nearStationNames = builder.nearStationNames;
        nearStationCodes = builder.nearStationCodes;
        nearStationDists = builder.nearStationDists;
        categoryName = builder.categoryName;
        iconResId = builder.iconResId;
        imageUrls = builder.imageUrls;
        poiCode = builder.poiCode;
        prefName = builder.prefName;
        cityName = builder.cityName;
    }


    public CustomGenre getSearchGenre() {
        return searchGenre;
    }

    public void setSearchGenre(CustomGenre searchGenre) {
        this.searchGenre = searchGenre;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTaxonomy() {
        return taxonomy;
    }

    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    /** データ設定Setter */
    public void setNearStationNames(String[] names){
        this.nearStationNames = names;
    }

    /** データ取得Getter */
    public String[] getNearStationNames(){
        return nearStationNames;
    }

    /** データ設定Setter */
    public void setNearStationCodes(String[] codes){
        this.nearStationCodes = codes;
    }

    /** データ取得Getter */
    public String[] getNearStationCodes(){
        return nearStationCodes;
    }

    /** データ設定Setter */
    public void setNearStationDists(String[] dists){
        this.nearStationDists = dists;
    }

    /** データ取得Getter */
    public String[] getNearStationDists(){
        return nearStationDists;
    }

    public Integer getIconResId(){ return iconResId; }

    public void setIconResId(Integer iconResId){
        this.iconResId = iconResId;
    }

    public String[] getImageUrls(){ return imageUrls; }

    public void setImageUrls(String[] imageUrls){
        this.imageUrls = imageUrls;
    }

    /**
     * Returns null when no image list is set or when num fails the range check below.
     */
    public String getImageUrl(int num){
        if(imageUrls == null){
            return null;
        }
        if(num > 0 && num < imageUrls.length){
            return imageUrls[num];
        }
        return null;
    }

    public String getPoiCode(){ return poiCode; }

    public void setPoiCode(String poiCode){
        this.poiCode = poiCode;
    }

    public String getPrefName(){ return prefName; }

    public String getCityName(){ return cityName; }

    /**
     * The phonebook link needs all three codes; e.g. category2Code "A", cityCode "B", poiCode "C"
     * gives ".../phonebook/A/B/C/". Failing that, a station spot gets the station link, and any
     * other spot gets null.
     */
    public String getPhonebookUrl() {
        if(category2Code != null && cityCode != null && poiCode != null){
            String url =
                    "http://www.maps.example/smp/phonebook/" +
                    category2Code + "/" +
                    cityCode + "/" +
                    poiCode + "/";
            return url;

        } else if(isStation){
            String url = "http://www.maps.example/station/" + poiCode + "/";
            return url;
        }
        return null;
    }

    public LatLng getPoint(){ return point; }

    public void setPoint(LatLng point){
        this.point = point;
    }

    public String getPoiName(){ return poiName; }

    public void setPoiName(String poiName){
        this.poiName = poiName;
    }

    public void setCategoryName(String categoryName){
        this.categoryName = categoryName;
    }

    public String getCategoryName(){ return categoryName; }

    @Override
    public String toString(){
        return getPoiName();
    }

    public String getMapUrl(int zoom){
        // point must be non-null here, otherwise this throws NullPointerException.
        double lon = point.getLongitude();
        double lat = point.getLatitude();
        // The poi parameter is added only when getPhonebookUrl returns a link, so a spot with a
        // poiCode but no category2Code or cityCode, and not a station, gets a bare map link.
        String poiPhrase = getPhonebookUrl() == null ? "" : "poi="+poiCode;
        // Locale.US keeps the decimal separator a period on any device locale; e.g. lat 35.681236,
        // lon 139.76712, zoom 16 give "m2/35.68124,139.76712,16/" followed by the poi part.
        String url = String.format(Locale.US, "https://www.maps.example/m2/%.5f,%.5f,%d/%s",
                lat, lon, zoom, poiPhrase);
        return url;
    }

    /**
     * Joins the station names with "/", e.g. {"A","B","C"} gives "A/B/C"; returns null when no
     * names are set and "" for an empty array.
     */
    public String getNearStationsText(){
        if(nearStationNames == null){
            return null;
        }
        String text = "";
        for(int i=0; i < nearStationNames.length; i++){
            if(i > 0){
                text = text + "/" + nearStationNames[i];
            } else {
                text = nearStationNames[i];
            }
        }
        return text;
    }

    public void setRawJson(String json){
        this.rawJson = json;
    }

    public String getRawJson(){
        return rawJson;
    }
}
