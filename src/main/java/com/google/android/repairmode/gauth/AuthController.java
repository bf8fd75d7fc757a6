package com.google.android.repairmode.gauth;

/**
 * Declares no members, so its instances carry no state or behaviour.
 */
public final class AuthController {}
