/*
 * Realm row for one second-level genre: code, display name and the parent genre's code, each ""
 * rather than null by default.
 */
package jp.co.belralor.android.app.maps.search;

import io.realm.RealmObject;

/**
 * 小ジャンル（category level 2）。parentCodeは親の大ジャンル(GenreInfo)のコード。
 * GenreInfoを継承しない（KeywordSearchListItemUtilがinstanceof GenreInfoで大ジャンルを見分ける）。
 */
public class SmallGenreInfo extends RealmObject implements IGenreInfo {

    private String code = "";                  // category_code
    private String name = "";                  // category_name
    /**
     * Stays "" until setParentCode is called, so a row built without a parent has an empty link,
     * not null.
     */
    private String parentCode = "";            // parent

    /**
     * Realm needs a public no-argument constructor to build rows.
     */
    public SmallGenreInfo() {
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }
}
