/*
 * Dialog that lets the user pick a start, goal or via point for a route search by typing a keyword
 * and choosing from a suggestion list. With empty or too-short input, the list shows recent spots
 * headed by the current place. Two or more characters start an asynchronous suggestion search
 * whose result replaces a loading row. Choosing a row hands the spot to the RouteSearchManager for
 * the slot given by positionFlag, writes its label into the caller's TextView and records it among
 * recent spots. Instances come only from makeInstance, which sets the fields before building the
 * views.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.RecentSpotsUtil;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

/**
 * 入力用ダイアログ
 * 
 * 
 */
public class InputDialog extends Dialog
							implements AdapterView.OnItemClickListener {

	private RouteSearchManager manager;
	private MainActivityBase activity;
	private EditText editText;
	private TextView titleView;
	private ListView listView;
	private String textValue;
	/**
	 * Either the start or goal stub id from RouteSearchFrame, or any other value, which is treated
	 * as a via-point slot and passed to setViaSpot as is.
	 */
	private int positionFlag;
	/**
	 * Caller-owned view that receives the chosen spot's label.
	 */
	private TextView outputTextView;
	private List<BaseSpot> recentSpots;

	/**
	 * The suggestion task of the latest search, kept so the next keystroke can cancel it before
	 * its result overwrites the list.
	 */
	private SuggestListAdapter.SuggestListMakeTask suggestListMakeTask = null;

	private InputDialog(final Context context) {
		super(context);
		recentSpots = null;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	static InputDialog makeInstance(final MainActivityBase activity, RouteSearchManager manager,
			final int positionFlag, final String text, 
			final TextView textView) {
		final InputDialog dialog = new InputDialog(activity);
		// Fields are assigned before updateRecentSpotList and initViews because both read
		// activity, and initViews also reads positionFlag and textValue.
		dialog.activity = activity;
		dialog.manager = manager;
		dialog.positionFlag = positionFlag;
		dialog.outputTextView = textView;
		dialog.textValue = text;
		dialog.updateRecentSpotList();
		dialog.initViews();
		// setText runs after initViews has attached the TextWatcher, so it fires onTextChanged and
		// may restart the search that initViews just launched for the same text.
		dialog.editText.setText(text);
		dialog.editText.selectAll();

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Pins the dialog to the top at full width, leaving the space below for the soft keyboard
		// requested just above.
		dialog.getWindow().getAttributes().gravity = Gravity.TOP;
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		return dialog;
	}

	private void initViews() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.search_route_input_dialog, null);
		editText = (EditText) layout.findViewById(R.id.inputText);
		titleView = (TextView) layout.findViewById(R.id.input_title);
		listView = (ListView) layout.findViewById(R.id.suggestListView);

		// Runs before the listeners are attached, so a non-empty initial text already starts a
		// suggestion search here.
		updateListView();

		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if (positionFlag == RouteSearchFrame.POSITIONID_STUB_START) {
			titleView.setText("出発地を検索して指定");
		} else if (positionFlag == RouteSearchFrame.POSITIONID_STUB_GOAL) {
			titleView.setText("目的地を検索して指定");
		} else {
			titleView.setText("経由地を検索して指定");
		}
		listView.setOnItemClickListener(this);

		// リストにタッチされたらキーボードを閉じる
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the start of a finger-driven scroll hides the keyboard, while flings and
				// idle states are ignored.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					activity.hideSoftInput(editText);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		setContentView(layout);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME action key may arrive with no KeyEvent, and when a key event is present
				// only its release counts, so one press does not act twice.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					// Treats the action key as choosing the first row, which may be the current
					// place, a stub or the top suggestion, and onItemClick handles each case.
					onItemClick(listView, null, 0, 0);
				}
				return true;
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				textValue = s.toString();
				// Cancelling first means a late result for an earlier text cannot replace the list
				// for the current text.
				if (suggestListMakeTask != null) {
					suggestListMakeTask.cancel();
				}
				// +()?*{}[]/`;~|=”$:<>^を含んでいたらエラーダイアログを出す
				// "[" and "]" are escaped: written bare, "[|]" was read as a nested class, so the
				// two brackets the alert names got through.
				if (textValue.matches(".*[+|(|)|?|*|{|}|\\[|\\]|/|`|;|~|||=|\"|$|:|<|>|^]+.*") == true) {
					new AlertDialog.Builder(activity)
						.setMessage("以下の入力禁止文字が入力されました。再度入力をお願いします。\n「+()?*{}[]/`;~|=\"$:<>^」")
						.setPositiveButton("OK", null).show();
					stopSearchTask();
				} else {
					// 2文字以上あれば検索実行
					if (2 <= textValue.length()) {
						// With two or more characters the loading row is shown and suggestions are
						// queried, while shorter text falls back to the recent-spot list.
						updateListView();
					} else {
						stopSearchTask();
					}
				}

			}
		});
	}

	// 最近のスポット一覧を更新する
	private void updateRecentSpotList() {
		// The returned list is then modified in place by inserting the current place at index 0,
		// so it becomes the first row and RecentSpotsUtil.get must return a mutable list.
		recentSpots = RecentSpotsUtil.get(activity);
		// 現在地を先頭に追加
		recentSpots.add(0, RouteRequestObject.CURRENT_PLACE);
	}

	// 検索を中断
	private void stopSearchTask() {
		if (suggestListMakeTask != null) {
			suggestListMakeTask.cancel();
		}
		// Besides cancelling, this resets the list to recent spots so no stale suggestions stay
		// visible.
		listView.setAdapter(new SuggestListAdapter(activity, recentSpots));
	}

	// リストを入力に応じて更新する
	private void updateListView() {
		// Only the empty string shows recent spots here, and when called from onTextChanged the
		// text already has two or more characters.
		if ("".equals(textValue)) {
			listView.setAdapter(new SuggestListAdapter(activity, recentSpots));
		} else {
			// The loading stub fills the list until the task reports back.
			listView.setAdapter(SuggestListAdapter.getLoadingStubAdapter(activity));
			suggestListMakeTask = new SuggestListAdapter.SuggestListMakeTask(textValue,
					new SuggestListAdapter.SuggestListMakeTask.OnListCreatedListener() {

						@Override
						public void onListCreated(List<BaseSpot> spotList) {
							// A null from the task means the request failed and an empty list
							// means no hits, and each case gets its own message row.
							if (spotList == null) {
								listView.setAdapter(SuggestListAdapter.getNotFoundStubAdapter(activity, "エラーが発生しました。ネットワーク状態を確認して再度お試しください。"));
							} else if (spotList.size() == 0) {
								listView.setAdapter(SuggestListAdapter.getNotFoundStubAdapter(activity, "入力したスポットが見つかりませんでした。検索キーワードを変更してください。"));
							} else {
								listView.setAdapter(new SuggestListAdapter(activity, spotList));
							}
						}
					});
			suggestListMakeTask.execute();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// An empty list, for example when the action key is pressed while nothing is listed, shows
		// the not-found alert.
		if (parent.getCount() == 0) {
			// 結果なしの場合
			onNotFound();
			return;
		}
		BaseSpot item = (BaseSpot) parent.getItemAtPosition(position);
		// Stubs are recognised by identity with the shared stub objects, not by content.
		if (item == SuggestListAdapter.NOT_FOUND_STUB) {
			onNotFound();
			return;
		} else if (item == SuggestListAdapter.NOW_LOADING_STUB) {
			// 読み込み中は何もしない
			return;
		}
		// The keyboard and dialog are closed before the manager is updated.
		activity.hideSoftInput(editText);
		dismiss();

		if (positionFlag == RouteSearchFrame.POSITIONID_STUB_START) {
			manager.setStart(item);
			// The current-place entry is shown with a fixed label instead of its name, and it is
			// compared by identity.
			if (item == RouteRequestObject.CURRENT_PLACE) {
				outputTextView.setText("現在地");
			} else {
				outputTextView.setText(item.getName());
			}
		} else if (positionFlag == RouteSearchFrame.POSITIONID_STUB_GOAL) {
			manager.setGoal(item);
			if (item == RouteRequestObject.CURRENT_PLACE) {
				outputTextView.setText("現在地");
			} else {
				outputTextView.setText(item.getName());
			}
		} else {
			manager.setViaSpot(item, positionFlag);
			if (item == RouteRequestObject.CURRENT_PLACE) {
				outputTextView.setText("現在地");
			} else {
				outputTextView.setText(item.getName());
			}
		}

		// 現在地以外をリストに保存
		if (item != RouteRequestObject.CURRENT_PLACE) {
			// Every pick except the current place is recorded here, so it appears among the recent
			// spots next time.
			RecentSpotsUtil.add(activity, item);
		}
	}

	private void onNotFound() {
		new AlertDialog.Builder(activity)
				.setMessage("入力したスポットが見つかりませんでした。検索キーワードを変更してください。")
				.setPositiveButton("OK", null).show();
	}

}
