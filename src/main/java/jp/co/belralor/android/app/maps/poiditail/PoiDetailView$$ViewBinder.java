/*
 * Wires PoiDetailView to the layout it has just inflated. bind looks up each required view by
 * resource id in source, casts it to the field's declared type and stores it on the target. It
 * then attaches click listeners that forward to the target's handler methods. unbind clears only
 * the view fields, so the listeners stay on the views. PoiDetailView.show calls bind after every
 * inflate and hide calls unbind, so any code that reads these fields after hide sees null.
 */
package jp.co.belralor.android.app.maps.poiditail;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class PoiDetailView$$ViewBinder<T extends PoiDetailView> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup passes a description string that goes into the error raised when the id is missing
   * from source. A layout without any of these ids therefore fails at bind time instead of leaving
   * a field null.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.starImageView = finder.castView((View) finder.findRequiredView(source, R.id.starImageView, "field 'starImageView'"), R.id.starImageView, "field 'starImageView'");
    // topImageLayout is declared as a plain View, so it is stored without the castView step used
    // for the typed fields.
    target.topImageLayout = (View) finder.findRequiredView(source, R.id.phonebook_top_image_layout, "field 'topImageLayout'");
    target.topImageView = finder.castView((View) finder.findRequiredView(source, R.id.phonebook_top_image, "field 'topImageView'"), R.id.phonebook_top_image, "field 'topImageView'");
    target.topImageProgress = finder.castView((View) finder.findRequiredView(source, R.id.phonebook_top_image_preogress, "field 'topImageProgress'"), R.id.phonebook_top_image_preogress, "field 'topImageProgress'");
    target.addressTextView = finder.castView((View) finder.findRequiredView(source, R.id.phonebook_address_text, "field 'addressTextView'"), R.id.phonebook_address_text, "field 'addressTextView'");
    target.elevationTextView = finder.castView((View) finder.findRequiredView(source, R.id.elevationText, "field 'elevationTextView'"), R.id.elevationText, "field 'elevationTextView'");
    target.mapcodeTextView = finder.castView((View) finder.findRequiredView(source, R.id.mapcodeText, "field 'mapcodeTextView'"), R.id.mapcodeText, "field 'mapcodeTextView'");
    target.footerCautionTextView = finder.castView((View) finder.findRequiredView(source, R.id.phonebook_footer_text, "field 'footerCautionTextView'"), R.id.phonebook_footer_text, "field 'footerCautionTextView'");
    target.footerCautionHotpepperGourmetTextView = finder.castView((View) finder.findRequiredView(source, R.id.phonebook_footer_text_hotpeppergourmet, "field 'footerCautionHotpepperGourmetTextView'"), R.id.phonebook_footer_text_hotpeppergourmet, "field 'footerCautionHotpepperGourmetTextView'");
    target.seasonMoreInfo = finder.castView((View) finder.findRequiredView(source, R.id.season_more_info, "field 'seasonMoreInfo'"), R.id.season_more_info, "field 'seasonMoreInfo'");
    // One local is reused for every click target because only the listener, not the view, needs to
    // be kept after setup.
    View view;
    view = (View) finder.findRequiredView(source, R.id.phonebook_header, "method 'onClickHeaderClose'");
    // DebouncingOnClickListener ignores further clicks until the current one has been dispatched.
    // A fast double tap on the star therefore does not add and then immediately remove the
    // bookmark.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickHeaderClose();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.actionStarView, "method 'onClickStarButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickStarButton();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.actionRouteView, "method 'onClickRouteToButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // The route, transit, timetable and station-route handlers receive the clicked view. The
        // close, star and share handlers take no argument.
        target.onClickRouteToButton(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.actionShareView, "method 'onClickShareButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickShareButton();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.phonebook_norikae_bottun, "method 'onClickNorikaeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickNorikaeButton(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.phonebook_jikokuhyo_bottun, "method 'onClickJikokuhyoButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickJikokuhyoButton(p0);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.phonebook_station_route_button, "method 'onClickStationRouteButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickStationRouteButton(p0);
      }
    });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on the views and keep a reference
   * to target.
   */
  @Override public void unbind(T target) {
    target.starImageView = null;
    target.topImageLayout = null;
    target.topImageView = null;
    target.topImageProgress = null;
    target.addressTextView = null;
    target.elevationTextView = null;
    target.mapcodeTextView = null;
    target.footerCautionTextView = null;
    target.footerCautionHotpepperGourmetTextView = null;
    target.seasonMoreInfo = null;
  }
}
