package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the PreventiveCareComponent and other components.
 */
public interface IPreventiveCareComponentAPI extends IComponentAPI {

    /**
     * Gets the access setting for the Preventive Care component
     * @return An {@link ComponentAccessResult} object that represents the access settings for the Preventive Care Feature.
     */
    ComponentAccessResult getPreventiveCareAccess(PatientContext patientContext);

    /**
     * Gets the Preventive Care WebViewFragment
     * @return a {@link MyChartWebViewFragment} which shows a WebView view for the Preventive Care feature.
     */
    MyChartWebViewFragment createPreventiveCareWebFragment(PatientContext patientContext, Context context);
}
