package jp.co.belralor.android.app.maps.route;

/**
 * BASE holds parameters shared by every request, and find always merges it beneath WALK or DRIVE.
 */
public enum RouteType {
	BASE, // 共通リクエストパラメータ
	WALK, // 徒歩ルート
	DRIVE // 車
}
