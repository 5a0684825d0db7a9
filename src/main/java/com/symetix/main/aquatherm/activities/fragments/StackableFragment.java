package com.symetix.main.aquatherm.activities.fragments;

import android.support.v4.app.Fragment;

/**
 * A screen that a Stacker shows. It keeps its title for the toolbar, and may consume a back press.
 */
public class StackableFragment extends Fragment {
    protected Stacker stacker = null;
    private String title = null;

    public void setStacker(Stacker stacker) {
        this.stacker = stacker;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns true when the screen has handled the press itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
