/*
 * Builds one SQLite query for a speakers list. It left-joins speakers with sp_fav and sp_notes to
 * derive the added and note flags, and it narrows rows by favourites and by any "sp_id" entries.
 * getQuery throws for every request type but DB, and getTotalQuery always gives null.
 */
package com.symetix.main.aquatherm.activities.filters;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Speakers for a list: column 0 is the id. Favourites only, or all speakers of the given ids
 * ("sp_id" entry), ordered by name.
 */
public class CabinetSpeakersQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * True for the no-argument constructor: only speakers that have a sp_fav row are kept.
     */
    private final boolean favoritesOnly;

    public CabinetSpeakersQueryGenerator() {
        this(true);
    }

    public CabinetSpeakersQueryGenerator(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
        if (req_type != DBRequestType.DB)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        // "1" is an always-true start, so each id clause below can be appended with AND.
        String where = favoritesOnly ? "sp_fav.sp_id IS NOT NULL" : "1";
        for (Pair<String, List<Object>> p : filter_vals) {
            String ids = "";
            // Only Long values reach the IN list. For example, values 3L, "x" and 7L give "3,7".
            for (Object v : p.value)
                if (v instanceof Long)
                    ids += (ids.isEmpty() ? "" : ",") + v;
            // An entry with no Long values adds no clause, so it does not narrow the list. Several
            // sp_id entries are ANDed together.
            if (p.key.equals("sp_id") && !ids.isEmpty())
                where += " AND speakers.sp_id IN (" + ids + ")";
        }
        // Every row gets _sep -1, and added and note are 1 when a matching sp_fav or sp_notes row
        // exists and 0 otherwise.
        String query = "SELECT speakers.sp_id as id, -1 as _sep, speakers.name as name, speakers.regaliums as regaliums, " +
                "speakers.icon as icon, case when sp_fav.sp_id IS NULL then 0 else 1 end as added, " +
                "case when sp_notes.sp_id IS NULL then 0 else 1 end as note FROM speakers " +
                "LEFT OUTER JOIN sp_fav ON speakers.sp_id = sp_fav.sp_id " +
                "LEFT OUTER JOIN sp_notes ON speakers.sp_id = sp_notes.sp_id WHERE " + where +
                " ORDER BY speakers.name COLLATE NOCASE";
        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
        return null;
    }
}
