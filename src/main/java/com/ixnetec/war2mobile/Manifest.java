/*
 * Holds the name of the app's custom permission for receiving cloud-to-device messages as a string
 * constant.
 */
package com.ixnetec.war2mobile;

public final class Manifest {
	public static final class permission {
    	public static final String
            C2D_MESSAGE =
                    "com.ixnetec.war2mobile.permission.C2D_MESSAGE";
    }
}
