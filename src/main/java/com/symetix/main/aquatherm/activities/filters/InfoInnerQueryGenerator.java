/*
 * Builds the SQLite query for info category rows, reading filter values as selectable (id,
 * selected) pairs. Only selected entries become conditions, OR-joined into one WHERE clause; rows
 * come back ordered by the sort column, and only DB requests are accepted.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class InfoInnerQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * Each value is read as a Pair of an Integer id and a Boolean selected flag, and values that
     * are not Pairs are skipped. For [("parent",[(5,true),(7,false),(9,true)])] the result is
     * "WHERE parent=5 OR parent=9". When nothing is selected the result is empty, so the query has
     * no WHERE.
     */
    private String getWhere(List<Pair<String, List<Object>>> filter_vals)
    {
        int fs = filter_vals.size();
        String where = "";
        for(int i = 0; i < fs; ++i)
        {
            Pair<String, List<Object>> p = filter_vals.get(i);
            int fvs = p.value.size();
            for(int j = 0; j < fvs; ++j) {
                Object obj = p.value.get(j);
                if(obj instanceof Pair )
                {
                    Pair<Integer, Boolean> pv = (Pair<Integer, Boolean>) obj;
                    if (pv.value && pv.key != null) {
                        if (where.length() != 0)
                            where += " OR ";
                        where += p.key + "=" + String.valueOf(pv.key);
                    }
                }
            }
        }

        if(where.length() > 0)
            where = "WHERE " + where;

        return where;
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
        if(req_type != DBRequestType.DB)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String where = getWhere(filter_vals);

        // No LIMIT or OFFSET is added, so start and limit do not change the result.
        String query = "SELECT count, link, name, cat_id FROM info_categories " + where + " ORDER BY sort";
        Log.d("MY", "Inner activity query: " + query);
        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
        return null;
    }
}
