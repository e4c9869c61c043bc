package jp.co.belralor.android.app.maps.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class CanvasUtil {

	/**
	 * Drawable をCanvasに描画します。
	 * <br>Drawable の { @link Drawable#setBounds(int, int, int, int) } による中心位置は
	 * アイコンの中心に重なります。
	 * @param canvas
	 * @param mapboxMap
	 * @param geoPoint
	 * @param image
	 */
	public static void drawItem(Canvas canvas, MapboxMap mapboxMap, LatLng geoPoint, Drawable image) {
		PointF point = mapboxMap.getProjection().toScreenLocation(geoPoint);

		drawItem(canvas, point.x, point.y, image);
	}

	/**画面上の座標で直接画像を描画します。
	 * @param canvas
	 * @param x 画面上での画像位置ｘ座標
	 * @param y 画面上での画像位置y座標
	 * @param image
	 */
	public static void drawItem(Canvas canvas, float x, float y, Drawable image) {
		// Points beyond ±16000 px on either axis are not drawn.
		float limit = 16000f;

		//上下左右の制限範囲外は処理を行わない
		if ((x > limit) || (y > limit) || (x < -limit) || (y < -limit)) {
			return;
		}

		//回転角度を取得
		float angle = getDegreeFromCanvas(canvas);
		// Rotating back by the canvas angle around the point keeps the icon upright. Translating
		// then puts the drawable's bounds origin on the point.
		canvas.save();

		//canvas を -angle回転
		canvas.rotate(-angle, x, y);
		canvas.translate(x, y);	//座標を変更

		//アイテム描画
		image.draw(canvas);
		canvas.restore();

	}

	/**
	 * Reads the rotation from the matrix. For a 30° rotation, MSCALE_X ≈ 0.866 gives acos 30°, and
	 * MSKEW_X is -0.5, so the sign stays positive.
	 */
	private static float getDegreeFromCanvas(Canvas canvas) {
		float[] v = new float[9];
		canvas.getMatrix().getValues(v);

		double rad = Math.acos(v[Matrix.MSCALE_X]);

		if (v[Matrix.MSKEW_X] > 0) {
			rad *= -1;
		}

		return (float) Math.toDegrees(rad);
	}

	/**
	 * Drawable をロケーションアイコンのような状態にします<br/>
	 * Drawable の { @link Drawable#setBounds(int, int, int, int) } による中心位置は
	 * アイコン下部の地点になります。
	 * @param drawable
	 * @param centerTip 中心位置を地点とするなら -1
	 */
	public static void boundCenterBottom(Drawable drawable, int centerTip) {
		// Example: a 21x30 image with centerTip 0 gets bounds (-10, -30, 11, 0), so its bottom
		// center sits at the origin.
		int dwRad = drawable.getIntrinsicWidth() / 2;
		drawable.setBounds(-dwRad, centerTip - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth()
				- dwRad, centerTip);
	}

	/**
	 * Drawable をロケーションアイコンのような状態にします<br/>
	 * Drawable の { @link Drawable#setBounds(int, int, int, int) } による中心位置は
	 * アイコンの中心点になります
	 * @param drawable
	 */
	public static void boundCenter(Drawable drawable) {
		// Example: 21x30 gives (-10, -15, 11, 15). With odd sizes the extra pixel falls to the
		// right and bottom.
		int dwRad = drawable.getIntrinsicWidth() / 2;
		int dhRad = drawable.getIntrinsicHeight() / 2;
		drawable.setBounds(-dwRad, -dhRad, drawable.getIntrinsicWidth() - dwRad,
				drawable.getIntrinsicHeight() - dhRad);
	}
}
