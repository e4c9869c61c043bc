/*
 * Contract between the keyword-search screen and its controller: the view reports typed text, the
 * go action, closing, item selection and tab switches through Callback, and the controller drives
 * focus, tab state, the text box, dialogs and the result list.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import java.util.List;

public interface KeywordSearchViewInterface {
    interface Callback {
        void onChangeInputText(String text);
        void onEditorActionGo();
        void onClickCloseButton();
        void onSelectListItem(KeywordSearchListItemUtil.ListItem item);
        void onSelectGlobalTab();
        void onSelectLocalTab();
    }
    void setCallback(Callback callback);

    void setFocusOnTextBox();
    void setLocalTabSelected(boolean isSelected);
    void setGlobalTabSelected(boolean isSelected);

    String getSearchTextInput();
    void setSearchTextInput(String text);

    void showAlert(final String message, final Runnable onCancel);
    void showConfirm(final String message, final Runnable onYes);

    void showList(List<KeywordSearchListItemUtil.ListItem> items);
}
