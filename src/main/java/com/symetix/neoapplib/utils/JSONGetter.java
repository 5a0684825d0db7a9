/*
 * Fetches a URL through HttpGetter and parses the reply text as JSON. The first getJSON returns
 * the parsed value together with the raw text. It builds a JSONArray when the reply begins with
 * "[" and a JSONObject otherwise. When HttpGetter gives no stream, it reads what it can and then
 * throws an IOException naming the status. The second getJSON parses an already open stream as one
 * JSONObject.
 */
package com.symetix.neoapplib.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGetter {

    /**
     * T is unchecked, so the caller must pick JSONArray or JSONObject to match the reply, or the
     * assignment at the call site fails with ClassCastException.
     */
    public static final <T> Pair<T,String> getJSON(String request, HttpReqType reqType, List<Pair<String, String>> body, int readTO, int connTO, boolean useCookie) throws IOException, JSONException
    {
        Log.d("Jsongetter", request);
        Pair<InputStream, HttpURLConnection> stream = HttpGetter.getStream(request, reqType, body, readTO, connTO, useCookie);
        Log.d("Jsongetter", "GOT STREAM: " + stream.key);
        // For a non-200 status with a body, this is the error body, and it is parsed the same way
        // as a success.
        if (stream.key != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream.key));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are rejoined with "\n", so a newline always follows the last line too.
                sb.append(line + "\n");
            }
            in.close();
            String s = sb.toString();
            sb.delete(0, sb.length());
            String trimmed_resp = s.trim();
            Log.d("Jsongetter", "Response: " + trimmed_resp);
            // Trimming only decides the type; the untrimmed text is parsed, and the JSON parser
            // skips the surrounding whitespace.
            if (trimmed_resp.startsWith("[")) {
                return new Pair(new JSONArray(s), s);
            }
            return new Pair(new JSONObject(s), s);
        }
        else {

            // No error body came: a status below 400 still has its body in the input stream, and
            // for one from 400 up reading it throws the IOException that names the code.
            BufferedReader in = new BufferedReader(new InputStreamReader(stream.value.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
            String s = sb.toString();
            Log.d("JSONGetter", "JSONGetter\n" + s);

            // Reached only after the body was read; the message names the status and the URL.
            throw new IOException("Invalid code: " + stream.value.getResponseCode() + "\nfor " + request);
        }
    }

    public static final JSONObject getJSON(InputStream is) throws IOException, JSONException
    {
        // The stream is not closed here, so the caller still owns it.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line + "\n");
        }
        String s = sb.toString();
        sb.delete(0, sb.length());
        return new JSONObject(s);
    }
}
