package jp.co.belralor.android.app.maps.spot;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.task.AddressGetTask;

/**
 * プレスピンを表すクラス。
 */
public class PressedSpot extends BaseSpot {
	
	/** 住所取得済みの場合はtrue, 未の場合およびエラーの場合はfalse */
	private boolean hasGottenAddress;
	

	/**
	 * プレスピンのコンストラクタ。
	 * @param c 経緯度
	 */
	public PressedSpot(LatLng c) {
		super(c, "住所不明");
		hasGottenAddress = false;
	}
	
	/**
	 * プレスピンのコンストラクタ。
	 * @param c 経緯度
	 * @param address プレスピン名
	 */
	public PressedSpot(LatLng c, String address) {
		super(c, address);
		// Even with a name given, the address counts as not yet fetched.
		hasGottenAddress = false;
	}

	/**
	 * プレスピンのコードを取得する
	 * Solrコードがないために作られた擬似的なコードを返す
	 * @return 擬似コード。フォーマットはPOINT:緯度,経度
	 */
	public String getCode() {
		// Built from the full double coordinates, e.g. POINT:35.0,139.5, so two pins at the same
		// position share a code.
		return "POINT:" + geoPoint.getLatitude() + "," + geoPoint.getLongitude();
	}

	/**
	 * プレスピンのコンストラクタ。
	 * @param c 経緯度
	 * @param name プレスピン名
	 * @param hasGottenAddress 住所取得済みかどうか
	 */
	public PressedSpot(LatLng c, String name, boolean hasGottenAddress) {
		super(c, name);
		this.hasGottenAddress = hasGottenAddress;
	}
	
	/**
	 * 住所取得リスナ
	 */
	public interface OnGetAddressListener {
		
		/**
		 * 住所取得完了時に実行される。
		 * @param spot プレスピンのインスタンス
		 */
		public void onGetAddress(PressedSpot spot);
	}
	
	/**
	 * 住所の取得を開始する。
	 * @param listener リスナ
	 */
	public void startGetAddress(final OnGetAddressListener listener) {
		// Placeholder shown until the task's callback replaces the name.
		name = "住所取得中...";
		AddressGetTask task = new AddressGetTask(new AddressGetTask.Listener() {
			@Override
			public void onAddressGet(String title) {
				String address = title;
				// An empty result is shown as 住所不明 but still counts as a gotten address.
				if (address.length() == 0) address = "住所不明";
				PressedSpot.this.name = address;
				PressedSpot.this.hasGottenAddress = true;
				
				// A null listener is allowed; the name and flag are still updated.
				if (listener != null) {
					listener.onGetAddress(PressedSpot.this);
				}
			}
		});
		task.execute(getGeoPoint());
	}
	
	/**
	 * 住所取得済みの場合はtrue, 未の場合およびエラーの場合はfalse
	 * @return 住所取得の有無
	 */
	public boolean hasGottenAddress() {
		return hasGottenAddress;
	}
	
	/**
	 * 生JSONとして空文字を返す。
	 */
	public String getRawJson() {
		return "";
	}
}
