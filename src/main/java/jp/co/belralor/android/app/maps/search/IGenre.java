package jp.co.belralor.android.app.maps.search;

/**
 * ジャンル情報共通
 *
 */
public interface IGenre {
	
	/**
	 * ジャンル名を取得する
	 * @return
	 */
	public String getName();

}
