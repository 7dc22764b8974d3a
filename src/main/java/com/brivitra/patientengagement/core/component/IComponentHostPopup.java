/*
 * Host shown as a popup, which adds calls to show and dismiss that popup.
 */
package com.brivitra.patientengagement.core.component;

public interface IComponentHostPopup extends IComponentHost {
    void dismissPopup();

    void showPopup();
}
