package com.symetix.neoprofilelib;

/**
 * The kinds of item a visitor can mark as favourite or write a note on.
 */
public enum FavoriteType {
    COMPANY,
    EVENT,
    SPEAKER
}
