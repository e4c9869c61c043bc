/*
 * Realm row for one top-level genre: a code and a display name, both "" rather than null by
 * default, exposed through IGenreInfo.
 */
package jp.co.belralor.android.app.maps.search;

import io.realm.RealmObject;

/**
 * 大ジャンル（category level 1）。GenreManagerがRealm(category_name.realm)にキャッシュする。
 */
public class GenreInfo extends RealmObject implements IGenreInfo {

    private String code = "";                  // category_code
    private String name = "";                  // category_name

    /**
     * Realm needs a public no-argument constructor to build rows.
     */
    public GenreInfo() {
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
}
