package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.k;

import java.util.List;

/**
 * The two factories differ only by the trailing boolean.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {
    k createOrgPopupFragmentWithFlag(List organizations, String text, boolean flag);

    k createOrgPopupFragment(List organizations, String text);
}
