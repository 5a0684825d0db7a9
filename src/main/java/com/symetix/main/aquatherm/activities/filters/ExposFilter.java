/*
 * Holds a single organizer filter: the base filter starts with an empty list, and then one
 * "organizer" pair is added whose only value is the given organizer string.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class ExposFilter extends UniFilter {
    private final static String ORG_KEY = "organizer";

    public ExposFilter(String org) throws Exception {
        super(new ArrayList<Pair<String, List<Object>>>());
        setFilter(org);
    }

    /**
     * Adds nothing to parentView; this filter builds no controls.
     */
    @Override
    public void generate(LinearLayout parentView, Context context) {

    }

    public void setFilter(String org)
    {
        List<Object> org_list = new ArrayList<>();
        org_list.add(org);

        List<Pair<String, List<Object>>> fvs = new ArrayList<>();
        fvs.add(new Pair<String, List<Object>>(ORG_KEY, org_list));

        addFilters(fvs);
    }
}
