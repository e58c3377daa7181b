/*
 * Builds loading dialogs: a plain ProgressDialog and a styled dialog inflated from a layout, both
 * non-cancelable. Neither builder shows its dialog; the caller must show it, and for the progress
 * dialog show does nothing when given null.
 */
package base.appservice.com.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import base.appservice.com.R;

public class DialogManager {

    /**
     * Because setCancelable(false) stops the back key from closing it, the caller must dismiss the
     * dialog.
     */
    public ProgressDialog init(Context context, String msg, String title) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    // Creates a modern-styled, non-cancelable loading dialog
    public Dialog createModernLoadingDialog(Context context, String message) {
        Dialog dialog = new Dialog(context, R.style.ModernDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the modern loading layout
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        // Only a non-null, non-empty message replaces the layout's own text in tvLoadingMessage.
        TextView tvLoadingMessage = view.findViewById(R.id.tvLoadingMessage);

        // Set custom message if provided
        if (message != null && !message.isEmpty()) {
            tvLoadingMessage.setText(message);
        }

        dialog.setContentView(view);
        dialog.setCancelable(false);

        // Set transparent background and proper dimensions
        if (dialog.getWindow() != null) {
            // The transparent window background leaves only the layout's own drawing visible; the
            // width fills the screen and the height wraps the content.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        return dialog;
    }

    void show(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }
}
