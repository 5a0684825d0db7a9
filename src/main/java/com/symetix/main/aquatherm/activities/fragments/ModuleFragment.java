/*
 * Base class for the module screens. In onCreate it copies the optional href, filter and venued
 * arguments into protected fields for subclasses. Any key that is absent leaves the field at its
 * default: a null file name, an empty filter array or false.
 */
package com.symetix.main.aquatherm.activities.fragments;

import android.os.Bundle;
import android.util.Log;

public abstract class ModuleFragment extends StackableFragment {
    public static String ARG_HREF = "href";
    public static String ARG_FILTERS = "filters";
    public static String ARG_IS_VENUED = "venued";

    protected String fileName = null;
    /**
     * An empty array rather than null, so a subclass can iterate the filters when none were
     * passed.
     */
    protected long[] filters = {};
    protected boolean isVenued = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FRAGMENT", "WebviewFragment create");
        Bundle arguments = getArguments();
        // Fragments created without arguments keep all three defaults.
        if (arguments != null) {
            if (arguments.containsKey(ARG_HREF)) {
                fileName = arguments.getString(ARG_HREF);
            }
            if (arguments.containsKey(ARG_FILTERS)) {
                Log.d("FRAGMENT", "FRAGMENT MODULE has filters");
                filters = arguments.getLongArray(ARG_FILTERS);
            }
            if (arguments.containsKey(ARG_IS_VENUED)) {
                isVenued = arguments.getBoolean(ARG_IS_VENUED);
            }
        }
    }
}
