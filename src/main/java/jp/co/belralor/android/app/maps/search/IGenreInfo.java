/*
 * Genre that also carries a code, used to build category search clauses.
 */
package jp.co.belralor.android.app.maps.search;

/**
 * ジャンルの情報を取得
 *
 */
public interface IGenreInfo extends IGenre {
	
	public String getCode();

}
