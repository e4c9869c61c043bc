/*
 * Abstract base for screens that carry an int id and a visibility flag; subclasses supply init,
 * widget setup against a parent Activity, show, hide and draw.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.app.Activity;

public abstract class BasicScreen {
    /**
     * Only setShowView and isShowView touch this flag in this class; the abstract showView and
     * hideView do not change it here.
     */
    protected boolean showView = false;

    protected int id;

    public BasicScreen(int id){
        this.id=id;
    }

    public abstract void init();

    public abstract void initWidget(Activity parent);

    public abstract void showView();

    public abstract void hideView();

    public abstract void draw();

    public void setShowView(boolean flag){
        this.showView = flag;
    }

    public boolean isShowView(){
        return showView;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
