/*
 * Shows a campaign announcement dialog that takes its layout from the CampaignInfo and its texts
 * and options from a DialogType constant. onCreate styles the window, fills the four text views
 * through setText, and wires the close button, the detail button and the hide checkbox. The detail
 * button can open the campaign detail page through CampaignManager, and the checkbox writes its
 * state back through CampaignInfo.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfo;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;

public class CampaignStartDialog extends Dialog {

	private CampaignInfo campaignInfo;
	private CampaignStartDialog.DialogType dialogType;
	
	public CampaignStartDialog(Context context, CampaignInfo campaignInfo, 
			CampaignStartDialog.DialogType dialogType
			) {
		super(context);
		this.campaignInfo = campaignInfo;
		this.dialogType = dialogType;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because window features can't be requested once
		// content is added. The transparent background lets the layout draw its own frame, and the
		// dim flag shades the screen behind it at half strength.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
    
		setContentView( campaignInfo.getDialogLayoutResID() );
		
		setText(R.id.title_text, dialogType.title);
		// topText holds HTML markup, so it is parsed into styled text. An empty string parses to
		// empty text, which setText then hides, as happens for NORMAL.
		setText(R.id.top_text, Html.fromHtml(dialogType.topText));
		setText(R.id.main_text, dialogType.mainText);
		setText(R.id.tohocp_detail_btn, dialogType.buttonTitle);

		{
			View v = findViewById(R.id.chk_layout);
			// Only NORMAL sets useChkBox, so the other types remove the checkbox row from the
			// layout entirely.
			v.setVisibility(dialogType.useChkBox ? View.VISIBLE : View.GONE);
		}
		 
		//ダイアログクローズボタン
		{
			View dialogCloseBtn = this.findViewById(R.id.dialog_close);
			dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CampaignStartDialog.this.cancel();
				}
			});
		}
		{
			findViewById(R.id.tohocp_detail_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel rather than dismiss, so any cancel listener runs. No constant changes
					// openDetailByBtn from true, so the detail page currently always opens here.
					CampaignStartDialog.this.cancel();
					if (CampaignStartDialog.this.dialogType.openDetailByBtn) {
						CampaignManager.openCampaignDetailPageForWebView(
								MainActivityBase.instance, campaignInfo
								);
					}
				}
			});			
		}
		{
	        ((CheckBox)this.findViewById(R.id.chk_hide)).setChecked(false);
			// The box starts unchecked on each creation, and each tap stores the new checked state
			// right away rather than when the dialog closes.
			findViewById(R.id.chk_hide).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chk = (CheckBox)v;
					campaignInfo.saveStartDialogChecked(chk.isChecked());					
				}
			});
		}
	}

	private void setText(int rid, CharSequence str) {
		// Null or empty text hides the view with GONE so it takes no space. The text is still
		// assigned afterward.
		if (str == null || str.length() == 0) {
			this.findViewById(rid).setVisibility(View.GONE);			
		}
		((TextView)findViewById(rid)).setText(str);
	}
	
	/**
	 * Each constant overrides the default field values below in its own instance initializer
	 * block. The fields are package-private and are read directly by onCreate.
	 */
	public static enum DialogType {
		/**
		 * 通常のキャンペーン開始の案内 
		 */
		NORMAL {
			{
				title = "キャンペーン開催中！";
				topText = "";
				mainText = "｢劇場版七つの大罪 天空の囚われ人｣公開を記念して、豪華賞品が当たるキャンペーンを開催中。"
						+ "全国の「七つの大罪スポット」を探し、ポイントを集めよう！";
				buttonTitle = "詳しくはこちら";
				
				useChkBox = true;
			}
		},
		//七つの大罪期間案内
		CP_MOVIE {
			{
				title = "キャンペーン開催中！";
				topText = "<font color=\"#99904\">映画公開記念</font><br><font color=\"#11b2ed\"><b>8/18〜9/2の間、スポットでの</b></font><br><font color=\"#11b2ed\"><bold><big>獲得ポイント２倍！</big></bold></font>";
				mainText = "全国の「七つの大罪スポット」を探して、ポイントを集めよう！";
				buttonTitle = "詳しくはこちら";
			}
		},
		//七つの大罪ランキング投票終了案内
		RANKING_INFO {
			{
				title = "キャンペーン開催中！";
				topText = "<font color=\"#967949\">映画館ポイントランキング</font><br><font color=\"#b94545\"><b><big>投票受付を終了しました！</big></b></font>";
				mainText = "たくさんの投票ありがとうございました。プレゼントの応募はまだまだ受付中！引き続き、キャンペーンをお楽しみください！";
				buttonTitle = "詳しくはこちら";
			}
		}
		;
		String title = "";
		String topText = "";
		String mainText = "";
		String buttonTitle = "OK";
		boolean useChkBox = false;
		boolean openDetailByBtn = true;
	}
}
