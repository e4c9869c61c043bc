/*
 * Binds the one title view of a section-header row into SectionHeaderViewHolder and nulls it on
 * unbind; findRequiredView fails with the quoted field name if the layout lacks the text id.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class KeywordSearchListAdapter$SectionHeaderViewHolder$$ViewBinder<T extends KeywordSearchListAdapter.SectionHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'textView'");
    target.textView = finder.castView(view, R.id.text, "field 'textView'");
  }

  @Override public void unbind(T target) {
    target.textView = null;
  }
}
