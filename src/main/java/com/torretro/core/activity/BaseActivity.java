/*
 * Activity base that adds a helper to colour the status bar. setStatusBarColor needs API 21, and
 * the flag makes the window draw that bar's background.
 */
package com.torretro.core.activity;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Base of the SDK's screens.
 */
public class BaseActivity extends Activity {

    /**
     * Colours the status bar.
     */
    public void setStatusBgColor(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }
}
