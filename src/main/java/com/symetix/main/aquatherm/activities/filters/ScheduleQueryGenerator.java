/*
 * Builds the SQLite query for the event schedule. getWhere turns the filter groups into a WHERE
 * clause, and getQuery wraps the event select with ordering and optional paging. When a
 * "day_filter" string is present, getQuery unions in three label rows for that day, so morning,
 * daytime and evening headers sort among the events by day and time. Only DB requests are
 * accepted.
 */
package com.symetix.main.aquatherm.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleQueryGenerator implements IUniFilterQueryGenerator{
    /**
     * Values under one key are OR-joined, different keys are AND-joined, and each group sits in
     * parentheses. Null values are skipped, and a key with no non-null values adds nothing.
     * [("place",["A","B"]),("th_id",[3])] gives "WHERE  ( place='A' OR place='B' )  AND  ( th_id=3
     * ) ".
     */
    private String getWhere(List<Pair<String, List<Object>>> filter_vals)
    {
        int fs = filter_vals.size();
        String where = "";
        for(int i = 0; i < fs; ++i)
        {
            Pair<String, List<Object>> p = filter_vals.get(i);
            int fvs = p.value.size();
            String sub_where = "";
            for(int j = 0; j < fvs; ++j) {
                Object obj = p.value.get(j);

                 if(obj != null) {
                     if(sub_where.length() != 0)
                         sub_where += " OR ";

                         // quotes inside string values are doubled for the SQL literal
                         if(obj instanceof String)
                             sub_where += p.key + "='" + ((String) obj).replace("'", "''") + "'";
                         else
                             sub_where += p.key + "=" + obj;
                 }
            }

            if(sub_where.length() != 0)
            {
                if(where.length() != 0)
                    where += " AND ";

                where +=" ( " + sub_where + " ) ";
            }
        }

        if(where.length() > 0)
            where = "WHERE " + where;

        Log.d("SCHEDULE", where);
        return where;
    }

    /**
     * Returns the last non-null String value of the first "day_filter" pair that has one. Pairs
     * with only non-String values are passed over, and null comes back when no pair qualifies.
     */
    private String getDayFilter(List<Pair<String, List<Object>>> filter_vals)
    {
        int fs = filter_vals.size();
        String day_filt = null;
        for(int i = 0; i < fs; ++i)
        {
            Pair<String, List<Object>> p = filter_vals.get(i);
            int fvs = p.value.size();
            if( p.key.equals("day_filter")) {
                for (int j = 0; j < fvs; ++j) {
                    Object obj = p.value.get(j);

                    if(obj != null ) {
                        if(obj instanceof String)
                            day_filt = obj.toString();
                    }
                }

                if(day_filt != null)
                    return day_filt;
            }
        }

       return day_filt;
    }

    @Override
    public Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type, int start, int limit) throws URISyntaxException {
        if(req_type != DBRequestType.DB)
            throw new URISyntaxException("cannot process rest requests", "incorrect request type");

        String where = getWhere(filter_vals);
        String day_filter = getDayFilter(filter_vals);
        Log.d("MY", "SCHEDULE WHERE: "+where);
        // day is the UTC date of start_time, or null for events with a text time in str_time. time
        // shows str_time, an empty string for a negative start, a single HH:MM for a negative end,
        // or otherwise a start - end range. sort2 and sort3 are the start and end times as text.
        // now_text is set only when today lies strictly after the start date and before the end
        // date.
        String query = "SELECT * FROM (SELECT case when str_time!='' then null else date(start_time,'unixepoch') end as day, -1 as _sep, ev_dates.ev_id as ev_id, " +
                "case when str_time!='' then str_time when start_time<0 then '' when end_time<0 then strftime('%H:%M',start_time, 'unixepoch') else strftime('%H:%M',start_time, 'unixepoch')||' - '|| strftime('%H:%M',end_time, 'unixepoch') end as time, " +
                "title, description, start_time||''as sort2, end_time||''as sort3, case when (date() > date(start_time,'unixepoch') and date() < date(end_time,'unixepoch') )!=1 then null else 'сейчас' end as now_text, " +
                "case when ev_fav.ev_id IS NULL then 0 else 1 end as added, case when ev_notes.ev_id IS NULL then 0 else 1 end as note, ev_themes.color as color "+
                "FROM ev_dates " +
                "OUTER LEFT JOIN ev_fav ON ev_dates.ev_id = ev_fav.ev_id " +
                "OUTER LEFT JOIN ev_notes ON ev_dates.ev_id = ev_notes.ev_id " +
                "OUTER LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " +
                "OUTER LEFT JOIN ev_themes ON theme_to_ev.th_id = ev_themes.th_id ";
        query += where + " ";

        // With a positive limit, a negative start becomes 0 so paging still applies. With no limit
        // and a negative start, no LIMIT clause is written. Start 20 with limit 10 gives LIMIT 10
        // OFFSET 20.
        if(limit > 0 && start < 0) start = 0;

        query+="ORDER BY day, sort2 ";

        // Paging follows the order; without a limit, -1 lets every row after the start through.
        if(start > -1) {
            query += "LIMIT " + (limit > 0 ? limit : -1) + " ";
            query += "OFFSET " + start + " ";
        }

        // Closes the subquery, so the label rows below are added to the already paged event set.
        query+=") ";

        Log.d("EVENT", "EVENT DAY FILTER: " + day_filter);
        if(day_filter != null)
        {
            // The day string is read as month.day.two-digit-year in UTC, which gives midnight UTC
            // of that day; day_t is that instant in seconds.
            DateFormat df = new SimpleDateFormat("MM.dd.yy");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date result = df.parse(day_filter);
                final long day_t = (result.getTime() / 1000);

                Log.d("DATE", "" + ((result.getTime()/1000)+ 19800));
                // Each label row matches the 12 event columns: day is the filter day, title is the
                // label and sort2 is day_t plus 19800, 43200 or 61200 seconds (05:30, 12:00 or
                // 17:00 UTC). That places it by ORDER BY day, sort2 among that day's events.
                // Constant rows selected from ev_dates collapse to one through UNION, and an empty
                // ev_dates yields no label row.
                query+="UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Утром', '-1','"+(19800+day_t)+"', '', '', 0, 0, -1 FROM ev_dates ORDER BY day, sort2";
                // Each step wraps the previous union in a subquery before adding the next label,
                // so the final ORDER BY sorts all rows together.
                query="SELECT * FROM (" + query + ") UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Днем', '-1','"+(43200+day_t)+"', '', '', 0, 0, -1 FROM ev_dates ORDER BY day, sort2";
                query="SELECT * FROM ("+query+") UNION SELECT date("+day_t+",'unixepoch'), 0 as _sep,'-1', '-1', 'Вечером', '-1','"+(61200+day_t)+"', '', '', 0, 0, -1 FROM ev_dates ORDER BY day, sort2";

            } catch (ParseException e) {
                // A day string that fails to parse is only logged, and the query is returned
                // without label rows.
                e.printStackTrace();
            }
        }

        return new Pair<String, DBRequestType>(query, req_type);
    }

    @Override
    public String getTotalQuery(List<Pair<String, List<Object>>> filter_vals, DBRequestType req_type) {
        return null;
    }
}
