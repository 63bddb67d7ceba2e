/*
 * Shows a two-button confirmation dialog whose title, message, button labels and request code are
 * carried in the fragment's arguments bundle, which the newInstance factories fill. onAttach
 * checks that the host activity implements ConfirmDialogFragmentListener, and onCreateDialog
 * builds the AlertDialog from the arguments. Button presses and cancellation are reported back to
 * that activity, tagged with the request code so one activity can tell several dialogs apart.
 */
package com.obvara.android.speed.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvara.android.speed.R;

/**
 * Dialogfragment to ask to confirm something
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Values passed as whichButton to the listener; they are this class's own codes, not the
     * DialogInterface button constants the framework hands to onClick.
     */
    public static final int BUTTON_CANCEL = 0;
    public static final int BUTTON_OK = 1;

    /**
     * Argument keys; ARG_TEXT holds either a string resource id or a literal String, depending on
     * which factory was used.
     */
    private static final String ARG_OK_BUTTON_TEXT = "com.obvara.android.speed.ARG_OK_BUTTON_TEXT";
    private static final String ARG_CANCEL_BUTTON_TEXT = "com.obvara.android.speed.ARG_CANCEL_BUTTON_TEXT";
    private static final String ARG_TITLE = "com.obvara.android.speed.ARG_TITLE";
    private static final String ARG_REQUEST_CODE = "com.obvara.android.speed.ARG_REQUEST_CODE";
    private static final String ARG_TEXT = "com.obvara.android.speed.ARG_TEXT";

    public ConfirmDialogFragment() {
    }

    /**
     * The message comes from a string resource, and no button labels are stored, so onCreateDialog
     * falls back to R.string.btn_ok and R.string.btn_cancel.
     */
    public static ConfirmDialogFragment newInstance(int requestCode, int titleResId, int textResId) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_TEXT, textResId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstance(int requestCode, int titleResId, int textResId, String okButtonText) {
        ConfirmDialogFragment fragment = newInstance(requestCode, titleResId, textResId);
        // Adds only the OK label to the bundle built above; the Cancel label stays absent and
        // takes the default.
        fragment.getArguments().putString(ARG_OK_BUTTON_TEXT, okButtonText);
        return fragment;
    }

    /**
     * Here ARG_TEXT is stored as a String, which onCreateDialog tells apart from a resource id by
     * reading it with getInt.
     */
    public static ConfirmDialogFragment newInstance(int requestCode, int titleResId, String text, String okButtonText, String cancelButtonText) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OK_BUTTON_TEXT, okButtonText);
        args.putString(ARG_CANCEL_BUTTON_TEXT, cancelButtonText);
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time lets notifyButtonPress and notifyCancel cast getActivity()
        // without a check.
        if(!(activity instanceof ConfirmDialogFragmentListener)) {
            throw new IllegalArgumentException("Parent activity must implement ConfirmDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArgumentsOrThrow runs first, in setTitle, so the plain getArguments calls later in
        // this chain cannot see a null bundle. For the message, Bundle.getInt returns the default
        // -1 when ARG_TEXT holds a String, so text from the five-argument factory is used as is,
        // while an int is resolved with getString as a resource id. Each button label uses the
        // given text when it is non-null, and otherwise the bundled OK or Cancel string.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArgumentsOrThrow().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_TEXT, -1) == -1 ? getArguments().getString(ARG_TEXT): getActivity().getString(getArguments().getInt(ARG_TEXT)))
                .setPositiveButton(getArguments().getString(ARG_OK_BUTTON_TEXT) != null ? getArguments().getString(ARG_OK_BUTTON_TEXT): getActivity().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request code is read from the arguments when the button is
                                // clicked, not captured when the dialog was built.
                                notifyButtonPress(getArgumentsOrThrow().getInt(ARG_REQUEST_CODE), BUTTON_OK);
                            }
                        })
                .setNegativeButton(getArguments().getString(ARG_CANCEL_BUTTON_TEXT) != null ? getArguments().getString(ARG_CANCEL_BUTTON_TEXT): getActivity().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyButtonPress(getArgumentsOrThrow().getInt(ARG_REQUEST_CODE), BUTTON_CANCEL);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyCancel(getArgumentsOrThrow().getInt(ARG_REQUEST_CODE));
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Cancellation, for example a back press, goes through notifyCancel instead of being reported
     * as a button press.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancel(getArgumentsOrThrow().getInt(ARG_REQUEST_CODE));
    }

    /**
     * The cast holds because onAttach rejects hosts that do not implement the listener.
     */
    private void notifyButtonPress(int requestCode, int whichButton) {
        ((ConfirmDialogFragmentListener) getActivity()).onConfirmDialogButtonPressed(requestCode, whichButton);
    }

    private void notifyCancel(int requestCode) {
        ((ConfirmDialogFragmentListener) getActivity()).onConfirmDialogCanceled(requestCode);
    }

    public static interface ConfirmDialogFragmentListener {

        /**
         * Called when the OK or Cancel button is pressed
         * @param requestCode the requestCode provided when creating the fragment
         * @param whichButton the button pressed. One of : BUTTON_OK or BUTTON_CANCEL
         */
        public void onConfirmDialogButtonPressed(int requestCode, int whichButton);

        /**
         * Called when the user cancels the dialog (for example by pressing the back button).
         * onConfirmDialogButtonPressed() is not called in this case.
         * @param requestCode the requestCode provided when creating the fragment
         */
        public void onConfirmDialogCanceled(int requestCode);
    }
}
