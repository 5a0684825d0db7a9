package com.symetix.main.aquatherm.activities;

/**
 * The screen that reloads its rows when MainActivity has opened new data.
 */
public interface DataUpdateListener {
    void dataRefresh();
}
