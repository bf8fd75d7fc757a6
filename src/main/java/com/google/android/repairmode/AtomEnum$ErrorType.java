/*
 * Four error categories; UNSPECIFIED comes first, so its ordinal is zero.
 */
package com.google.android.repairmode;

public enum AtomEnum$ErrorType {
    UNSPECIFIED,
    INSTALLED_FAILED,
    ENABLE_DYN_FAILED,
    REBOOT_FAILED
}
