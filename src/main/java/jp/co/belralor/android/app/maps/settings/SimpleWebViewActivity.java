/*
 * Shows a title and loads a URL, both taken from the launching Intent's extras. Missing extras
 * leave the layout's default title and a blank WebView.
 */
package jp.co.belralor.android.app.maps.settings;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.EdgeToEdgeActivity;
import jp.co.belralor.android.app.maps.R;

/** 受け取ったタイトルとURLを表示する単純なWebView画面 */
public class SimpleWebViewActivity extends EdgeToEdgeActivity {
	
	/**
	 * Callers must use these keys with putExtra; SettingsTopActivity does so for the library list.
	 */
	public static final String SIMPLE_WEB_VIEW_TITLE = "title";
	public static final String SIMPLE_WEB_VIEW_URL = "url";
	
	private WebView webView;
	private String title;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_webview_layout);

		TextView titleTV = (TextView) findViewById(R.id.simple_webview_title_text);
		
		{
			Bundle bundle = getIntent().getExtras();
			// The bundle is null when the activity starts with no extras; title and url then stay
			// null.
			if(bundle != null)	title = bundle.getString(SIMPLE_WEB_VIEW_TITLE);
			if(bundle != null)	url = bundle.getString(SIMPLE_WEB_VIEW_URL);
			if(title != null)		titleTV.setText(title);
		}

		webView = (WebView)findViewById(R.id.simpleWebView);
		// The URL is loaded only here in onCreate, and the back button finishes the whole
		// activity.
		if(url != null) webView.loadUrl(url);
	}
	
	/**
	 * 戻るボタン押下時
	 */
	public void onClickBackButton(View v) {
		finish();
	}
}
