package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

/**
 * Speakers' list filter; its entries are given whole by the screen.
 */
public class SpeakersFilter extends UniFilter {

    public SpeakersFilter(List<Pair<String, List<Object>>> filters) {
        super(filters);
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }
}
