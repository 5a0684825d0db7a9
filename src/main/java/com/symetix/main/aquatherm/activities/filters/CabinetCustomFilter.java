package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The cabinet menu's filter: no values, its rows come from the screen's own generator.
 */
public class CabinetCustomFilter extends UniFilter {

    public CabinetCustomFilter() {
        super(new ArrayList<Pair<String, List<Object>>>());
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }
}
