/*
 * Holds a free-text search filter under the "search" key. The constructor accepts only a single
 * "search" pair and throws otherwise; a non-empty search string is then added as that key's value.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter extends UniFilter {
    /**
     * The key that the constructor requires in its one filter pair and under which setFilter
     * stores the text.
     */
    public final static String SEARCH_KEY = "search";

    public SearchFilter(List<Pair<String, List<Object>>> filters, String filter) throws Exception {
        super(filters);

        // The list must hold at least one entry here, because this log line reads the first one
        // before the size check.
        Log.d("SEARCH", filters.size() + " " + filters.get(0).key);

        if(filters.size() == 1 && filters.get(0).key.equals(SEARCH_KEY))
        {
            // An empty string adds no value, and a null filter throws on length().
            if(filter.length() > 0)
                setFilter(filter);
        }
        else
            throw new Exception("Incorrect filters");
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }

    public void setFilter(String filter)
    {
        List<Object> cat_list = new ArrayList<>();
        cat_list.add(filter);

        List<Pair<String, List<Object>>> fvs = new ArrayList<>();
        fvs.add(new Pair<String, List<Object>>(SEARCH_KEY, cat_list));

        addFilters(fvs);
    }
}
