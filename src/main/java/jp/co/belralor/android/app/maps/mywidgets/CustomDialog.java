/*
 * Base dialog with a transparent, dimmed-behind window, a custom layout with an optional title,
 * body text, and one button that cancels by default. Subclasses call super.onCreate first and may
 * then replace the button's text or listener. setOnClickListener and setButtonTitle use the button
 * field assigned in onCreate, so they only work once the dialog has been created, for example
 * after show().
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.WindowInsetsUtil;

public class CustomDialog extends Dialog {

	/** 閉じるボタン */
	private Button button;

	/** タイトルエリア */
	private String title;
	/** テキストエリア */
	private String text;

	/** CustomDialogコンストラクタ */
	public CustomDialog(Context context, String title, String text) {
		// Null arguments become empty strings, so the length check and setText in onCreate always
		// get a string.
		super(context);

		// null の要素を持たせるのを防ぐ。
		this.title = (title == null)? "" : title;
		this.text = (text == null)? "" : text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 背景を透明
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// 背景を暗くする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		//AttributeのdimAmountで背景の透明度を設定
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the content behind the dialog to half brightness.
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);

		//ダイアログの中身
		setContentView(R.layout.custom_dialog);

		// ダイアログの外枠にインセットを適用
		WindowInsetsUtil.applyWindowInsets(findViewById(R.id.custom_dialog));

		//タイトル
		TextView titleView = (TextView)findViewById(R.id.custom_dialog_title);
		 // タイトル文字列が空の場合はタイトルを表示しない。
		if(title == null || title.length() == 0){
			// An empty title removes the title view from the root LinearLayout; setText below
			// still runs on the detached view, which is no longer shown.
			LinearLayout customDialog = (LinearLayout)findViewById(R.id.custom_dialog);
			customDialog.removeView(titleView);
		}
		titleView.setText(title);

		TextView textView = (TextView) findViewById(R.id.custom_dialog_text);
		textView.setText(this.text);
		
		//閉じるボタン
		button = (Button) findViewById(R.id.custom_dialog_button);
		// Default action is a plain cancel; subclasses or setOnClickListener can replace it.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 「閉じる」ボタン押下時
				cancel();
			}
		});
	}

	/** Buttonへのリスナーセッター */
	public void setOnClickListener(View.OnClickListener listener) {
		// Requires onCreate to have run, since button is assigned there.
		button.setOnClickListener(listener);
	}

	/** ボタンのテキスト変更 */
	public void setButtonTitle(String title) {
		button.setText(title);
	}
}
