/*
 * Wraps a context so that views built from it see the theme overlay given by the
 * materialThemeOverlay attribute, resolved from XML attributes and the default style. The
 * four-argument wrap delegates to the five-argument one with no extra attributes. The
 * five-argument wrap first reads the overlay id. Only when that id is nonzero and not already the
 * context's own theme does it build a chain of ContextThemeWrapper layers: the overlay, then any
 * caller-named overlays, and finally the view's android:theme or app theme. Each TypedArray is
 * recycled as soon as its ids are copied out, and without a wrap the original context is returned
 * unchanged.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.repairmode.R;

public abstract class MaterialThemeOverlay {
  /**
   * Index 0 is the framework android:theme and index 1 the app-namespace theme; wrap reads them by
   * these positions, so the order must stay as is.
   */
  public static final int[] ANDROID_THEME_OVERLAY_ATTRS = {
    android.R.attr.theme, R.attr.theme
  };
  /**
   * Single-entry array, so the overlay id is always read at index 0.
   */
  public static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

  public static Context wrap(
      Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
    // An empty array means no additional overlays are looked up or applied.
    return wrap(context, set, defStyleAttr, defStyleRes, new int[0]);
  }

  public static Context wrap(
      Context context,
      AttributeSet set,
      int defStyleAttr,
      int defStyleRes,
      int[] styleAttributes) {
    int[] persistedMaterialThemeOverlayId = {0};
    // Resolution follows the usual obtainStyledAttributes order: XML attributes, then the style
    // from defStyleAttr in the theme, then defStyleRes.
    TypedArray persistedMaterialThemeOverlayArray =
        context.obtainStyledAttributes(set, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    persistedMaterialThemeOverlayId[0] = persistedMaterialThemeOverlayArray.getResourceId(0, 0);
    persistedMaterialThemeOverlayArray.recycle();

    // A zero id means no overlay was set; shouldWrapContext also refuses when the context is
    // already a wrapper built with this exact theme, so the same overlay is not stacked twice.
    if (persistedMaterialThemeOverlayId[0] != 0
        && shouldWrapContext(context, persistedMaterialThemeOverlayId[0])) {
      ContextThemeWrapper contextThemeWrapper =
          new ContextThemeWrapper(context, persistedMaterialThemeOverlayId[0]);
      // Get additional persisted material theme overlays from styleAttributes supplied by clients
      int[] persistedAdditionalMaterialThemeOverlayIds = new int[styleAttributes.length];
      // Skips the attribute lookup entirely when no extra attributes were passed; the ids array is
      // then empty and the loop below does nothing.
      if (styleAttributes.length > 0) {
        TypedArray persistedAdditionalMaterialThemeOverlayArray =
            context.obtainStyledAttributes(set, styleAttributes, defStyleAttr, defStyleRes);
        for (int i = 0; i < styleAttributes.length; i++) {
          persistedAdditionalMaterialThemeOverlayIds[i] =
              persistedAdditionalMaterialThemeOverlayArray.getResourceId(i, 0);
        }
        persistedAdditionalMaterialThemeOverlayArray.recycle();
      }
      // Apply additional overlays
      for (int persistedAdditionalMaterialThemeOverlayId :
          persistedAdditionalMaterialThemeOverlayIds) {
        if (persistedAdditionalMaterialThemeOverlayId != 0) {
          contextThemeWrapper =
              new ContextThemeWrapper(contextThemeWrapper, persistedAdditionalMaterialThemeOverlayId);
        }
      }
      // Unlike the lookups above, this one passes no default style, so only the XML attributes and
      // the context's theme are consulted.
      TypedArray persistedAndroidThemeOverlayArray =
          context.obtainStyledAttributes(set, ANDROID_THEME_OVERLAY_ATTRS);
      int androidThemeResourceId = persistedAndroidThemeOverlayArray.getResourceId(0, 0);
      int materialThemeOverlayResourceId = persistedAndroidThemeOverlayArray.getResourceId(1, 0);
      persistedAndroidThemeOverlayArray.recycle();
      // Theme overlay from Android framework 'android:theme'
      int androidThemeOverlayId =
          androidThemeResourceId != 0 ? androidThemeResourceId : materialThemeOverlayResourceId;

      if (androidThemeOverlayId != 0) {
        Theme androidThemeOverlay = contextThemeWrapper.getTheme();
        // Forcing the style lets its values replace those already set by the overlays, making it
        // the top layer of the wrapper's theme.
        androidThemeOverlay.applyStyle(androidThemeOverlayId, true);
      }

      return contextThemeWrapper;
    }

    return context;
  }

  /**
   * Returns true for any context that is not a ContextThemeWrapper, and otherwise only when its
   * theme resource id differs from the given id.
   */
  private static boolean shouldWrapContext(Context context, int materialThemeOverlayId) {
    if (!(context instanceof ContextThemeWrapper)) {
      return true;
    }
    ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper) context;
    if (contextThemeWrapper.getThemeResId() == materialThemeOverlayId) {
      // The given [contextThemeWrapper] is already wrapped with the overlay theme and must not be
      // wrapped again
      return false;
    }
    return true;
  }
}
