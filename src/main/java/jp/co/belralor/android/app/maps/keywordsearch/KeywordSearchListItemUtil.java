/*
 * Defines the row models shown by KeywordSearchListAdapter, which picks a row type from each
 * model's class: SectionHeader and SimpleText rows are not clickable, ActionItem rows are, and
 * NormalItem rows may carry a subtitle and an icon. Each constructor fixes the displayed text
 * once.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.search.GenreInfo;
import jp.co.belralor.android.app.maps.search.IGenreInfo;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class KeywordSearchListItemUtil {
    static abstract class ListItem {
        String text;
    }

    static class SectionHeader extends ListItem {
        SectionHeader(String text) {
            this.text = text;
        }
    }
    static class SimpleText extends ListItem {
        SimpleText(String text) {
            this.text = text;
        }
    }
    static abstract class NormalItem extends ListItem {
        /**
         * A null here makes the adapter hide the subtitle or icon view.
         */
        String subText = null;
        Integer iconResId = null;
    }
    static class Loading extends SimpleText {
        Loading() {
            // A SimpleText, so it renders as a non-clickable row.
            super("検索中...");
        }
    }
    static class NotFoundItem extends ListItem {
        NotFoundItem() {
            this.text = "検索結果がありません";
        }
    }

    /**
     * Same text as NotFoundItem; only the class differs, and the adapter shows the not-found
     * subtext just for this one.
     */
    static class NotFoundAroundItem extends ListItem {
        NotFoundAroundItem() {
            this.text = "検索結果がありません";
        }
    }

    static class SpotItem extends NormalItem {
        BaseSpot spot;

        SpotItem(BaseSpot spot) {
            this.spot = spot;
            this.text = spot.getName();
            final String subText = spot.makeSubtitleText();
            // An empty subtitle stays null so the row hides it; makeSubtitleText must not return
            // null, or length() throws.
            if (subText.length() > 0) {
                this.subText = subText;
            }
        }
    }
    static class CategoryItem extends NormalItem {
        IGenreInfo genreInfo;
        CategoryItem(IGenreInfo genreInfo) {
            // Only a GenreInfo gets the suffix; other IGenreInfo kinds show their bare name.
            if (genreInfo instanceof GenreInfo) {
                this.text = genreInfo.getName() + "の全ジャンル";
            } else {
                this.text = genreInfo.getName();
            }
            this.genreInfo = genreInfo;
        }
    }
    static class HistoryKeywordItem extends NormalItem {
        String keyword;
        HistoryKeywordItem(String keyword) {
            this.keyword = keyword;
            this.text = keyword;
            this.iconResId = R.drawable.history_search;
        }
    }
    static class HistorySpotItem extends SpotItem {
        HistorySpotItem(BaseSpot spot) {
            super(spot);
            // Set after super, replacing the null icon that SpotItem leaves.
            this.iconResId = R.drawable.history_spot;
        }
    }
    static class SearchMapExecute extends NormalItem {
        SearchMapExecute(String keyword) {
            this.text = keyword;
            this.subText = "を地図で探す";
            this.iconResId = R.drawable.history_search;
        }
    }

    /**
     * Empty marker class: every subclass renders as a clickable simple row.
     */
    static class ActionItem extends ListItem {}

    static class LoadMore extends ActionItem {
        LoadMore() {
            this.text = "もっと見る";
        }
    }

    /**
     * These differ from LoadMore only by class and share its text, so which list to extend is
     * known only through instanceof.
     */
    static class LoadMoreAddress extends LoadMore {}
    static class LoadMoreStation extends LoadMore {}
    static class LoadMoreLandmark extends LoadMore {}
    static class LoadMoreCategory extends LoadMore {}
    static class ClearHistoryView extends ActionItem {
        ClearHistoryView() {
            this.text = "履歴を消去";
        }
    }
}
