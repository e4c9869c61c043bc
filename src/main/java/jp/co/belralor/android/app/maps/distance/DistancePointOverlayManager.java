/*
 * Runs a two-point distance measurement on a Mapbox map. The first public dropPin call places a
 * start pin with a fixed "ここから" label. The second call places an end pin, draws a red line between
 * the pins and shows a bubble bitmap with the distance. A long click on either pin makes it
 * draggable: its icon changes, the line dims and the labels go. Dragging moves the matching line
 * end, and finishing restores the icon and rebuilds both labels with the new distance. Callers set
 * the views and map with the setters, then call prepareIconImages and enableDistancePointMode
 * before placing pins, because both managers are built only inside style-loaded callbacks.
 */
package jp.co.belralor.android.app.maps.distance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolLongClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.objects.Utils;

/**
 * Holds no constructor arguments; every collaborator comes from a chained setter that returns
 * this.
 */
public class DistancePointOverlayManager {

  private View clearButton;
  private Context context;
  private MapView mapView;
  private MapboxMap mapboxMap;

  /**
   * Maps each style image id to the Bitmap or Drawable registered under it, so the images can be
   * added again to a style; values of any other type are ignored on restore.
   */
  private Map<String, Object> imagesOnStyle = new HashMap<>();

  /**
   * Chooses which symbol slot the private dropPin creates or moves.
   */
  protected enum IconType {
    PIN_START,
    PIN_END,
    TEXT_DISTANCE,
    TEXT_KOKO,
  };

  /**
   * Constant placement per icon kind: the offset is x,y relative to the anchor, and pin is shared
   * by both pins. Only textKoko carries fixed text, which prepareIconImages paints into its
   * bitmap; the distance text is built at runtime.
   */
  static class IconAttrs {
    static class pin {
      static String iconId = "PIN_IMAGE";
      static Float[] iconOffset = {0.0f, 2.0f};
      static String iconAnchor = "bottom";
      static String text = null;
    }

    static class textDistance {
      static String iconId = "TEXT_DISTANCE";
      static Float[] iconOffset = {-20.0f, -50.0f};
      static String iconAnchor = "bottom-left";
      static String text = null;
    }

    static class textKoko {
      static String iconId = "TEXT_KOKO";
      static Float[] iconOffset = {-20.0f, -50.0f};
      static String iconAnchor = "bottom-left";
      static String text = "ここから";
    }
  }

 /**
  * Waits for the style to load, then adds every stored image asynchronously, so the ids used by
  * existing symbols resolve on that style.
  */
 public void restoreImagesOnStyle () {
    mapboxMap.getStyle(new Style.OnStyleLoaded() {
      @Override
      public void onStyleLoaded(@NonNull Style style) {
        for (Map.Entry<String, Object> e : imagesOnStyle.entrySet()) {
          if (e.getValue() instanceof Bitmap) {
            style.addImageAsync(e.getKey(), (Bitmap) e.getValue());
          } else if (e.getValue() instanceof Drawable) {
            style.addImageAsync(e.getKey(), (Drawable) e.getValue());
          }
        }
      }
    });
  }

  /**
   * One field per visible annotation; null means it is not on the map. The end pin exists only
   * after the start pin.
   */
  private Symbol symbolImageStart;
  private Symbol symbolImageEnd;
  private Symbol symbolTextStart;
  private Symbol symbolTextEnd;

  /**
   * Both pins switch to this id during a drag; iconIDforPin holds the same string as
   * IconAttrs.pin.iconId, so finishDragging returns a pin to its normal look.
   */
  private static final String iconIDforPinDragging = "PIN_IMAGE_DRAGGING";
  private static final String iconIDforPin = "PIN_IMAGE";

