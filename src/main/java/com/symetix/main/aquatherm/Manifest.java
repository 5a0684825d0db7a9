/*
 * Holds the app's custom permission name for GCM cloud-to-device messages.
 */
package com.symetix.main.aquatherm;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.symetix.aquatherm.gcm.permission.C2D_MESSAGE";
    }
}
