/*
 * Sends vendor stats atoms through an AtomStatsReporter, reusing the single VendorAtom built by
 * the reporter-taking constructor. The static converters map enum values to atom integer codes by
 * ordinal, and reportErrorAtom fills the shared atom and hands it to the reporter.
 */
package com.google.android.repairmode;

import android.frameworks.stats.VendorAtom;
import android.frameworks.stats.VendorAtomValue;

public final class RepairModeTracer {
  // Shared atom object.
  public VendorAtom mAtom;
  public AtomStatsReporter mAtomStatsReporter;

  public RepairModeTracer() {}

  public RepairModeTracer(AtomStatsReporter atomStatsReporter) {
    mAtom = new VendorAtom();
    mAtom.reverseDomainName = "";
    mAtomStatsReporter = atomStatsReporter;
  }

  /**
   * Ordinals 1 to 3 map to themselves, and any other ordinal gives 0; for example ordinal 2 gives
   * 2 and ordinal 5 gives 0.
   */
  public static int convertErrorType(AtomEnum$ErrorType type) {
    switch (type.ordinal()) {
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      default:
        return 0;
    }
  }

  /**
   * Ordinals 1 and 2 are kept, and every other ordinal gives 0.
   */
  public static int convertExitMethod(AtomEnum$ExitMethod type) {
    switch (type.ordinal()) {
      case 1:
        return 1;
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  /** Reports an error atom carrying the given error type. */
  public final void reportErrorAtom(AtomEnum$ErrorType errorType) {
    // Each call overwrites the id and value array on the shared atom, replacing the previous
    // report's values.
    mAtom.atomId = 105082;
    mAtom.values =
        new VendorAtomValue[] {
          new VendorAtomValue(0, Integer.valueOf(convertErrorType(errorType))),
        };
    mAtomStatsReporter.reportAtom(mAtom);
  }
}
