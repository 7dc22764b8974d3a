/*
 * Shows a dialog with one text field and passes its trimmed text to the callback when OK is
 * pressed. Cancel closes the dialog without calling the callback. The class holds only a static
 * method and cannot be instantiated.
 */
package epic.mychart.android.library.prelogin.organizationSelection;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.function.Consumer;

import epic.mychart.android.library.R;

/**
 * Stand-in for the camera QR code scanner (no camera here): asks for the text the QR code holds,
 * the organization id, and hands it on as a scan would.
 */
final class QrCodeScanner {
    private QrCodeScanner() {
    }

    static void scan(Context context, Consumer<String> onScanned) {
        EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.wp_org_selection_scan_qr_code_title)
                .setView(input)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> onScanned.accept(input.getText().toString().trim()))
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .show();
    }
}
