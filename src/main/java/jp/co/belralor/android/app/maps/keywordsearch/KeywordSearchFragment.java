/*
 * Shows the keyword search screen: a keyword box, local and global tab buttons and a result list.
 * It hands every user action to a KeywordSearchViewInterface.Callback and offers display methods
 * that the caller uses to fill it. The view binding in onCreateView connects the widgets to the
 * handler methods here; onDestroyView releases them, after which the widget fields are null.
 * Whenever the screen appears (attach, show, unhide, rotation), the keyword box gets focus and the
 * soft keyboard after a short delay. onShow with a KeywordSearchController registers this fragment
 * as that controller's view.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class KeywordSearchFragment extends MyFragment implements KeywordSearchViewInterface {

    @Override
    public String getScreenNameForGA() {
        // Screen name reported to the analytics tracker for this screen.
        return "キーワード検索";
    }

    private KeywordSearchViewInterface.Callback mCallback;
    ListView keywordSearchListView;
    EditText keywordBox;
    private KeywordSearchListAdapter listAdapter;
    Button localButton;
    Button globalButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_keyword_search, container, false);
        ButterKnife.bind(this, rootView);
        // The watcher reports only real text changes to the callback; see mTextWatcher.
        keywordBox.addTextChangedListener(mTextWatcher());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面回転時にかならず呼ばれる
        if (!isHidden()) {
            // The view may not exist yet, or may already be unbound, when the configuration
            // changes, so focusing is skipped without the box.
            if (keywordBox != null) {
                setFocusOnTextBox();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView has bound keywordBox; setFocusOnTextBox reads the box only when
        // its delayed task runs and does nothing if it is still null.
        setFocusOnTextBox();
    }

    @Override
    public void setCallback(KeywordSearchViewInterface.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onShow(Object param) {
        setFocusOnTextBox();
        if (param instanceof KeywordSearchController) {
            ((KeywordSearchController) param).setView(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // 表示される
            setFocusOnTextBox();
        }
    }

    public void onClickBackButton() {
        MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：閉じる", "", 1);
        MyUtils.hideSoftInput(getActivity(), getView());
        mCallback.onClickCloseButton();
    }

    /**
     * The tap is tracked before the selected check, so tapping the active tab is still counted but
     * changes nothing else. Otherwise both tabs are cleared and only the tapped one is selected,
     * which keeps exactly one active, and the callback learns which one.
     */
    public void onClickSearchTypeButton(View view) {
        MyGATracker.DEFAULT.trackEvent("キーワード検索", localButton == view ? "キーワード検索：周辺から検索" : "キーワード検索：全国から検索", "", 1);
        if (view.isSelected()) {
            return;
        }
        localButton.setSelected(false);
        globalButton.setSelected(false);
        view.setSelected(true);

        if (view == localButton) {
            mCallback.onSelectLocalTab();
        } else {
            mCallback.onSelectGlobalTab();
        }
    }

    public void clearKeyword() {
        keywordBox.setText("");
    }

    /**
     * Hides the keyboard when the list is touched. Returning false leaves the touch to the list,
     * so scrolling and item clicks still work.
     */
    boolean onTouch() {
        keywordBox.clearFocus();
        MyUtils.hideSoftInput(App.getInstance().getApplicationContext(), getView());
        return false;
    }

    void onListItemClick(int position) {
        MyUtils.hideSoftInput(App.getInstance().getApplicationContext(), getView());
        // The adapter is the one made by the latest showList, so positions refer to the list last
        // shown.
        mCallback.onSelectListItem((KeywordSearchListItemUtil.ListItem)listAdapter.getItem(position));
    }

    /**
     * Only the keyboard's search action starts a search and is reported as consumed; other actions
     * return false and keep their default handling.
     */
    boolean onKeywordInputReturened(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            MyUtils.hideSoftInput(App.getInstance().getApplicationContext(), getView());
            mCallback.onEditorActionGo();
            return true;
        }
        return false;
    }

    @Override
    public void setSearchTextInput(String keyword) {
        keywordBox.setText(keyword);
    }

    /**
     * Setting a new adapter would jump the list to the top, so the first visible row and its pixel
     * offset are saved and restored. Example: row 12 at the top, scrolled 40 px out of view, gives
     * index 12 and top -40, and setSelectionFromTop puts row 12 back at -40.
     */
    @Override
    public void showList(List<KeywordSearchListItemUtil.ListItem> list) {

        int index = keywordSearchListView.getFirstVisiblePosition();
        View v = keywordSearchListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        listAdapter = new KeywordSearchListAdapter(App.getInstance().getApplicationContext());
        listAdapter.set(list);
        keywordSearchListView.setAdapter(listAdapter);

        keywordSearchListView.setSelectionFromTop(index, top);
    }

    @Override
    public void showConfirm(String message, final Runnable onClickOKListener) {
        // Only OK runs the given action, and a null action is allowed; the cancel button just
        // closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (onClickOKListener != null) {
                                    onClickOKListener.run();
                                }
                            }
                        })
                .setNegativeButton("キャンセル",
                        null)
                .show();

    }

    @Override
    public void showAlert(String message, final Runnable onClickOKListener) {
        // Single-button dialog: OK sits in the negative slot and runs the action if one is given.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (onClickOKListener != null) {
                                    onClickOKListener.run();
                                }
                            }
                        })
                .show();
    }

    @Override
    public String getSearchTextInput() {
        return keywordBox.getText().toString();
    }

    @Override
    public void setLocalTabSelected(boolean isSelected) {
        localButton.setSelected(isSelected);
    }

    @Override
    public void setGlobalTabSelected(boolean isSelected) {
        globalButton.setSelected(isSelected);
    }

    /**
     * Posts a task 300 ms later on a Handler bound to the calling thread. The task focuses the
     * box, moves the caret to the end of the text and shows the keyboard. Its null check covers a
     * view that was destroyed, or not yet bound, when the delay ends.
     */
    @Override
    public void setFocusOnTextBox() {
        // 少し遅らせてフォーカスとソフトキーボードを出す
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keywordBox == null) {
                    return;
                }
                keywordBox.requestFocus();
                keywordBox.setSelection(keywordBox.getText().length());
                MyUtils.showSotfInput(App.getInstance().getApplicationContext(), keywordBox);
            }
        }, 300);
    }

    private TextWatcher mTextWatcher() {
        return new TextWatcher() {
            // Holds the text as it was before each edit, so afterTextChanged can compare against
            // it.
            private String prevText = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                this.prevText = charSequence.toString();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Nothing
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Setting the same text again, such as setSearchTextInput with the value already
                // shown, reports nothing. The callback may not be set yet, hence the null check.
                if (!this.prevText.equals(editable.toString()) && mCallback != null) {
                    mCallback.onChangeInputText(editable.toString());
                }
            }
        };
    }

}
