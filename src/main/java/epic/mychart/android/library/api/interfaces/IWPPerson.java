/*
 * Shared contract of IWPUser and IWPPatient, which both extend it; getPhoto takes a flag to fetch
 * from the backend and an IWPPersonPhotoListener.
 */
package epic.mychart.android.library.api.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A person of the library's public API: a user or one of the patients they may act for.
 */
public interface IWPPerson {
    String getAccountId();

    Bitmap getPhoto(Context context, boolean retrieveFromBackend, IWPPersonPhotoListener listener);

    boolean isProxySubject();

    IWPUser asUser();

    IWPPatient asPatient();
}
