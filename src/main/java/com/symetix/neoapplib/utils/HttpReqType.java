package com.symetix.neoapplib.utils;

/**
 * The HTTP method of a request; its name is what HttpURLConnection.setRequestMethod takes.
 */
public enum HttpReqType {
    GET,
    POST
}
