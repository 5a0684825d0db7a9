package com.symetix.neoapplib.utils;

import java.net.HttpURLConnection;

/**
 * Keeps the cookies that HttpGetter sends with a request and takes from its answer.
 */
public interface CookiesHolder {
    void getCookies(HttpURLConnection conn);
    void setCookies(HttpURLConnection conn);
}
