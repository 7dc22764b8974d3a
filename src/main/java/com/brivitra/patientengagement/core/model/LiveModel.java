/*
 * A ViewModel base; LoadingStatus names the three states of a server load.
 */
package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.ViewModel;

/**
 * A view model whose data loads from the server.
 */
public abstract class LiveModel extends ViewModel {
    public enum LoadingStatus {
        LOADING,
        SUCCESS,
        FAILURE
    }
}
