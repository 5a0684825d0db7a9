/*
 * Builds the SQLite query for a company catalog from four unioned parts: a featured header row,
 * the featured companies, an all-companies header row and the remaining companies. The union is
 * then grouped by id, so each company appears once with its pavilion ids comma-joined. getQuery
 * reads two filter keys through helpers: the first "parent" value narrows companies to one
 * category in cat_to_comp, and a true "isVenued" value keeps only rows with a pavilion
 * destination. Header labels come from string resources read once in the constructor, and the
 * is_comp flag is copied into every company row. Only DB requests are accepted.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.util.Log;

import com.symetix.main.aquatherm.R;
import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class CatalogQueryGenerator implements IUniFilterQueryGenerator {
    /**
     * Label for the header row placed before the featured companies, with id -1 and myorder '1'.
     */
    private final String strFeatured;
    private final String strAllCompanies;
    /**
     * Written into the is_comp column of every company row as 1 or 0; header rows always carry 0.
     */
    private final boolean is_comp;

    /**
     * Defaults is_comp to true, so company rows get is_comp=1.
     */
    public CatalogQueryGenerator(Context ctx)
    {
        this.strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
        this.strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);
        this.is_comp = true;
    }


    public CatalogQueryGenerator(Context ctx, boolean is_comp)
    {
        this.strFeatured = ctx.getResources().getString(R.string.catalogactivity_featured_companies);
        this.strAllCompanies = ctx.getResources().getString(R.string.catalogactivity_all_companies);
        this.is_comp = is_comp;
    }

    /**
     * Joins key=value terms for every Long value across all filter pairs with OR, skipping other
     * value types. For [("cat",[3L,4L])] it returns "WHERE cat=3 OR cat=4"; with no Long values it
     * returns an empty string, so no WHERE keyword appears.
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
                if(obj instanceof Long )
                {
                    Long pv = (Long)obj;
                    if(pv != null) {
                        if(where.length() != 0)
                            where += " OR ";
                        where += p.key + "=" + pv;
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
        // Only local database queries can be built here; a REST request type raises
        // URISyntaxException instead of returning a query.
        if(req_type != DBRequestType.DB)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

       String where = getWhere(filter_vals);
        String cat_id = getCatId(filter_vals);
        String catid_where = "";
        // Without a category id the cat_to_comp subquery is unfiltered, so a company listed in any
        // category qualifies. With cat_id 12 it becomes SELECT comp_id FROM cat_to_comp WHERE
        // cat_id=12.
        if(cat_id !=null)
            catid_where = " WHERE cat_id=" + cat_id + " ";
        // Either empty or an AND clause appended after each company WHERE, which is why it starts
        // with AND.
        String venuedWhere = getVenuedWhere(filter_vals);
        Log.d("MY", "catIdWhere: "+ catid_where);

        String strIsComp = "1";
        if(!this.is_comp)
            strIsComp = "0";
        // Every branch yields the same 14 columns in the same order so UNION can combine them.
        // myorder '1' to '4' fixes the section order. sort1 is the name lower-cased, with spaces
        // and double quotes trimmed from both ends, so '"Alpha"' sorts as alpha. The outer joins
        // turn presence in comp_fav and comp_notes into 0/1 flags, and the pavilion join can give
        // one row per pavilion for a company.
        String query = "SELECT 0 as _sep, '' as sort1, -1 as id, 0 as counter, '"+ this.strFeatured
        +"' as name, -1 as type, '' as pav_id, -1 as dest_id, '' as icon, '1' as myorder, 0 as bolded, 0 as is_comp, 0 as added, 0 as note UNION " +
                "SELECT -1 as _sep, trim(lower(companies.name),' \"') as sort1, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '2' as myorder, companies.bolded as bolded, "+strIsComp+" as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added, case when comp_notes.comp_id IS NULL then 0 else 1 end as note FROM companies LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t ON (companies.comp_id = t.comp_id) WHERE  featured=1 AND companies.comp_id IN (SELECT comp_id FROM cat_to_comp "+catid_where+") "+venuedWhere+" UNION SELECT 0 as _sep, '' as sort1, -2 as id, 0 as counter, '"+strAllCompanies+"' as name, -1 as type, '' as pav_id, -1 as dest_id, '' as icon, '3' as myorder, 0 as bolded, 0 as is_comp, 0 as added, 0 as note UNION " +
                "SELECT -1 as _sep, trim(lower(companies.name),' \"') as sort1, companies.comp_id as id, 0 as counter, companies.name as name, 1 as type, t.name_id as pav_id, t.dest_id as dest_id, companies.icon as icon, '4' as myorder, companies.bolded as bolded, "+strIsComp+" as is_comp, case when comp_fav.comp_id IS NULL then 0 else 1 end as added, case when comp_notes.comp_id IS NULL then 0 else 1 end as note FROM companies LEFT OUTER JOIN comp_fav ON companies.comp_id = comp_fav.comp_id LEFT OUTER JOIN comp_notes ON companies.comp_id = comp_notes.comp_id LEFT OUTER JOIN (SELECT  pavilions.name_id as name_id, pavilions.level as level_id, dest_id, pav_to_comp.comp_id as comp_id FROM pavilions INNER JOIN pav_to_comp ON (name_id = pav_name_id AND level_id = pav_to_comp.level)) as t ON (companies.comp_id = t.comp_id) WHERE  featured=0 AND companies.comp_id IN (SELECT comp_id FROM cat_to_comp "+catid_where+") "+venuedWhere;
        // Grouping by id collapses a company's per-pavilion rows into one and joins their pav_id
        // values with ', '. The header rows keep their own ids, -1 and -2, so they stay separate.
        // Ordering by myorder and then sort1 without case keeps each header above its section.
        query = "SELECT _sep, sort1, id, counter, name, type, GROUP_CONCAT(pav_id, ', ') as pav_id, dest_id, icon, myorder, bolded, is_comp, added, note FROM ("+query+") GROUP BY id ORDER BY myorder,sort1 COLLATE NOCASE";




        return new Pair<String, DBRequestType>(query, req_type);
    }

    /**
     * No count query is produced; every call returns null.
     */
    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
        return null;
    }


    /**
     * Returns the first value of the first "parent" pair that has one, as a string, or null when
     * there is no such pair.
     */
    private String getCatId(List<Pair<String, List<Object>>> filter_vals)
    {
        for(Pair<String, List<Object>> p: filter_vals)
        {
            if(p.key.equals("parent") && p.value.size() > 0)
            {
                return p.value.get(0).toString();
            }
        }

        return null;
    }

    /**
     * Returns the clause only for a Boolean true. A false or non-Boolean isVenued entry is passed
     * over and the search goes on through later pairs, ending in an empty string.
     */
    private String getVenuedWhere(List<Pair<String, List<Object>>> filter_vals){
        for(Pair<String, List<Object>> p: filter_vals)
        {
            if(p.key.equals("isVenued") && p.value.size() > 0 && p.value.get(0) instanceof Boolean) {
                Boolean isVenued = (Boolean) p.value.get(0);
                if(isVenued)
                    return " AND dest_id NOT NULL ";
            }
        }

        return "";
    }
}
