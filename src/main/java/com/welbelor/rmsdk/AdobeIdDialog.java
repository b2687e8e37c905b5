/*
 * Shows a dialog that collects an email and password, checks both locally, then calls
 * AdobeApi.activateAdobe through a Spinner task while a progress bar is visible. Errors that
 * AdobeApi records are shown in the dialog and passed to its handleErrors, leaving the dialog open
 * for another try. When no errors are recorded, the registered OnSuccessListener receives the
 * entered email and the dialog closes.
 */
package com.welbelor.rmsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.model.AdobeApi;
import com.welbelor.util.ActivityUtil;

public class AdobeIdDialog
        extends DialogFragment {

    public static final String TAG = "Inktera";

    /**
     * Receives the entered email text once activation finishes with no recorded errors.
     */
    public static interface OnSuccessListener {
        void onSuccess(String adobeId);
    }

    private OnSuccessListener mSuccessListener;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setOnSuccess(OnSuccessListener l) {
        this.mSuccessListener = l;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(this.getActivity());
        final View view = factory.inflate(R.layout.dialog_adobe_id, null);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The progress bar and error text start hidden, and any earlier field errors are cleared.
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        final EditText emailView = (EditText) view.findViewById(R.id.email);
        if (emailView != null) emailView.setError(null);
        final EditText passView = (EditText) view.findViewById(R.id.password);
        if (passView != null) passView.setError(null);
        final TextView errorView = (TextView) view.findViewById(R.id.error);
        if (errorView != null) errorView.setVisibility(View.GONE);


        // The positive button gets a null listener here and its real handler in onShow, so
        // AlertDialog does not close itself on press and failed checks or activation leave the
        // dialog up.
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setIcon(null)
                .setView(view)
                .setTitle(R.string.adobe_id_title)
                .setPositiveButton(R.string.adobe_activate, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel to the alert */
                        ActivityUtil.dismissNoException(dialog);
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                // The button exists only once the dialog is shown, which is why its handler is set
                // here.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Both fields are checked before stopping, so both errors can show at
                        // once; the email needs at least 3 characters (e.g. "ab" fails, "a@b"
                        // passes) with no format check, and the password at least one.
                        boolean hasErrors = false;
                        Editable emailText = emailView.getText();
                        Editable passText = passView.getText();

                        // Check for a valid email address.
                        if (emailText == null || emailText.length() < 3) {
                            emailView.setError("Email is not valid");
                            hasErrors = true;
                        }

                        // Check for a valid password.
                        if (passText == null || passText.length() < 1) {
                            passView.setError("Password is not valid");
                            hasErrors = true;
                        }

                        // Clears the error text before each attempt so an earlier failure does not
                        // linger.
                        if (!hasErrors) {
                            progressBar.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);
                            errorView.setText(null);

                            new Spinner<Void, Void>(AdobeIdDialog.this.getActivity()) {

                                @Override
                                protected Void run(Void... params) throws Exception {
                                    AdobeApi.getInstance().activateAdobe(emailText.toString(), passText.toString(), "import-adobe-creds");
                                    return null;
                                }

                                @Override
                                protected void onSuccess(Void result) {
                                    // Skips all view updates when the activity is gone or
                                    // finishing.
                                    if (AdobeIdDialog.this.getActivity() != null && !AdobeIdDialog.this.getActivity().isFinishing()) {
                                        progressBar.setVisibility(View.GONE);
                                        // Activation problems are read from AdobeApi's static
                                        // error state, so onSuccess runs even when activation
                                        // failed.
                                        if (AdobeApi.hasErrors()) {
                                            errorView.setVisibility(View.VISIBLE);
                                            errorView.setText(AdobeApi.getWorstError());
                                            AdobeApi.getInstance().handleErrors(AdobeIdDialog.this.getActivity(), AdobeApi.getErrors(), null);
                                        } else {
                                            if (AdobeIdDialog.this.mSuccessListener != null) {
                                                ActivityUtil.runOnUiThreadSafely(AdobeIdDialog.this.getActivity(), new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Checked again because the listener may change
                                                        // between posting the Runnable and running it.
                                                        if (AdobeIdDialog.this.mSuccessListener != null) {
                                                            // The entered email, not a value returned by the
                                                            // server, is handed on as the id.
                                                            AdobeIdDialog.this.mSuccessListener.onSuccess(emailText.toString());
                                                        }
                                                    }
                                                });
                                            }
                                            // Dismissed only on success; on errors the dialog
                                            // stays open for correction.
                                            di.dismiss();
                                        }
                                    }
                                }
                            }.execute();
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
