/*
 * Feeds an AdapterView with keyword-search rows: set replaces the items, getItemViewType
 * classifies each item by its class into a ListItemType, and getView inflates that type's layout
 * or reuses a recycled row. Each ListItemType holds its layout, its clickability and a factory for
 * its ViewHolder, which is stored in the row's tag. Every holder exposes its title through the
 * base textView, so getView sets titles uniformly and then fills only the spot and not-found
 * extras.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.R;

public class KeywordSearchListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The adapter keeps its own list; set copies into it, so later changes to the caller's list do
     * not show until set is called again.
     */
    private List<KeywordSearchListItemUtil.ListItem> data = new ArrayList<KeywordSearchListItemUtil.ListItem>();

    public KeywordSearchListAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Clears, then adds all, so an empty list empties the adapter; a null list makes addAll throw
     * after the old items are already gone.
     */
    public void set(List<KeywordSearchListItemUtil.ListItem> list) {
        this.data.clear();
        this.data.addAll(list);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && this.data.size() > position) {
            return this.data.get(position);
        }
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        // Clickability comes from the row type, so NOT_FOUND, SPOT_ITEM and SIMPLE_CLICKABLE rows
        // are enabled while section headers and plain text rows are not.
        if(ListItemType.valueOf(getItemViewType(position)).clickable) {
            return true;
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return ListItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Classification is by class: Loading is a SimpleText and becomes SIMPLE_UNENABLE,
        // LoadMore and ClearHistoryView are ActionItems and become SIMPLE_CLICKABLE, every
        // NormalItem such as SearchMapExecute becomes SPOT_ITEM, and a null from getItem falls to
        // the last branch.
        Object item = this.getItem(position);
        if (item instanceof KeywordSearchListItemUtil.SectionHeader) {
            return ListItemType.SECTION_HEADER.ordinal();
        } else if (item instanceof KeywordSearchListItemUtil.NormalItem) {
            return ListItemType.SPOT_ITEM.ordinal();
        } else if (item instanceof KeywordSearchListItemUtil.ActionItem) {
            return ListItemType.SIMPLE_CLICKABLE.ordinal();
        } else if (item instanceof KeywordSearchListItemUtil.SimpleText) {
            return ListItemType.SIMPLE_UNENABLE.ordinal();
        } else if (item instanceof KeywordSearchListItemUtil.NotFoundItem || item instanceof KeywordSearchListItemUtil.NotFoundAroundItem) {
            return ListItemType.NOT_FOUND.ordinal();
        } else {
            return ListItemType.SIMPLE_UNENABLE.ordinal();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemType type = ListItemType.valueOf(getItemViewType(position));
        ViewHolder holder;
        if (convertView != null) {
            // The list hands back only a row built for the same view type, so the tag holds the
            // holder class that this type created.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = this.mInflater.inflate(type.layoutResId, parent, false);
            holder = type.createNewViewHolder(convertView);
            convertView.setTag(holder);
        }

        final KeywordSearchListItemUtil.ListItem item = this.data.get(position);
        // Works for every type because each holder constructor copies its bound textView into the
        // base field.
        holder.textView.setText(item.text);

        if (holder instanceof SpotItemViewHolder) {
            SpotItemViewHolder spotItemViewHolder = (SpotItemViewHolder) holder;
            // The cast holds because SpotItemViewHolder comes only from SPOT_ITEM, which
            // getItemViewType returns only for a NormalItem.
            KeywordSearchListItemUtil.NormalItem normalItem = (KeywordSearchListItemUtil.NormalItem) item;

            // Visibility is set in both directions because a recycled row may still show the
            // previous item's subtitle or icon; a null subText or iconResId hides that view.
            if (normalItem.subText == null) {
                spotItemViewHolder.subTextView.setVisibility(View.GONE);
            } else {
                spotItemViewHolder.subTextView.setVisibility(View.VISIBLE);
            }
            if (normalItem.iconResId == null) {
                spotItemViewHolder.icon.setVisibility(View.GONE);
            } else {
                spotItemViewHolder.icon.setVisibility(View.VISIBLE);
            }
            if (normalItem.subText != null) {
                spotItemViewHolder.subTextView.setText(normalItem.subText);
            }
            if (normalItem.iconResId != null) {
                spotItemViewHolder.icon.setImageResource(normalItem.iconResId);
            }
        }
        // getView only toggles this subtext's visibility, showing it for NotFoundAroundItem; its
        // text is never set here.
        if (holder instanceof NotFoundViewHolder) {
            NotFoundViewHolder notFoundViewHolder = (NotFoundViewHolder) holder;
            if (item instanceof KeywordSearchListItemUtil.NotFoundAroundItem) {
                notFoundViewHolder.subTextView.setVisibility(View.VISIBLE);
            }
            else {
                notFoundViewHolder.subTextView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Ordinals are the view-type numbers handed to the list; adding a constant raises
     * getViewTypeCount, and getItemViewType must map some item class to it before it is used.
     */
    enum ListItemType {
        SECTION_HEADER(R.layout.list_item_search_section_header, false) {
            @Override
            ViewHolder createNewViewHolder(View view) {
                return new SectionHeaderViewHolder(view);
            }
        },
        SIMPLE_CLICKABLE(R.layout.list_item_single_text_center, true) {
            @Override
            ViewHolder createNewViewHolder(View view) {
                return new SimpleViewHolder(view);
            }
        },
        SIMPLE_UNENABLE(R.layout.list_item_single_text_center, false) {
            @Override
            ViewHolder createNewViewHolder(View view) {
                return new SimpleViewHolder(view);
            }
        },
        NOT_FOUND(R.layout.list_item_search_not_found, true) {
            @Override
            ViewHolder createNewViewHolder(View view) {
                return new NotFoundViewHolder(view);
            }
        },
        SPOT_ITEM(R.layout.list_item_search_result_item, true) {
            @Override
            ViewHolder createNewViewHolder(View view) {
                return new SpotItemViewHolder(view);
            }
        };

        int layoutResId;
        boolean clickable;
        ListItemType(int layoutResId, boolean clickable) {
            this.layoutResId  = layoutResId;
            this.clickable = clickable;
        }

        /**
         * Returns null for ordinals outside 0 to values().length - 1; getItemViewType returns only
         * in-range ordinals.
         */
        static ListItemType valueOf(int ordinal) {
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            }
            return null;
        }

        abstract ViewHolder createNewViewHolder(View view);
    }

    /* ViewHolders */
    static abstract class ViewHolder {
        TextView textView;
        protected ViewHolder(View v) {
            // Binding from the base constructor fills the subclass's own fields, since ButterKnife
            // picks the binder for the concrete holder class.
            ButterKnife.bind(this, v);
        }
    }
    static class SectionHeaderViewHolder extends ViewHolder {
        /**
         * Shadows ViewHolder.textView and receives the bound view; it must stay without an
         * initializer, because one would run after super and reset it to null.
         */
        TextView textView;
        SectionHeaderViewHolder(View v) {
            super(v);
            super.textView = textView;
        }
    }
    static class SimpleViewHolder extends ViewHolder {
        TextView textView;
        SimpleViewHolder(View v) {
            super(v);
            super.textView = textView;
        }
    }
    static class NotFoundViewHolder extends ViewHolder {
        TextView textView;
        TextView subTextView;

        NotFoundViewHolder(View v) {
            super(v);
            super.textView = textView;
        }
    }
    static class SpotItemViewHolder extends ViewHolder {
        TextView textView;
        TextView subTextView;
        ImageView icon;
        SpotItemViewHolder(View v) {
            super(v);
            super.textView = textView;
        }
    }
}
