/*
 * Three exit methods; UNSPECIFIED comes first, so its ordinal is zero.
 */
package com.google.android.repairmode;

public enum AtomEnum$ExitMethod {
    UNSPECIFIED,
    GAUTH,
    SCREEN_LOCK
}
