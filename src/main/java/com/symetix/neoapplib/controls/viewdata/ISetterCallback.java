/*
 * Receives a data set type and parameters; from list rows, the row id comes first.
 */
package com.symetix.neoapplib.controls.viewdata;

import com.symetix.neoapplib.db.DataSetType;

public interface ISetterCallback {
    void callback(DataSetType dst, Object[] params);
}
