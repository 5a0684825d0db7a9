/*
 * Enumerates three login failure kinds: bad credentials, bad response, no connection.
 */
package com.symetix.neoprofilelib;

    public enum LoginErrors{
        INVALID_CREDENTIALS,
        INVALID_RESPONSE,
        NO_CONNECTION
    }
