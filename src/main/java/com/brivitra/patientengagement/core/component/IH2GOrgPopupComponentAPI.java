/*
 * Creates dialog fragments that list data sources for the given organization ids and request id;
 * the default variant takes no patientScoped flag.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public interface IH2GOrgPopupComponentAPI extends IComponentAPI {
    DialogFragment createH2GDataSourceFragment(List orgIds, String requestId, boolean patientScoped);

    DialogFragment createDefaultH2GDataSourceFragment(List orgIds, String requestId);
}
