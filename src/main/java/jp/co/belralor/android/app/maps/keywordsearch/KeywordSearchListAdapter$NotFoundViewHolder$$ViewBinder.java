/*
 * Looks up the title and subtitle views of a not-found row by id and stores them in
 * NotFoundViewHolder, then nulls them on unbind; ButterKnife.bind in the holder's base constructor
 * runs it.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class KeywordSearchListAdapter$NotFoundViewHolder$$ViewBinder<T extends KeywordSearchListAdapter.NotFoundViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'textView'");
    // This is NotFoundViewHolder's own textView, which the holder constructor then copies into the
    // base field.
    target.textView = finder.castView(view, R.id.text, "field 'textView'");
    view = finder.findRequiredView(source, R.id.subtext, "field 'subTextView'");
    target.subTextView = finder.castView(view, R.id.subtext, "field 'subTextView'");
  }

  @Override public void unbind(T target) {
    target.textView = null;
    target.subTextView = null;
  }
}
