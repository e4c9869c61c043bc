/*
 * Binds the menu fragment's views and click handlers from its inflated layout. bind looks up each
 * required view by id in source, casts it where the field is typed, stores it in the matching
 * fragment field, and attaches debounced click listeners that call the fragment's handler methods.
 * Five menu rows get only a listener and no field. unbind nulls the stored fields so the fragment
 * does not keep views after its view is destroyed.
 */
package jp.co.belralor.android.app.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * The type parameter lets the same binder serve MenuListFragment and any subclass, since every
 * assignment goes through the target's package-visible fields.
 */
public class MenuListFragment$$ViewBinder<T extends MenuListFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * target is final so each anonymous listener can capture it, and each listener stays attached to
   * its view after unbind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the member being bound and appears in the error
    // findRequiredView raises when the id is absent from source, so a missing view fails at bind
    // time rather than later.
    view = finder.findRequiredView(source, R.id.new_event_list, "field 'newEventList'");
    target.newEventList = finder.castView(view, R.id.new_event_list, "field 'newEventList'");
    view = finder.findRequiredView(source, R.id.externalApp, "field 'externalAppLayout'");
    target.externalAppLayout = finder.castView(view, R.id.externalApp, "field 'externalAppLayout'");
    // Here one view serves both a field and a click handler, so the description names both.
    view = finder.findRequiredView(source, R.id.menuListWeather, "field 'menuListWeatherLayout' and method 'onClickMenuListWeather'");
    target.menuListWeatherLayout = finder.castView(view, R.id.menuListWeather, "field 'menuListWeatherLayout'");
    // DebouncingOnClickListener ignores a repeat click that arrives before its reset runs on the
    // main thread, so a quick double tap reaches onClickMenuListWeather once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMenuListWeather(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menuListKyorisoku, "field 'menuListKyorisokuLayout' and method 'onClickMenuListKyorisoku'");
    target.menuListKyorisokuLayout = finder.castView(view, R.id.menuListKyorisoku, "field 'menuListKyorisokuLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMenuListKyorisoku(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menuSeparatorInfromation, "field 'menuSeparatorInfromation'");
    // menuSeparatorInfromation is declared as a plain View, so it is assigned without castView.
    target.menuSeparatorInfromation = view;
    view = finder.findRequiredView(source, R.id.menuPresentcp, "field 'menuPresentcp' and method 'onClickPresentcp'");
    target.menuPresentcp = finder.castView(view, R.id.menuPresentcp, "field 'menuPresentcp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickPresentcp(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.badgeNewPresentcp, "field 'badgeNewPresentcp'");
    target.badgeNewPresentcp = finder.castView(view, R.id.badgeNewPresentcp, "field 'badgeNewPresentcp'");
    view = finder.findRequiredView(source, R.id.menuListDebug, "field 'menuListDebug' and method 'onClickMenuListDebug'");
    target.menuListDebug = finder.castView(view, R.id.menuListDebug, "field 'menuListDebug'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMenuListDebug(p0);
      }
    });
    // From here on the rows have no field in the fragment and only get a listener.
    view = finder.findRequiredView(source, R.id.menuListBookmark, "method 'onClickBookmark'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickBookmark(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menuListRecentSpots, "method 'onClickRecentSpots'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickRecentSpots(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menuListSeasonSpecial, "method 'onClickMenuListSeasonSpecial'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMenuListSeasonSpecial(p0);
      }
    });
    // The menuListShare id is wired to onClickChare, the fragment's share handler.
    view = finder.findRequiredView(source, R.id.menuListShare, "method 'onClickChare'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickChare(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menuListSettings, "method 'onClickSettings'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSettings(p0);
      }
    });
  }

  /**
   * Only the eight fields set in bind are cleared; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.newEventList = null;
    target.externalAppLayout = null;
    target.menuListWeatherLayout = null;
    target.menuListKyorisokuLayout = null;
    target.menuSeparatorInfromation = null;
    target.menuPresentcp = null;
    target.badgeNewPresentcp = null;
    target.menuListDebug = null;
  }
}
