/*
 * Turns the organizer filter into a REST URL that lists that organizer's expos in the selected
 * language. The host is read from DataSettings once at construction, while the language is read on
 * every getQuery call, so a language change takes effect on the next query. DB request types throw
 * URISyntaxException.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.content.Context;
import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

public class ExposQueryGenerator implements IUniFilterQueryGenerator {
    private final  String strHost;

    public ExposQueryGenerator(Context ctx)
    {
        this.strHost = DataSettings.getHost();
    }
    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
        if(req_type != DBRequestType.REST)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String org_id = getOrg(filter_vals);

        // The URL is host, then expos/rest/orgexpolist/, the organizer, a slash and the language.
        // Nothing is inserted before expos, so the host string must end with any separator it
        // needs.
        String query = this.strHost+"expos/rest/orgexpolist/"+org_id+ "/"+DataSettings.getSelectedLanguage();
        
        Log.d("MY", query);
        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
        return null;
    }

    /**
     * Returns the first value of the first "organizer" pair as a string, or null when no pair has
     * that key. A matching pair with an empty value list throws IndexOutOfBoundsException.
     */
    private String getOrg(List<Pair<String, List<Object>>> filter_vals)
    {
        for(Pair<String, List<Object>> p: filter_vals)
        {
            Log.d("MY", "ORG FILTER KEY: "+ p.key);
            if(p.key.equals("organizer"))
            {
                return p.value.get(0).toString();
            }
        }

        return null;
    }
}
