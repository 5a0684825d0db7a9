/*
 * Wraps the base filter for schedule lists and lets callers add string-valued filter groups. After
 * adding them it logs each key, its value count and each value. It builds no views of its own.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public class ScheduleFilter extends UniFilter {

    public ScheduleFilter(List<Pair<String, List<Object>>> filters) {
        super(filters);
    }

    /**
     * Returns the key unchanged as the title and logs the request.
     */
    private String getFilterTitle(Context context, String filter_key)
    {
        
        Log.d("FILTER", "get filter title: " + filter_key);
        return filter_key;
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }

    public void setFilter(List<Pair<String, List<String>>> filter_v)
    {
        // The double cast through the raw List reuses the same list object under the Object-valued
        // type, since generic types are erased at run time; the values stay Strings.
        addFilters((List<Pair<String, List<Object>>>)(List)filter_v);

        Log.d("SCHEDULE", ""+filter_vals.size());
        // The logging walks filter_vals and calls toString on every stored value, so none may be
        // null.
        for(Pair<String, List<Object>> p: filter_vals)
        {
            Log.d("SCHEDULE", "INSPECT FILTERS: " + p.key + ": " + p.value.size());
            for(Object v: p.value)
            {
                Log.d("SCHEDULE", v.toString());
            }
        }

        Log.d("SCHEDULE", "FILTER DONE");
    }
}
