package com.symetix.neoapplib.controls.filter;

import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Turns a UniFilter's values into the SQL or the URL that loads its rows.
 */
public interface IUniFilterQueryGenerator {
    Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException;
    String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type);
}
