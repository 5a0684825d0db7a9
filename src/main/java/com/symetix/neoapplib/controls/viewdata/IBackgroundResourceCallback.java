package com.symetix.neoapplib.controls.viewdata;

import android.view.View;

/**
 * Sets a row's background from its place among the rows and separators around it.
 */
public interface IBackgroundResourceCallback {
    void setBackground(View v, boolean first_group, boolean last_group, boolean first_after_sep, boolean last_before_sep);
}
