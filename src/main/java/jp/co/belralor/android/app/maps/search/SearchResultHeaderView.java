/*
 * Header panel over map search results that shows either a search keyword or a genre name,
 * together with an address and an elevation line, and hands its reload button to callers. The
 * constructor inflates the layout into the view itself, binds the fields through the generated
 * binder and starts the panel hidden. No code in this class makes it visible again.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SearchResultHeaderView extends FrameLayout {

    View keywordView;
    View genreNameView;
    TextView keywordText;
    TextView genreNameText;
    TextView addressText;
    TextView elevationText;
    Button reloadButton;

    public SearchResultHeaderView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.search_result_map_header_view, this, true);
        ButterKnife.bind(this);
        setVisibility(View.GONE);
    }

    /**
     * Clears the bound fields, so the show methods and getReloadButton must not be used after
     * this.
     */
    public void onDestroy(){
        ButterKnife.unbind(this);
    }

    /**
     * The keyword row and the genre row exclude each other; each show method turns one on and the
     * other off.
     */
    public void showKeyword(String keyword){
        keywordView.setVisibility(View.VISIBLE);
        genreNameView.setVisibility(View.GONE);
        keywordText.setText(keyword);
    }

    public void showGenreInfo(String genreName){
        keywordView.setVisibility(View.GONE);
        genreNameView.setVisibility(View.VISIBLE);
        genreNameText.setText(genreName);
    }


    /**
     * Sets only the texts and leaves the visibility of every row as it is.
     */
    public void showAddressAndElevationText(String address, String elevation){
        addressText.setText(address);
        elevationText.setText(elevation);
    }

    public Button getReloadButton(){
        return reloadButton;
    }

}
