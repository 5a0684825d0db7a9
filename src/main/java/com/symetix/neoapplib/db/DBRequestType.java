package com.symetix.neoapplib.db;

/**
 * Where a UniFilter takes its rows from: the local database, a REST answer, or a cursor the
 * screen builds itself.
 */
public enum DBRequestType {
    DB,
    REST,
    CUSTOM
}
