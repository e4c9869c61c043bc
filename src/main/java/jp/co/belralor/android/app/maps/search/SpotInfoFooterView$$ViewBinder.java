/*
 * Binds the footer's pager and star image fields, and routes the pager's page selections back to
 * the footer. A page change listener is put on the found pager. Of its three callbacks only
 * onPageSelected does anything, and it forwards the new position to the target. unbind clears the
 * two fields but does not remove the listener.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SpotInfoFooterView$$ViewBinder<T extends SpotInfoFooterView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spotInfoViewPager, "field 'spotInfoViewPager' and method 'onPageSelected'");
    target.spotInfoViewPager = finder.castView(view, R.id.spotInfoViewPager, "field 'spotInfoViewPager'");
    ((ViewPager) view).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrollStateChanged(int state) {
      }

      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      // Fires for user swipes and for setCurrentItem calls alike; the footer's own flag tells the
      // two apart.
      @Override public void onPageSelected(int position) {
        target.onPageSelected(position);
      }
    });
    view = finder.findRequiredView(source, R.id.starImageView, "field 'starImageView'");
    target.starImageView = finder.castView(view, R.id.starImageView, "field 'starImageView'");
  }

  @Override public void unbind(T target) {
    target.spotInfoViewPager = null;
    target.starImageView = null;
  }
}
