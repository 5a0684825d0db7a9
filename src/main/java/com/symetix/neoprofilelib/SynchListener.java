/*
 * Callback interface with two no-argument hooks, finishedSynch and refresh, for implementers to
 * receive notifications.
 */
package com.symetix.neoprofilelib;

public interface SynchListener{
    public void finishedSynch();
    public void refresh();
}
