/*
 * One shared holder of the education content source flags for the session.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the organization's inline education settings for the session.
 */
public final class InlineEducationContextProvider {
    private static final InlineEducationContextProvider sInstance = new InlineEducationContextProvider();

    private List<String> mEducationContentSourceFlags = new ArrayList<>();

    private InlineEducationContextProvider() {
    }

    public static InlineEducationContextProvider getInstance() {
        return sInstance;
    }

    public void setEducationContentSourceFlags(List<String> flags) {
        // Copies the list so later changes by the caller don't reach it; null resets it to an
        // empty list.
        mEducationContentSourceFlags = flags != null ? new ArrayList<>(flags) : new ArrayList<>();
    }
}
