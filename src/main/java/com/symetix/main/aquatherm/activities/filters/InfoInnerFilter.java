/*
 * Checks and sets a category filter keyed "parent". The constructor accepts only a list with
 * exactly one "parent" pair that holds exactly one value, and it throws otherwise. When the given
 * category id is 0 or more, it then adds that id as a Long under the same key.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class InfoInnerFilter extends UniFilter {
    private static final String CATEGORY_KEY = "parent";

    public InfoInnerFilter(List<Pair<String, List<Object>>> filters, long parent_cat) throws Exception {
        super(filters);

        if(filters.size() == 1 && filters.get(0).key.equals(CATEGORY_KEY)
                )
        {
            List filt_val = filter_vals.get(0).value;
            if(filt_val.size() != 1 )
                throw new Exception("Incorrect filters");

            // A parent_cat of -1 or less leaves the passed-in filter value as it is.
            if(parent_cat > -1)
                setFilter(parent_cat);
        }
        else
            throw new Exception("Incorrect filters");
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }

    public void setFilter(long parent_cat)
    {
        List<Object> cat_list = new ArrayList<>();
        cat_list.add(new Long(parent_cat));

        List<Pair<String, List<Object>>> fvs = new ArrayList<>();
        fvs.add(new Pair<String, List<Object>>(CATEGORY_KEY, cat_list));

        addFilters(fvs);
    }
}
