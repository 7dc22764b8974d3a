/*
 * Declares one web upload entry point, which takes the hosting activity, a ValueCallback of Uri
 * arrays and accepted type Strings, and returns a boolean.
 */
package com.brivitra.patientengagement.core.component;

import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

/**
 * Interface for the WebUploadComponent and other components.
 */

public interface IWebUploadComponentAPI extends IComponentAPI{

    boolean startWebUpload(FragmentActivity activity, ValueCallback<Uri[]> uploadMessage, String[] acceptedTypes);
}
