/*
 * Awards campaign points at a spot and shows a popup summarizing them. The two static entry points
 * look up the day's element for the spot and date, and return silently when there is none.
 * Otherwise they read the point amount, log two analytics events, credit the points through
 * LaplacePointsManager, and then build and show the popup. The private constructor only stores its
 * arguments and an empty full-size frame. showGottenView inflates the content into that frame,
 * fills it from the shared points manager, wires the buttons and displays it over the root view.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.ImageButtonUtil;
import jp.co.belralor.android.app.maps.tohocp.LaplaceCpData;
import jp.co.belralor.android.app.maps.tohocp.LaplaceElement;
import jp.co.belralor.android.app.maps.tohocp.LaplacePointsManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class PointGetPopupViewLaplace extends PopupWindow {

	private Fragment fragment;
	private int gainPoints;
	private View rootView;
	private FrameLayout frame;
	private boolean forTwitter;
	private Date date;
	private TohoCpSpot spot;
	private boolean bonus;
	private LaplaceElement elem;
	
    public static void executeGetPoint(Fragment fragment, TohoCpSpot spot, View rootView, Date date) {

    	LaplaceElement elem = LaplaceCpData.getLaplaceElement(spot, date);
    	//その日にポイント取得できるスポットでなければ無視
    	if (elem == null) {
    		return;
    	}
    	
    	// The point value is looked up separately from the element. A value of 2 is what marks the
    	// award as a bonus further down.
    	int gp = LaplaceCpData.getPointOfSpot(spot, date);

		{
			MyGATracker.DEFAULT.trackEvent(
					"ラプラスの魔女", "ポイント取得（スポット集計）", 
					spot.getCode() + "：" + spot.prefName + "：" + spot.getName(), 1L);
		}
		{
			MyGATracker.DEFAULT.trackEvent(
					"ラプラスの魔女", "ポイント取得（取得ポイント）",
					elem.name() + ":" + gp + "pt", 1L);
		}

		// Points are credited before the popup is built, so the totals it shows already include
		// this award.
		LaplacePointsManager.getInstance().obtainPointsAtSpot(gp, elem, spot, date);

		new PointGetPopupViewLaplace(fragment, spot, gp, rootView, date, false, 
				(gp == 2) ).showGottenView();
		
	}

    public static void executeGetPointByTweet(Fragment fragment, TohoCpSpot spot, View rootView, Date date) {
    	
    	LaplaceElement elem = LaplaceCpData.getLaplaceElement(spot, date);
    	//その日にポイント取得できるスポットでなければ無視
    	if (elem == null) {
    		return;
    	}
    	
    	int gp = LaplaceCpData.getPointOfSpot(spot, date);

		{
			MyGATracker.DEFAULT.trackEvent(
					"ラプラスの魔女", "Tweetポイント取得（スポット集計）", 
					spot.getCode() + "：" + spot.prefName + "：" + spot.getName(), 1L);
		}
		{
			MyGATracker.DEFAULT.trackEvent(
					"ラプラスの魔女", "Tweetポイント取得（取得ポイント）",
					elem.name() + ":" + gp + "pt", 1L);
		}

		LaplacePointsManager laplacePoints = LaplacePointsManager.getInstance();
		// Same flow as executeGetPoint, except that the credit goes through tweetAndGetPointAtSpot
		// and the popup is built in Twitter mode.
		laplacePoints.tweetAndGetPointAtSpot(gp, elem, spot, date);

		new PointGetPopupViewLaplace(fragment, spot, gp, rootView, date, true,
				(gp == 2) ).showGottenView();
	}
    
    
    private PointGetPopupViewLaplace(Fragment fragment, TohoCpSpot spot, int gainPoints, View rootView, Date date, boolean forTwitter, boolean bonus) {
    	super(fragment.getActivity());

    	this.fragment = fragment;
		this.gainPoints = gainPoints;
		this.rootView = rootView;
		this.forTwitter = forTwitter;
		this.date = date;
		this.spot = spot;
		this.bonus = bonus;
		// The element is looked up again from spot and date rather than passed in. showGottenView
		// treats a null result as image resource 0.
		this.elem = LaplaceCpData.getLaplaceElement(spot, date);
		
		android.widget.FrameLayout.LayoutParams flp;
		
		frame = new FrameLayout(fragment.getActivity());
		flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(flp);
		
		this.setContentView(frame);

    }

    public void showGottenView() {
    	
    	View gottenView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.tohocp_popup_pointget_laplace, null);
    	frame.addView(gottenView);

		// 1pt・2pt以外ではレイアウトの画像のまま
		ImageView labelImage = (ImageView)gottenView.findViewById(R.id.pointGetLabelImage);
		// With forTwitter set, 1 point shows the tweet gain image and 2 points the tweet double
		// image; otherwise the plain and double-gain images are used.
		if (gainPoints == 1) {
			labelImage.setImageResource(forTwitter ? R.drawable.img_twitterget : R.drawable.img_pointget);
		} else if (gainPoints == 2) {
			labelImage.setImageResource(forTwitter ? R.drawable.img_twitterget_2 : R.drawable.img_nibaiget);
		}

		((ImageView)gottenView.findViewById(R.id.elementLabelImage)).setImageResource(
				elem == null ? 0 : elem.symbolResId
				);

		
    	((TextView)gottenView.findViewById(R.id.pointTextH)).setText(
    			"" + LaplacePointsManager.getInstance().getAvailablePt(LaplaceElement.H));
    	((TextView)gottenView.findViewById(R.id.pointTextO)).setText(
    			"" + LaplacePointsManager.getInstance().getAvailablePt(LaplaceElement.O));
    	((TextView)gottenView.findViewById(R.id.pointTextS)).setText(
    			"" + LaplacePointsManager.getInstance().getAvailablePt(LaplaceElement.S));
    	((TextView)gottenView.findViewById(R.id.pointTextC)).setText(
    			"" + LaplacePointsManager.getInstance().getAvailablePt(LaplaceElement.C));
    	
    	// The tweet prompt area appears only for ordinary awards and is removed after a tweet
    	// award.
    	gottenView.findViewById(R.id.twitterViews).setVisibility(forTwitter ? View.GONE : View.VISIBLE);
    	
    	//======================================================
    	//閉じるボタンの準備
		gottenView.findViewById(R.id.closeButton).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
		gottenView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing check makes a repeated tap harmless once the popup is already
				// gone.
				if (isShowing()) {
					dismiss();
				};				    				
			}
		});
		
	    //======================================================
		//twitter投稿ボタンの準備
		gottenView.findViewById(R.id.twitterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				};				    				
				
				{
					MyGATracker.DEFAULT.trackEvent("ラプラスの魔女",
							"ポイントゲット画面：Twitter投稿ボタン", "タップ", 1L
					);
				}
				// The popup closes first; then the tap is logged and the tweet for this spot and
				// date is started from the fragment.
				TohoCampaignUtil.tweet(fragment, spot, date);
			}
		});
		//======================================================
		
    	show();
	}

	private void show() {
    	this.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.tohocp_popup_background));
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        // The height copies the root view's current height, so the root must already be laid out.
        // A root of height 0 would give a zero-height popup.
        this.setHeight(this.rootView.getHeight());
        
        // With a background drawable, outside touches enabled and focus set, a touch outside the
        // popup or the back key dismisses it. It is placed at the bottom of the root view's
        // window.
        this.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

	
}
