/*
 * Map control overlay: a FrameLayout that inflates four image buttons, passes their clicks to a
 * CallBacks receiver and swaps button images to match the map and location state. Zoom images
 * compare the camera zoom with the map's limits, the location button follows the app's location
 * setting and the LocationStateManager state, and visibility follows user settings. Callers
 * refresh it through update and updateButtonsVisibility.
 */
package jp.co.belralor.android.app.maps.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.belralor.android.app.maps.LocationStateManager;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;

public class MapButtons extends FrameLayout implements View.OnClickListener {

	/**
	 * Receiver for the four button taps; each method gets the tapped view.
	 */
	public interface CallBacks {

		void onZoomInButtonClicked(View view);

		void onZoomOutButtonClicked(View view);

		void onGPSButtonClicked(View view);

		void onCircleButtonClicked(View view);

	}

	private Context context;
	private MapViewManager mapViewManager;
	private CallBacks callbacks;
	private ImageView zoomInButton, zoomOutButton, gpsButton, circleButton;

	public MapButtons(Context context) {
		super(context);
	}

	public MapButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor inflates the layout and sets the fields; the other two leave the
	 * buttons and callbacks null, so the click and update methods need an instance built here.
	 */
	public MapButtons(Context context, MapViewManager mapViewManager, CallBacks callbacks) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.map_buttons, null);
		addView(view);

		this.context = context;
		this.mapViewManager = mapViewManager;
		this.callbacks = callbacks;

		zoomInButton = (ImageView) view.findViewById(R.id.zoomInButton);
		zoomInButton.setOnClickListener(this);
		zoomOutButton = (ImageView) view.findViewById(R.id.zoomOutButton);
		zoomOutButton.setOnClickListener(this);

		gpsButton = (ImageView) view.findViewById(R.id.gpsButton);
		gpsButton.setOnClickListener(this);

		circleButton = (ImageView) view.findViewById(R.id.circleButton);
		circleButton.setOnClickListener(this);

		updateButtonsVisibility();
	}

	@Override
	public void onClick(View view) {
		// Matched by identity against the stored buttons; clicks from any other view are ignored.
		if (view == zoomInButton) {
			callbacks.onZoomInButtonClicked(view);
		} else if (view == zoomOutButton) {
			callbacks.onZoomOutButtonClicked(view);
		} else if (view == gpsButton) {
			callbacks.onGPSButtonClicked(view);
		} else if (view == circleButton) {
			callbacks.onCircleButtonClicked(view);
		}
	}

	public void updateZoomButtons() {
		// The map may not exist yet; until it does, the zoom images stay as they are.
		if (mapViewManager.getMapboxMap() == null) {
			return;
		}
		updateZoomButtons(mapViewManager.getMapboxMap().getCameraPosition().zoom);
	}

	public void updateZoomButtons(double zoom) {
		if (mapViewManager.getMapboxMap() == null) {
			return;
		}
		// Zoom-in shows its disabled image at or above the maximum, e.g. zoom 20 with maximum 20,
		// and zoom-out does the same at or below the minimum; each is checked on its own.
		if (zoom >= mapViewManager.getMapboxMap().getMaxZoomLevel()) {
			zoomInButton.setImageResource(R.drawable.btn_zoomin_none);
		} else {
			zoomInButton.setImageResource(R.drawable.btn_zoomin_conf);
		}

		if (zoom <= mapViewManager.getMapboxMap().getMinZoomLevel()) {
			zoomOutButton.setImageResource(R.drawable.btn_zoomout_none);
		} else {
			zoomOutButton.setImageResource(R.drawable.btn_zoomout_conf);
		}

	}

	public void updateButtonsVisibility() {
		// INVISIBLE rather than GONE keeps each hidden button's space in the layout.
		zoomInButton.setVisibility(MyUtils.isShowingZoomButton(getContext()) ? VISIBLE : INVISIBLE);
		zoomOutButton.setVisibility(MyUtils.isShowingZoomButton(getContext()) ? VISIBLE : INVISIBLE);
		circleButton.setVisibility(MyUtils.isShowingCircleButton(getContext()) ? VISIBLE : INVISIBLE);
	}

	public void updateGPSButton() {
		if (!MyUtils.getUseGPS(context)) {
			gpsButton.setImageResource(R.drawable.btn_here_conf);
			// With location turned off in settings, the button shows the default image at alpha 80
			// of 255 and the state is not consulted; the else branch restores full opacity.
			gpsButton.setAlpha(80);
			return;
		} else {
			gpsButton.setAlpha(255);
		}

		LocationStateManager.State state = LocationStateManager.getInstance().getState();
		switch (state) {
			case NO_LOCATION:
				gpsButton.setImageResource(R.drawable.btn_here_conf);
				break;

			case SHOW_LOCATION:
            // Showing and following share one image; any state not listed keeps the current image.
            case FOLLOW_LOCATION:
				gpsButton.setImageResource(R.drawable.btn_here3_conf);
				break;

			case ROTATING:
				gpsButton.setImageResource(R.drawable.btn_here2_conf);
				break;

			default:
				break;
		}
	}

	/**
	 * Refreshes the zoom and location images but not visibility, which updateButtonsVisibility
	 * handles.
	 */
	public void update() {
		updateZoomButtons();
		updateGPSButton();
	}

}
