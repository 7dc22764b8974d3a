/*
 * Builds alert dialogs as DialogFragments. createAlertDialog stores the title and message in the
 * arguments and the theme in a field; callers then add buttons and a dismiss listener;
 * onCreateDialog assembles the platform AlertDialog from both when the fragment is shown. Buttons,
 * listeners and theme live only in fields of the instance, while the title and message travel in
 * the arguments bundle.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.IPETheme;

public final class AlertUtil {
    private static final String KEY_TITLE = "AlertUtil.KEY_TITLE";
    private static final String KEY_MESSAGE = "AlertUtil.KEY_MESSAGE";

    private AlertUtil() {
    }

    /**
     * An alert with a title and message; its buttons take the theme's tint colour.
     */
    public static AlertDialogFragment createAlertDialog(Context context, IPETheme theme, String title, String message, Boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        // A null cancelable counts as cancelable; only an explicit false blocks the back key and
        // outside taps.
        fragment.setCancelable(cancelable == null || cancelable);
        fragment.mTheme = theme;
        return fragment;
    }

    public static class AlertDialogFragment extends DialogFragment {
        private IPETheme mTheme;
        private String mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private String mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private DialogInterface.OnDismissListener mDismissListener;

        /**
         * Must be called before the dialog is created, because onCreateDialog reads these fields
         * only then; a null text leaves the button out.
         */
        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
        }

        /**
         * A positive button with the platform's "OK" text.
         */
        public void setPositiveButtonListener(Context context, DialogInterface.OnClickListener listener) {
            setPositiveButton(context.getString(android.R.string.ok), listener);
        }

        public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mDismissListener = listener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Throws when the fragment has no arguments, as happens when it is built without
            // createAlertDialog.
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString(KEY_TITLE))
                    .setMessage(args.getString(KEY_MESSAGE));
            if (mPositiveText != null) {
                builder.setPositiveButton(mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                builder.setNegativeButton(mNegativeText, mNegativeListener);
            }
            AlertDialog dialog = builder.create();
            // Without a theme, the platform's default button colors stay.
            if (mTheme != null) {
                // Tinted on show because getButton returns null until the dialog has been shown;
                // the null check still skips a button that was never added.
                dialog.setOnShowListener(shown -> {
                    int tint = mTheme.getBrandedColor(requireContext(), IPETheme.BrandedColor.TINT_COLOR);
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                        if (dialog.getButton(which) != null) {
                            dialog.getButton(which).setTextColor(tint);
                        }
                    }
                });
            }
            return dialog;
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // The platform's dismissal runs first, then the caller's listener.
            super.onDismiss(dialog);
            if (mDismissListener != null) {
                mDismissListener.onDismiss(dialog);
            }
        }
    }
}
