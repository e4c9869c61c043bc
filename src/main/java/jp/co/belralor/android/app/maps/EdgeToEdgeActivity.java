/*
 * Base activity that passes the content view to WindowInsetsUtil.applyWindowInsets each time a
 * layout is set, so subclasses need no extra inset code.
 */
package jp.co.belralor.android.app.maps;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.belralor.android.app.maps.util.WindowInsetsUtil;

/**
 * Edge to Edge対応のインセット処理を共通化した抽象Activity。
 */
public abstract class EdgeToEdgeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is attached, so android.R.id.content already holds it.
        applyEdgeToEdgeInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyEdgeToEdgeInsets();
    }

    private void applyEdgeToEdgeInsets() {
        WindowInsetsUtil.applyWindowInsets(findViewById(android.R.id.content));
    }
}
