/*
 * Supplied by the host through WPAPIApplication.getProminentDisclosureListener, which returns null
 * in the base class; requiredPermissions names the permissions about to be requested.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;

/**
 * A host app that explains a permission to the user before the system asks for it. Returns
 * whether it handled the disclosure; a handled disclosure reports whether the user allowed it.
 */
public interface IWPProminentDisclosureListener {
    interface IOnDisclosureCompleteListener {
        void onComplete(boolean allowed);
    }

    boolean handleProminentDisclosure(Context context, String[] requiredPermissions, IOnDisclosureCompleteListener listener);
}
