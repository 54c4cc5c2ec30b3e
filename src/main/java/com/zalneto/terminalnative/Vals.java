/*
 * Process-wide mutable settings; theme selects the icon tint in setIconMask.
 */
package com.zalneto.terminalnative;

public class Vals {

    public static int theme = 1; // 0-light, 1-dark
    public static int device = 0;
}
