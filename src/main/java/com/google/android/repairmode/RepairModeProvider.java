/*
 * Answers one call method, IS_IN_REPAIR_MODE, by getting the RepairModeClient from the Hilt
 * singleton component and returning its repair-mode check in a Bundle; insert, delete, update,
 * query and getType do nothing and return null or 0.
 */
package com.google.android.repairmode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import dagger.hilt.android.EntryPointAccessors;

public final class RepairModeProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name, caught by either the hash check or the exact string comparison,
        // gets a null reply.
        if (method.hashCode() != 1338870448 || !method.equals("IS_IN_REPAIR_MODE")) {
            return null;
        }
        RepairModeClient repairModeClient = ((DaggerRepairModeApp_HiltComponents_SingletonC$SingletonCImpl) EntryPointAccessors.fromApplication(getContext(), RepairModeApp_HiltComponents.SingletonC.class)).repairModeClient();
        Bundle b = new Bundle();
        // RESULT is true only while a DSU is in use and its active slot is repairmode.lock.
        b.putBoolean("RESULT", repairModeClient.isInRepairMode());
        return b;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
