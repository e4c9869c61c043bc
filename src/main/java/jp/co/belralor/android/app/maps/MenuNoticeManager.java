/*
 * Decides what the menu's notice row shows and what tapping it does. The notices come from
 * RemoteConfigManager and are filtered to those whose period includes now. Which ones the user has
 * opened is kept as a set of ids in private SharedPreferences, and a notice counts as unread while
 * its id is absent. updateMenuView fills the row; a tap opens the single notice's URL or a list
 * dialog, and opening a URL marks it read and, once nothing is unread, asks the host to hide its
 * new icon. After onActivityDestroy the null checks turn dialog and URL calls into no-ops, and
 * every notice reads as unread.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MenuNoticeManager {
    private static final String TAG = "MenuNoticeManager";
    private static final String PREFS_NAME = "menu_notice_prefs";
    /**
     * Ids are never removed here except by debugClearShownNotices, so the set also holds ids of
     * expired notices.
     */
    private static final String KEY_SHOWN_NOTICE_IDS = "shown_menu_notice_ids";

    private Activity activity;
    private SharedPreferences prefs;
    private Dialog showingDialog;

    /**
     * The activity is kept for dialogs, the browser and host callbacks, and is cleared in
     * onActivityDestroy.
     */
    public MenuNoticeManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * onDestroyでリソースをクリーンアップ
     * リークを防ぐためActivityとDialogの参照をnullクリア
     */
    public void onActivityDestroy() {
        // Dismissing first avoids leaving a dialog attached to a window that is going away.
        if (showingDialog != null && showingDialog.isShowing()) {
            showingDialog.dismiss();
        }

        activity = null;
        prefs = null;
        showingDialog = null;
    }

    /**
     * Re-reads the remote list and re-checks every period on each call, so callers in one pass see
     * the same clock only if they call it once.
     */
    public List<MenuNotice> getValidNotices() {
        List<MenuNotice> allNotices = RemoteConfigManager.getInstance().getMenuNotices();
        List<MenuNotice> validNotices = new ArrayList<>();

        for (MenuNotice notice : allNotices) {
            if (notice.isInPeriod()) {
                validNotices.add(notice);
            }
        }

        return validNotices;
    }

    /**
     * True when at least one in-period notice has an id not in the read set; false when there are
     * no in-period notices at all.
     */
    public boolean hasUnreadNotice() {
        List<MenuNotice> validNotices = getValidNotices();

        if (validNotices.isEmpty()) {
            return false;
        }

        Set<String> shownIds = getShownNoticeIds();

        for (MenuNotice notice : validNotices) {
            if (!shownIds.contains(notice.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With no notice it returns null; with one it returns that notice's title; with three it
     * returns "お知らせ(3件)".
     */
    public String getMenuTitle() {
        List<MenuNotice> validNotices = getValidNotices();

        if (validNotices.isEmpty()) {
            return null;
        }

        if (validNotices.size() == 1) {
            return validNotices.get(0).getTitle();
        }

        return "お知らせ(" + validNotices.size() + "件)";
    }

    /**
     * One notice opens directly without a dialog; two or more show the list.
     */
    public void handleNoticeClick() {
        List<MenuNotice> validNotices = getValidNotices();

        if (validNotices.isEmpty()) {
            Log.w(TAG, "No valid notices to show");
            return;
        }

        if (validNotices.size() == 1) {
            openNoticeUrl(validNotices.get(0));
        } else {
            showNoticeListDialog(validNotices);
        }
    }

    private void showNoticeListDialog(List<MenuNotice> notices) {
        // activityのnullチェック
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Read state is taken once when the dialog is built and is not refreshed while it stays
        // open.
        Set<String> shownIds = getShownNoticeIds();

        CharSequence[] items = new CharSequence[notices.size()];
        for (int i = 0; i < notices.size(); i++) {
            MenuNotice notice = notices.get(i);

            // 未読の場合は赤文字 かつ サイズ0.7で [NEW] を表示
            if (!shownIds.contains(notice.getId())) {
                // The red colour and 0.7 size spans cover only the first six characters, the
                // prefix, not the title.
                String newPrefix = "[NEW] ";
                String title = newPrefix + notice.getTitle();

                SpannableString spannable = new SpannableString(title);
                spannable.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        0,
                        newPrefix.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                spannable.setSpan(
                        new RelativeSizeSpan(0.7f),
                        0,
                        newPrefix.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                items[i] = spannable;
            } else {
                items[i] = notice.getTitle();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("お知らせ");
        // The list gets no click listener here because the ListView's own item listener is
        // replaced after show() below.
        builder.setItems(items, null);
        builder.setNegativeButton("閉じる", null);

        AlertDialog dialog = builder.show();

        // カスタムリスナーを設定
        dialog.getListView().setOnItemClickListener((parent, view, which, id) -> {
            // which is the row position, and rows were built in the same order as notices.
            MenuNotice selectedNotice = notices.get(which);
            openNoticeUrl(selectedNotice);

            // 選択されたアイテムをAppCompatTextViewとして処理
            AppCompatTextView textView = (AppCompatTextView) view;
            // Resetting the tapped row to the plain title removes its NEW prefix at once, matching
            // the read mark saved by openNoticeUrl.
            textView.setText(selectedNotice.getTitle());
        });

        // Dialogの参照を持つ
        showingDialog = dialog;
    }

    private void openNoticeUrl(MenuNotice notice) {
        // activityのnullチェック
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity is not available, cannot open URL");
            return;
        }

        MyUtils.openUrlByBrowser(activity, notice.getUrl(), false);

        // Marking happens before hasUnreadNotice below so the notice just opened already counts as
        // read.
        markAsShown(notice.getId());

        if (activity instanceof MainActivityBase) {
            // The host's new icon is hidden only when no unread in-period notice is left.
            if (!hasUnreadNotice()) {
                ((MainActivityBase) activity).hideNewIcon();
            }
        }
    }

    private Set<String> getShownNoticeIds() {
        // prefsのnullチェック
        if (prefs == null) {
            return new HashSet<>();
        }

        Set<String> savedIds = prefs.getStringSet(KEY_SHOWN_NOTICE_IDS, new HashSet<>());
        // A copy is returned so that adding an id changes neither the set held by
        // SharedPreferences nor the one stored next.
        return new HashSet<>(savedIds);
    }

    private void markAsShown(String noticeId) {
        // prefsのnullチェック
        if (prefs == null) {
            return;
        }

        Set<String> shownIds = getShownNoticeIds();
        shownIds.add(noticeId);
        // Adding an id already present leaves the set unchanged; apply() writes asynchronously.
        prefs.edit().putStringSet(KEY_SHOWN_NOTICE_IDS, shownIds).apply();
    }

    public void updateMenuView(View menuView) {
        // menuViewのnullチェック
        if (menuView == null) {
            return;
        }

        List<MenuNotice> validNotices = getValidNotices();

        // The row and its separator are shown only while at least one notice is in period, and set
        // to GONE otherwise.
        if (!validNotices.isEmpty()) {
            menuView.findViewById(R.id.menuListInfromationMapreplace).setVisibility(View.VISIBLE);
            menuView.findViewById(R.id.menuSeparatorInfromation).setVisibility(View.VISIBLE);

            String menuTitle = getMenuTitle();
            TextView titleView = menuView.findViewById(R.id.menuListInfromationTitle);
            titleView.setText(menuTitle);

            boolean hasUnread = hasUnreadNotice();
            // INVISIBLE rather than GONE keeps the badge's space in the row when all notices are
            // read.
            menuView.findViewById(R.id.menuListInfromationMapreplaceBadge)
                    .setVisibility(hasUnread ? View.VISIBLE : View.INVISIBLE);

            // The listener is set again on every refresh; after handling the tap it closes the
            // menu through the static helper.
            menuView.findViewById(R.id.menuListInfromationMapreplace).setOnClickListener(v -> {
                handleNoticeClick();

                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    MenuListFragment.closeMenu(activity);
                }
            });
        } else {
            menuView.findViewById(R.id.menuListInfromationMapreplace).setVisibility(View.GONE);
            menuView.findViewById(R.id.menuSeparatorInfromation).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the given context instead of the stored prefs, so it still works after
     * onActivityDestroy.
     */
    public void debugClearShownNotices(android.content.Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_SHOWN_NOTICE_IDS).apply();
        Log.d(TAG, "Cleared shown notice IDs for debugging");
    }
}
