/*
 * Lists the elements a spot can show, each with a display name, a text color and drawable resource
 * ids set in its constant body. getElementByIndex turns a number from the spots CSV into a
 * constant. getPinIcon asks LaplaceCpData for the spot's element at the latest server time and
 * returns that element's map pin.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.Date;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.CanvasUtil;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;

public enum LaplaceElement {


	H {
		{
         text = "水素";
         symbol = "H";
         textColor = Color.parseColor("#d6e0e2");

         pinResId = R.drawable.pin_h;
         symbolResId = R.drawable.img_point_h;
         spotRaderResId = R.drawable.spot_h_sel;
         getBtnId = R.drawable.btn_get_h;
		}
	},
	O {
		{
			text = "酸素";
			symbol = "O";
	        textColor = Color.parseColor("#ff5c5c");

	        pinResId = R.drawable.pin_o;
	        symbolResId = R.drawable.img_point_o;
			spotRaderResId = R.drawable.spot_o_sel;
			getBtnId = R.drawable.btn_get_o;
		}
	},
	S {
		{
			text = "硫黄";
			symbol = "S";
	        textColor = Color.parseColor("#de8e0a");

	        pinResId = R.drawable.pin_s;
	        symbolResId = R.drawable.img_point_s;
	        spotRaderResId = R.drawable.spot_s_sel;
	        getBtnId = R.drawable.btn_get_s;
		}
	},
	C {
		{
			text = "炭素";
			symbol = "C";
		    textColor = Color.parseColor("#967b76");

		    pinResId = R.drawable.pin_c;
		    symbolResId = R.drawable.img_point_c;
		    spotRaderResId = R.drawable.spot_c_sel;
		    getBtnId = R.drawable.btn_get_c;
		}
	};

	  public String text = "";
	  public String symbol = "";
	  public int textColor;
	  public int pinResId;
	  public int symbolResId;

	  /**
	   * Filled lazily by getPinIcon and then shared by every spot of this element.
	   */
	  public Drawable icon = null;
	  public int spotRaderResId;
	  public int getBtnId;

	  /**
	   * Only the exact strings "1" to "4" match; padded or other values give null, which the spots
	   * map stores for that group.
	   */
	  public static LaplaceElement getElementByIndex(String index) {
		// CSV上の番号から元素を返す
		switch (index) {
		case "1":
			return H;
		case "2":
			return O;
		case "3":
			return S;
		case "4":
			return C;
		default:
			return null;
		}

	}

	public static Drawable getPinIcon(TohoCpSpot spot, Context context) {
		// null -> nomalPin: CSV読み込み直後などelementが取れない場合
		Date serverTime = TohoCpServerTimeManager.getInstance().getLatest();
		// Falls back to the device clock when no server time has been received yet.
		LaplaceElement element = LaplaceCpData.getLaplaceElement(spot, serverTime != null ? serverTime : new Date());

		// A new default pin is loaded on every call that has no element; it is not cached.
		if (element == null) {
			return context.getResources().getDrawable(R.drawable.pin_nomal);
		}

		// The pin is loaded and centered only once, the first time any spot needs it; later calls
		// return the same drawable.
		if (element.icon == null) {
			element.icon = context.getResources().getDrawable(element.pinResId);
			CanvasUtil.boundCenter(element.icon);
		}

		return element.icon;
	}
}
