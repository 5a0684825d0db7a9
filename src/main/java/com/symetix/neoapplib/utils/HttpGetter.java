/*
 * Sends an HTTP GET or POST with form parameters and hands back the response stream together with
 * its connection. For GET the parameters go into the query string; for POST they go into a UTF-8
 * form body. getParamDataString builds both. When useCookies is set, an optional static
 * CookiesHolder adds cookies before sending and reads them back after a 200 reply. The caller
 * receives both the stream and the connection to finish with.
 */
package com.symetix.neoapplib.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpGetter {

    /**
     * Null until setCookiesHolder is called; while it is null, the cookie steps do nothing.
     */
    private static CookiesHolder cookiesHolder = null;
    public static void setCookiesHolder(CookiesHolder holder){
        cookiesHolder = holder;
    }
    private static void setCookies(HttpURLConnection conn){
        if (cookiesHolder != null)
            cookiesHolder.setCookies(conn);
    };
    private static void getCookies(HttpURLConnection conn){
        if (cookiesHolder != null)
            cookiesHolder.getCookies(conn);
    };

    public static final Pair<InputStream, HttpURLConnection> getStream(String request, HttpReqType reqType, List<Pair<String, String>> body, int readTO, int connTO, boolean useCookies) throws IOException
    {
        URL url;
        int responseCode;

        if (reqType == HttpReqType.GET)
        {
            if (body != null && body.size() > 0)
            {
                int li = request.lastIndexOf("?");
                Log.d("HTTPGETTER", "GETTER: " + li);
                if (li < 0)
                    request += "?";
                else
                    request += "&";
                request += getParamDataString(body);
            }
        }

        url = new URL(request);

        Log.d("HTTPGETTER", "ASK URL: " + request + " " + url + " : " + reqType.toString());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // reqType's toString must give an HTTP method name, or setRequestMethod throws.
        conn.setRequestMethod(reqType.toString());
        if (useCookies)
            setCookies(conn);

        // Zero or negative timeouts fall back to 10000 ms for reads and 15000 ms for connecting.
        if (readTO > 0)
            conn.setReadTimeout(readTO);
        else
            conn.setReadTimeout(10000);

        if (connTO > 0)
            conn.setConnectTimeout(connTO);
        else
            conn.setConnectTimeout(15000);
        conn.setDoInput(true);
        if (reqType == HttpReqType.POST)
        {
            conn.setDoOutput(true);
            // The body must be written before getResponseCode, which sends the request. A null
            // body list writes an empty body.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(getParamDataString(body));

            writer.flush();
            writer.close();
            os.close();
        }

        responseCode=conn.getResponseCode();
        Log.d("HTTPGETTER", ""+responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Cookies are read only from 200 replies.
            if (useCookies)
                getCookies(conn);
            return new Pair(conn.getInputStream(), conn);
        }
        else {
            // Other statuses hand on the error body, or null where the server sent none.
            return new Pair(conn.getErrorStream(), conn);
        }

    }

    public static String getParamDataString(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        if (params != null)
            for(Pair<String, String> entry : params){
                // Pairs with a null value are skipped with no separator. Example: a=1, b=null,
                // c="x y" give "a=1&c=x+y". A null list gives an empty string.
                if (entry.value != null)
                {
                    if (first)
                        first = false;
                    else
                        result.append("&");

                    result.append(URLEncoder.encode(entry.key, "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.value, "UTF-8"));
                }
                // Every key is logged, including skipped ones.
                Log.d("HttpGetter", "POST: " + entry.key);
            }

        return result.toString();
    }
}
