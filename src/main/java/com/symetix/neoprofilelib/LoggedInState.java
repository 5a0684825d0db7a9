/*
 * Profile's login progress, from signed out through logging in to logged in.
 */
package com.symetix.neoprofilelib;

public enum LoggedInState {
    NOT_LOGGED_IN,
    LOGGING_IN,
    LOGGED_IN
}
