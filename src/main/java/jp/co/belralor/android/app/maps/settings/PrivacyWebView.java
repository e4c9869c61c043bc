/*
 * Hosts the privacy page in a WebView inside a full-screen dialog created only by showByDialog,
 * whose wrapping listener decides when the dialog closes. In agree mode the view shows an agree
 * footer for consent; otherwise it shows a back button. The back button and the hardware back key
 * both step through page history and report cancel once there is none. The WebViewClient keeps
 * navigation in the view only for the cookie page, turns the custom opt-out links into telemetry
 * and analytics settings, sends other links to an external browser, and on a load error shows a
 * message and cancels after a second.
 */
package jp.co.belralor.android.app.maps.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.WindowInsetsUtil;

public class PrivacyWebView extends FrameLayout {
	
	public interface Listener {
		public void onCancel();
		public void onAgree();
	}
	
	/**
	 * When true the agree footer is shown and the back button starts hidden.
	 */
	private boolean mAgreeMode;
	private Listener mListener;
    private WebView webview;
	
	private PrivacyWebView(Context context, boolean agreeMode, Listener listener) {
		super(context);
		
		View v = View.inflate(context, R.layout.privacy_webview_layout, this);
		v.findViewById(R.id.footer_privacy_agree).setVisibility(agreeMode ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.button_back).setVisibility(agreeMode ? View.GONE : View.VISIBLE);
        webview = (WebView)v.findViewById(R.id.webview);

		mAgreeMode = agreeMode;
		mListener = listener;

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(client);
        // Clearing the cache before loadUrl makes the page load afresh each time the view is
        // built.
        webview.clearCache(true);
        webview.loadUrl(FlavorConfig.PRIVACY_URL);
	
        v.findViewById(R.id.button_privacy_agree).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onAgree();
			}
		});
        
        v.findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	/**
	 * Steps back through WebView history first; only when there is none does it report cancel.
	 */
	private void back() {
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			mListener.onCancel();
		}
	}
	
    public static Dialog showByDialog(Context context, final boolean agreeMode, final Listener listener) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        final PrivacyWebView contents = new PrivacyWebView(context, agreeMode, new Listener() {
			@Override
			public void onCancel() {
				// In agree mode cancel leaves the dialog open and only notifies the caller;
				// otherwise it also dismisses.
				if (agreeMode == false) {
					dialog.dismiss();
				}
				if (listener != null) {
					listener.onCancel();
				}
			}
			
			@Override
			public void onAgree() {
				dialog.dismiss();
				if (listener != null) {
					listener.onAgree();
				}
			}
		});
        dialog.setContentView(contents);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowInsetsUtil.applyWindowInsets(contents);
        // Reacts only to the key-up of BACK, so one press calls back() once; other keys are left
        // to the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                	contents.back();
                	return true;
                }
                return false;
            }
        });

        dialog.show();

        return dialog;
    }
    
	private void openUrlByBrowser(final Context context, String url) {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Flavor.APPPASS asks for confirmation before leaving for an external site; other flavors
		// start the browser at once.
		if (FlavorConfig.flavor == Flavor.APPPASS) {
			new AlertDialog.Builder(context)
					.setTitle("外部サイトへの接続")
					.setMessage("App Pass外サイトへ接続します。よろしいですか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(intent);
						}
					})
					.setNegativeButton("いいえ", null)
					.show();
		} else {
			context.startActivity(intent);
		}
	}
	
  private WebViewClient client = new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {


          final Context context = getContext();
          // All other URLs are intercepted: the method returns true for them, so the WebView
          // itself never navigates there.
          if (url.contains("/f/privacy/cookie/?type=And%E5%9C%B0%E5%9B%B3%E3%83%9E%E3%83%94%E3%82%AA%E3%83%B3")) {
              // let the WebView load the cookie policy page itself
              return false;
          } else {
        	  // The mapbox prefix must be tested before the shorter optout prefix, which it also
        	  // matches.
        	  if (url.startsWith("mapionapp://optout.mapbox")) {
        		  if (MyUtils.isMapboxTelemetryEnabled(context)) {
        			  MyUtils.setMapboxTelemetryEnabled(context, false);
                      // Besides saving the setting, broadcasts MapboxTelemetryIntentString with
                      // the extra set to false so receivers of that intent learn the change.
                      Intent intent = new Intent(MapViewManager.MapboxTelemetryIntentString);
                      intent.putExtra(MapViewManager.MapboxTelemetryExtraString, false);
                      getContext().sendBroadcast(intent);
        			  
        			  Toast.makeText(context, "オプトアウトしました", Toast.LENGTH_SHORT).show();
        		  } else {
        			  Toast.makeText(context, "既にオプトアウト済です", Toast.LENGTH_SHORT).show();
        		  }
              } else if (url.startsWith("mapionapp://optout")) {
            	  String message = "オプトアウトしました";
            	  
            	  // The message reflects the stored preference before this tap; setOptOut(true) is
            	  // called either way.
            	  Boolean optOut = MyGATracker.getOptOutPref();
            	  if (optOut) {
            		  message = "既にオプトアウト済です";
            	  }
            	  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            	  MyGATracker.setOptOut(true);
        	  } else {
        		  openUrlByBrowser(context, url);
        	  }
          }
          return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
  		// The back button stays hidden only in agree mode with no history, so after following a
  		// link there is a way back.
  		findViewById(R.id.button_back).setVisibility((mAgreeMode == true && view.canGoBack() == false) ? GONE : VISIBLE);
  		((TextView)findViewById(R.id.title_webview)).setText("個人情報の取扱について");
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          // Replaces the failed page with plain text, then cancels through mListener after one
          // second; in agree mode that leaves the dialog open.
          view.loadData("通信エラーが発生しました。",
                  "text/plain; charset=utf-8", "utf-8");
          Toast.makeText(getContext(), "通信エラーが発生しました", Toast.LENGTH_LONG).show();
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  mListener.onCancel();
              }
          }, 1000);

      }
  };
}
