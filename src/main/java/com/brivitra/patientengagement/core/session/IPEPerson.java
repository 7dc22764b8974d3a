/*
 * Declares what users and patients share: identity, display names, color and photo lookups with
 * updates, feature load status, security point checks, web service URLs and account ID type.
 * IPEUser and IPEPatient extend it, and the context classes compare persons through getIdentifier.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A person the app shows: the logged-in user or one of the patients the user has access to.
 */
public interface IPEPerson {
    /**
     * ContextProvider.isSamePerson and every context key rely on this value, so it must stay
     * stable for one person.
     */
    String getIdentifier();

    String getEncryptedIdentifier();

    String getNickname();

    String getNickname(Context context, boolean preferRefusalName);

    String getFullname();

    void updateNickname(String nickname);

    void updatePhoto(Bitmap photo);

    void updateColorIndex(int colorIndex);

    int getColor(Context context);

    int getTextColor(Context context);

    Bitmap getPhoto(Context context, IImageLoaderListener listener);

    Bitmap getPhoto(Context context, boolean useFallback, IImageLoaderListener listener);

    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus();

    boolean hasSecurityPoint(String securityPoint);

    String getWebServiceUrl(UrlType urlType);

    IAuthenticationComponentAPI.IDType getAccountIdType();
}
