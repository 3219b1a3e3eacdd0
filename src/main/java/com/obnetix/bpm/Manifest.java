/*
 * Holds the permission string constant for the app's push service.
 */
package com.obnetix.bpm;

public final class Manifest {
    public static final class permission {

        public static final String bpm = "getui.permission.GetuiService.com.obnetix.bpm";
    }
}
