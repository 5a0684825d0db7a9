/*
 * A UniFilter for the company catalogue that builds no views of its own. The constructor checks
 * the entries it is given. When the category id is zero or more, setFilter adds a parent entry and
 * an isVenued entry.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class CatalogFilter extends UniFilter {
    /**
     * These are the entry keys that setFilter writes.
     */
    private static final String CATEGORY_KEY = "parent";
    private static final String VENUED_KEY = "isVenued";

    /**
     * Accepts only a single "parent" entry holding exactly one value; anything else throws.
     */
    public CatalogFilter(List<Pair<String, List<Object>>> filters, long parent_cat, boolean venued) throws Exception {
        super(filters);

        if (filters.size() == 1 && filters.get(0).key == CATEGORY_KEY) {
            if (filter_vals.get(0).value.size() != 1)
                throw new Exception("Incorrect filters");
            // A negative parent_cat at construction leaves the entries as given.
            if (parent_cat > -1)
                setFilter(parent_cat, venued);
        } else
            throw new Exception("Incorrect filters");
    }

    @Override
    public void generate(LinearLayout parentView, Context context) {

    }

    /**
     * A negative id leaves no parent, so every company is listed.
     */
    public void setFilter(long parent_cat, boolean venued) {
        List<Object> cat_list = new ArrayList<>();
        // A negative id leaves cat_list empty. For example, -1 with venued false gives parent []
        // and isVenued [false].
        if (parent_cat > -1)
            cat_list.add(Long.valueOf(parent_cat));
        List<Object> venued_list = new ArrayList<>();
        venued_list.add(Boolean.valueOf(venued));

        List<Pair<String, List<Object>>> fvs = new ArrayList<>();
        fvs.add(new Pair<String, List<Object>>(CATEGORY_KEY, cat_list));
        fvs.add(new Pair<String, List<Object>>(VENUED_KEY, venued_list));

        // Both entries go to addFilters together.
        addFilters(fvs);
    }
}
