/*
 * Lets a host ask a component fragment whether it can be unloaded, and tell it to prepare
 * beforehand.
 */
package com.brivitra.patientengagement.core.component;

public interface IComponentFragment {

    public interface OnBeforeUnloadCallback {
    }

    boolean canUnload();

    void handleBeforeUnload();
}
