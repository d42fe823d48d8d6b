/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.obvanix.ldm;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvanix.ldm.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.obvanix.ldm.permission.RECEIVE_ADM_MESSAGE";
    }
}