  /**
   * Creates the symbol for a slot or moves the existing one, then returns it after storing it in
   * its field; callers that assign the result back write the same reference. TEXT_DISTANCE always
   * builds a new bitmap and symbol because its text depends on the current distance.
   */
  private Symbol dropPin(IconType iconType, @NonNull LatLng latLng) {
    Symbol symbol = null;

    switch (iconType) {
      case TEXT_KOKO: {
        if (symbolTextStart == null) {
          symbolTextStart = createSymbol(latLng, IconAttrs.textKoko.iconOffset, IconAttrs.textKoko.iconAnchor, IconAttrs.textKoko.iconId);
          symbol = symbolTextStart;
        } else {
          symbolTextStart.setLatLng(latLng);
          symbol = symbolTextStart;
        }
        break;
      }
      case TEXT_DISTANCE: {
        Bitmap bitmap = null;
        // The old distance image is removed from the style before a new bitmap is added under the
        // same id.
        if (mapboxMap.getStyle().getImage(IconAttrs.textDistance.iconId) != null) {
          mapboxMap.getStyle().removeImage(IconAttrs.textDistance.iconId);
        }
        // The previous bitmap is no longer in the style, so it is recycled before the map entry is
        // replaced.
        if (imagesOnStyle.get(IconAttrs.textDistance.iconId) != null) {
          ((Bitmap) imagesOnStyle.get(IconAttrs.textDistance.iconId)).recycle();
        }

        // Inflated without a parent, so layout params are set here; WRAP_CONTENT makes the bitmap
        // only as large as the text.
        View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.distance_point_with_bubble_text, null);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView distanceText = view.findViewById(R.id.distance_bubble_text);
        // Reads the current line, so the line must already end at this position; the public
        // dropPin calls drawLineTo first for that reason.
        distanceText.setText(getDistanceText());
        bitmap = Utils.toBitmap(view);
        imagesOnStyle.put(IconAttrs.textDistance.iconId, bitmap);
        mapboxMap.getStyle().addImage(IconAttrs.textDistance.iconId, bitmap);
        symbolTextEnd = createSymbol(latLng, IconAttrs.textDistance.iconOffset, IconAttrs.textDistance.iconAnchor, IconAttrs.textDistance.iconId);
        symbol = symbolTextEnd;
        break;
      }
      case PIN_START:
        if (this.symbolImageStart == null) {
          this.symbolImageStart = createSymbol(latLng, IconAttrs.pin.iconOffset, IconAttrs.pin.iconAnchor, IconAttrs.pin.iconId);
          symbol = symbolImageStart;
        } else {
          symbolImageStart.setLatLng(latLng);
          symbol = symbolImageStart;
        }
        break;
      case PIN_END:
        if (this.symbolImageEnd == null) {
          this.symbolImageEnd = createSymbol(latLng, IconAttrs.pin.iconOffset, IconAttrs.pin.iconAnchor, IconAttrs.pin.iconId);
          symbol = symbolImageEnd;
        } else {
          symbolImageEnd.setLatLng(latLng);
          symbol = symbolImageEnd;
        }
        break;
    }
    return symbol;
  }

  /**
   * Needs symbolManager, which only exists after createSymbolManager's style callback has run.
   */
  private Symbol createSymbol(@NonNull LatLng latLng, @Nullable Float[] iconOffset, @Nullable String iconAnchor, @Nullable String iconImage) {
    SymbolOptions symbolOptions = new SymbolOptions().withLatLng(latLng)
            .withIconOffset(iconOffset)
            .withIconAnchor(iconAnchor)
            .withIconImage(iconImage);
    return symbolManager.create(symbolOptions);
  }

  private SymbolManager symbolManager;

  /**
   * Does nothing if a manager exists. Otherwise the manager is built when the style loads, so it
   * can still be null right after this returns. Overlap is allowed so a pin and its label at the
   * same point both show.
   */
  private void createSymbolManager() {
    if (symbolManager == null) {
      mapboxMap.getStyle(new Style.OnStyleLoaded() {
        @Override
        public void onStyleLoaded(@NonNull Style style) {
          symbolManager = new SymbolManager(mapView, mapboxMap, style);
          symbolManager.setIconAllowOverlap(true);
          symbolManager.setTextAllowOverlap(true);
          symbolManager.addClickListener(new OnSymbolClickListener() {
            @Override
            public void onAnnotationClick(Symbol symbol) {
              // Clicks within 400 ms after finishDragging are ignored.
              if (isAnnotationJustDragged) {
                return;
              }
              // Tapping any symbol ends a drag that is in progress.
              if (draggingSymbol != null) {
                finishDragging(draggingSymbol);
              }
              // Only the distance bubble fires the listener, which must have been set by then.
              if (symbol == symbolTextEnd) {
                onDetailAnnotationTappedListener.onDetailAnnotationTappedListener();
              }
              // A tap does not start dragging; only a long click does.
            }
          });
          symbolManager.addLongClickListener(new OnSymbolLongClickListener() {
            @Override
            public void onAnnotationLongClick(@NonNull Symbol symbol) {
              // Labels are never draggable; only the two pins are.
              if (symbol != symbolImageStart && symbol != symbolImageEnd) {
                return;
              }
              // Only one pin can be in drag mode; starting another ends the first.
              if (draggingSymbol != null) {
                finishDragging(draggingSymbol);
              }
              symbol.setDraggable(true);
              draggingSymbol = symbol;
              symbol.setIconImage(iconIDforPinDragging);
              symbolManager.update(symbol);
              if (line != null) {
                line.setLineOpacity(LINE_OPACITY_DRAGGING);
                lineManager.update(line);
              }
              // 開始点のTEXTは消す
              if (symbolTextStart != null && symbol == symbolImageStart) {
                symbolManager.delete(symbolTextStart);
                symbolTextStart = null;
              }
              // The distance bubble is always removed because either pin moving makes its number
              // stale; finishDragging recreates it.
              if (symbolTextEnd != null) {
                symbolManager.delete(symbolTextEnd);
                symbolTextEnd = null;
              }
            }
          });
          symbolManager.addDragListener(new OnSymbolDragListener() {

            @Override
            public void onAnnotationDragStarted(Symbol symbol) {
            }

            @Override
            public void onAnnotationDrag(Symbol symbol) {
              // The line exists only after both pins are placed. Index 0 is the start and index 1
              // the end, as drawLineTo builds it; only the dragged end is replaced.
              if (lineManager == null || line == null) {
                return;
              }
              if (symbol == symbolImageStart) {
                line.setLatLngs(Arrays.asList(symbol.getLatLng(), line.getLatLngs().get(1)));
              } else if (symbol == symbolImageEnd) {
                line.setLatLngs(Arrays.asList(line.getLatLngs().get(0), symbol.getLatLng()));
              } else {
                return;
              }
              lineManager.update(line);
            }

            @Override
            public void onAnnotationDragFinished(Symbol symbol) {
              finishDragging(symbol);
            }
          });
        }
      });
    }
  }

  /**
   * The line is drawn at 30% opacity while a pin is in drag mode.
   */
  private static final float LINE_OPACITY_DRAGGING = 0.3F;
  private static final float LINE_OPACITY_NORMAL = 1.0F;

  /**
   * Set for 400 ms after a drag ends so the click listener can ignore a late tap.
   */
  private boolean isAnnotationJustDragged;

  /**
   * Non-draggable symbols return at once, so repeated calls for one drag are no-ops. Example:
   * long-click the start pin, drag it and release; the icon and line opacity reset, the flag is
   * held for 400 ms, a "ここから" label is created at the new start and a fresh bubble is built at the
   * end pin.
   */
  private void finishDragging(@NonNull Symbol symbol) {
    if (symbol.isDraggable()) {
      symbol.setIconImage(iconIDforPin);
      symbol.setDraggable(false);
      draggingSymbol = null;

      if (line != null) {
        line.setLineOpacity(LINE_OPACITY_NORMAL);
        lineManager.update(line);
      }
    } else {
      return;
    }

    isAnnotationJustDragged = true;
    // The no-argument Handler uses the current thread's looper, so this must run on a looper
    // thread such as the main thread.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        isAnnotationJustDragged = false;
      }
    }, 400);

    if (symbol == symbolImageStart) {
      // The long click cleared symbolTextStart when the start pin was dragged, so a new label is
      // created here.
      symbolTextStart = dropPin(IconType.TEXT_KOKO, symbol.getLatLng());

      if (symbolImageEnd != null) {
        symbolTextEnd = dropPin(IconType.TEXT_DISTANCE, symbolImageEnd.getLatLng());
      }
    } else if (symbol == symbolImageEnd) {
      // symbolImageStart is not null here, because the end pin can only exist after the start pin.
      symbolTextStart = dropPin(IconType.TEXT_KOKO, symbolImageStart.getLatLng());

      symbolTextEnd = dropPin(IconType.TEXT_DISTANCE, symbol.getLatLng());
    }
  }

  /**
   * The spaces pad the bubble text on both sides.
   */
  private String getDistanceText() {
    return " ここまで" + MyUtils.distanceString(getDistance()) + " ";
  }

  /**
   * Straight-line distance between the first and last line points via LatLng.distanceTo; it is 0
   * when no line exists.
   */
  private double getDistance() {
    if (line == null) {
      return 0.0d;
    }
    return line.getLatLngs().get(0).distanceTo(line.getLatLngs().get(line.getLatLngs().size() - 1));
  }

  private LineManager lineManager;
  private Line line;

  /**
   * Asynchronous like createSymbolManager; lineManager stays null until the style has loaded.
   */
  private void createLineManager() {
    mapboxMap.getStyle(new Style.OnStyleLoaded() {
      @Override
      public void onStyleLoaded(@NonNull Style style) {
        lineManager = new LineManager(mapView, mapboxMap, style);
      }
    });
  }

  /**
   * The first call places the start pin, the second places the end pin and line, and later calls
   * are ignored until the clear button removes the end pin.
   */
  public void dropPin(@NonNull MapboxMap mapboxMap, @NonNull LatLng latLng) {
    if (this.symbolImageEnd != null) {
      return;
    }
    if (this.symbolImageStart == null) {
      symbolImageStart = dropPin(IconType.PIN_START, latLng);

      symbolTextStart = dropPin(IconType.TEXT_KOKO, latLng);
    } else {
      // The line is drawn before the bubble so getDistanceText measures to the new end point.
      drawLineTo(latLng);
      this.symbolImageEnd = dropPin(IconType.PIN_END, latLng);

      symbolTextEnd = dropPin(IconType.TEXT_DISTANCE, latLng);
    }
  }

  /**
   * Always has exactly two points, which the drag listener relies on when it reads indices 0 and
   * 1.
   */
  private void drawLineTo(@NonNull LatLng latLng) {
    LineOptions lineOptions= new LineOptions()
            .withLatLngs(Arrays.asList(symbolImageStart.getLatLng(), latLng))
            .withLineWidth(2.0f)
            .withLineColor("#ff0000");
    line = lineManager.create(lineOptions);
  }

  public DistancePointOverlayManager setClearButton(@NonNull View view) {
    this.clearButton = view;
    return this;
  }

  public DistancePointOverlayManager setTitleButton(@NonNull View view) {
    this.titleButton = view;
    return this;
  }

  public DistancePointOverlayManager setContext(@NonNull Context context) {
    this.context = context;
    return this;
  }

  public DistancePointOverlayManager setMapboxMap(@NonNull MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
    return this;
  }

  public DistancePointOverlayManager setMapView(@NonNull MapView mapView) {
    this.mapView = mapView;
    return this;
  }

  public DistancePointOverlayManager setOnDetailAnnotationTappedListener(@NonNull OnDetailAnnotationTappedListener l) {
    this.onDetailAnnotationTappedListener = l;
    return this;
  }

  /**
   * Registers the dragging pin, the normal pin and the "ここから" label images, and records them for
   * restoreImagesOnStyle. This must run before symbols using these ids are created. The label
   * hides the bubble arrow and sets its own padding.
   */
  public void prepareIconImages() {
    mapboxMap.getStyle(new Style.OnStyleLoaded() {
      @Override
      public void onStyleLoaded(@NonNull Style style) {
        Drawable draggingPin = ResourcesCompat.getDrawable(mapView.getContext().getResources(), R.drawable.pin_drag, null);
        imagesOnStyle.put(iconIDforPinDragging, draggingPin);
        style.addImage(iconIDforPinDragging, draggingPin);

        Drawable pin = ResourcesCompat.getDrawable(mapView.getContext().getResources(), R.drawable.icon_red, null);
        imagesOnStyle.put(IconAttrs.pin.iconId, pin);
        style.addImage(IconAttrs.pin.iconId, pin);

        View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.distance_point_with_bubble_text, null);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView distanceText = view.findViewById(R.id.distance_bubble_text);
        distanceText.setText(IconAttrs.textKoko.text);
        ImageView bubbleArrow = view.findViewById(R.id.distance_bubble_arrow);
        bubbleArrow.setVisibility(View.GONE);
        distanceText.setPaddingRelative(10, 4, 10, 4);
        Bitmap bitmap = Utils.toBitmap(view);
        imagesOnStyle.put(IconAttrs.textKoko.iconId, bitmap);
        style.addImage(IconAttrs.textKoko.iconId, bitmap);
      }
    });
  }

  public interface OnDetailAnnotationTappedListener {
    void onDetailAnnotationTappedListener();
  }

  /**
   * Drops references to the views and managers; mapboxMap and the symbol fields are left
   * unchanged.
   */
  public void destroy() {
    clearButton = null;
    context = null;
    mapView = null;
    symbolManager = null;
    lineManager = null;
    line = null;
  }

  private OnDetailAnnotationTappedListener onDetailAnnotationTappedListener;
  private Symbol draggingSymbol;

  /**
   * True from a pin's long click until finishDragging or disableDistancePointMode clears
   * draggingSymbol.
   */
  public boolean isDragging() {
    return draggingSymbol != null;
  }

  /**
   * Undoes one placement per press, latest first. Example: with both pins, the first press removes
   * the end pin, its bubble and the line, and the start pin stays. A second press removes the
   * start pin and its label. Each press sends an analytics event.
   */
  public void onClickDistance2PointsClearButton(View v) {
    if (symbolImageEnd != null) {
      symbolManager.delete(symbolImageEnd);
      symbolImageEnd = null;
      if (symbolTextEnd != null) {
        symbolManager.delete(symbolTextEnd);
        symbolTextEnd = null;
      }
    } else if (symbolImageStart != null) {
      symbolManager.delete(symbolImageStart);
      symbolImageStart = null;
      if (symbolTextStart != null) {
        symbolManager.delete(symbolTextStart);
        symbolTextStart = null;
      }
    }

    if (line != null) {
      lineManager.delete(line);
      line = null;
    }
    App.GATrackEvent(context, "地図", "２点間キョリ", "クリア", 1);
    App.GATrackDispatch(context);
  }

  /**
   * Leaves distance mode when MyUtils.isShowingCircleButton is false, then refreshes both buttons.
   */
  public void draw() {
    if (!MyUtils.isShowingCircleButton(context)) {
      disableDistancePointMode();
    }
    updateClearButtonVisibility();
    updateTitleButtonVisibility();
  }

  /**
   * The clear button shows while any pin is placed, since the start pin exists whenever the end
   * pin does.
   */
  public void updateClearButtonVisibility() {
    if (clearButton == null) {
      return;
    }
    clearButton.setVisibility(symbolImageStart != null ? View.VISIBLE : View.GONE);
    if (titleButton != null) {
      // The title button opens the detail page only when both pins give a distance.
      titleButton.setClickable(symbolImageEnd != null);
    }
  }

  private View titleButton;
  /**
   * Follows the mode flag; INVISIBLE keeps the button's layout space.
   */
  public void updateTitleButtonVisibility() {
    if (titleButton == null) {
      return;
    }
    if (enable) {
      titleButton.setVisibility(View.VISIBLE);
    } else {
      titleButton.setVisibility(View.INVISIBLE);
    }
  }

  public boolean isEnableDistancePointMode() {
    return this.enable;
  }

  private boolean enable;

  /**
   * The flag is set at once, but the managers may only appear after the style loads.
   */
  public void enableDistancePointMode() {
    if (lineManager == null) {
      createLineManager();
    }
    if (symbolManager == null) {
      createSymbolManager();
    }
    this.enable = true;
  }

  /**
   * Removes the line, every symbol and drag state, but keeps both managers so a later enable
   * reuses them.
   */
  public void disableDistancePointMode() {
    this.enable = false;

    if (this.lineManager != null) {
      this.line = null;
      this.lineManager.deleteAll();
    }
    if (this.symbolManager != null) {
      this.symbolManager.deleteAll();
    }
    // クリアボタンの如く振る舞う（つまりマーカーと線を消す）
    if (this.symbolManager != null) {
      this.symbolManager.deleteAll();
      this.symbolImageStart = null;
      this.symbolImageEnd = null;
      this.symbolTextStart = null;
      this.symbolTextEnd = null;
    }
    this.draggingSymbol = null;
  }

  /**
   * Needs both pins to be placed. The distance is set directly, and the two addresses are passed
   * to the view from the reverse-geocode listeners.
   */
  public void setUpDistanceDetailView(final DistanceDetailView distanceDetailView) {
    LatLng startLatLng = symbolImageStart.getLatLng();
    LatLng endLatLng = symbolImageEnd.getLatLng();
    if (startLatLng != null && endLatLng != null) {
      MyUtils.reverseGeoPoint(startLatLng, new AddressGetTask.Listener() {
        @Override
        public void onAddressGet(String address) {
          distanceDetailView.onStartAddressGet(address);
        }
      });
      MyUtils.reverseGeoPoint(endLatLng, new AddressGetTask.Listener() {
        @Override
        public void onAddressGet(String address) {
          distanceDetailView.onEndAddressGet(address);
        }
      });
      distanceDetailView.setDistance(MyUtils.getDistance(startLatLng, endLatLng));
    }
  }
}
