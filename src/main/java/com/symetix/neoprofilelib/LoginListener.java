package com.symetix.neoprofilelib;

/**
 * Told each time Profile's login state changes.
 */
public interface LoginListener {
    void updateLoginState();
}
