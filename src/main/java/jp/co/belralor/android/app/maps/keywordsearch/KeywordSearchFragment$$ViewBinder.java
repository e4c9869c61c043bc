/*
 * Looks up the keyword-search views in the inflated layout, stores them in KeywordSearchFragment's
 * package fields and routes their events to the fragment's handler methods. bind needs the
 * inflated layout as its source. unbind clears the stored view fields, so the fragment does not
 * keep them after its view is gone. The description strings given to findRequiredView name the
 * field and method involved, for the error raised when a view id is missing.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class KeywordSearchFragment$$ViewBinder<T extends KeywordSearchFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.keywordSearchKeywordBoxEditText, "field 'keywordBox' and method 'onKeywordInputReturened'");
    target.keywordBox = finder.castView(view, R.id.keywordSearchKeywordBoxEditText, "field 'keywordBox'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(
          TextView p0,
          int p1,
          KeyEvent p2) {
          // Passes on only the action id and key event; the boolean returned tells the TextView
          // whether the action was consumed.
          return target.onKeywordInputReturened(p1, p2);
        }
      });
    view = finder.findRequiredView(source, R.id.keywordSearchListView, "field 'keywordSearchListView', method 'onListItemClick', and method 'onTouch'");
    target.keywordSearchListView = finder.castView(view, R.id.keywordSearchListView, "field 'keywordSearchListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3) {
          // Only the clicked position is passed on; the fragment looks the item up in its own
          // adapter.
          target.onListItemClick(p2);
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(
          View p0,
          MotionEvent p1) {
          // The fragment returns false, so the list still scrolls and gets item clicks after this
          // handler runs.
          return target.onTouch();
        }
      });
    view = finder.findRequiredView(source, R.id.keywordSearchLocalButton, "field 'localButton' and method 'onClickSearchTypeButton'");
    target.localButton = finder.castView(view, R.id.keywordSearchLocalButton, "field 'localButton'");
    // Both tab buttons call the same handler with the clicked view, and the handler tells local
    // from global by identity. Debouncing listeners keep a rapid double tap from running the
    // handler twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickSearchTypeButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.keywordSearchGlobalButton, "field 'globalButton' and method 'onClickSearchTypeButton'");
    target.globalButton = finder.castView(view, R.id.keywordSearchGlobalButton, "field 'globalButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickSearchTypeButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.keywordSearchBackButton, "method 'onClickBackButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClickBackButton();
        }
      });
    view = finder.findRequiredView(source, R.id.keywordSearchKeywordClearIcon, "method 'clearKeyword'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.clearKeyword();
        }
      });
  }

  @Override
  public void unbind(T target) {
    // The back and clear buttons have no fields, so only these four are cleared.
    target.keywordBox = null;
    target.keywordSearchListView = null;
    target.localButton = null;
    target.globalButton = null;
  }
}
