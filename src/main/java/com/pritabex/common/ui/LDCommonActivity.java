package com.pritabex.common.ui;

import android.app.Activity;

/**
 * Base of the app's screens. A subclass sets its layout with setContentView(int) in onCreate and
 * builds its views in initUI(), which this class calls exactly once, right after that layout is
 * in place.
 */
public abstract class LDCommonActivity extends Activity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The views exist from here on, so the subclass can look them up.
        initUI();
    }

    /**
     * Looks up and sets up the views of the layout given to setContentView(int).
     */
    protected abstract void initUI();

    /**
     * Whether the screen works without a network connection (true only for purely local screens).
     */
    public abstract boolean supportOffline();
}
