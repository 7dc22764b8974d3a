/*
 * Queries the system accessibility manager and changes how single views are announced.
 * isAccessibilityEnabled, isScreenReaderEnabled and requestAccessibilityFocus return false or do
 * nothing when given null.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityUtil {
    /**
     * What a view is to a screen reader.
     */
    public enum Role {
        /**
         * setRole reports this class name, so a screen reader announces the view as that kind of
         * widget.
         */
        BUTTON("android.widget.Button");

        private final String mClassName;

        Role(String className) {
            mClassName = className;
        }
    }

    private AccessibilityUtil() {
    }

    /**
     * True when any accessibility service is on, which may be one other than a screen reader.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = context != null ? (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE) : null;
        return manager != null && manager.isEnabled();
    }

    /**
     * True when a screen reader (touch exploration) is on.
     */
    public static boolean isScreenReaderEnabled(Context context) {
        AccessibilityManager manager = context != null ? (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE) : null;
        // Touch exploration is checked on top of isEnabled, so services that do not explore by
        // touch give false here.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static void requestAccessibilityFocus(View view) {
        if (view != null) {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }

    public static void setRole(View view, Role role) {
        // Replaces any delegate the view already had; the default fills in the node first, and
        // then only its class name is changed.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(role.mClassName);
            }
        });
    }
}
