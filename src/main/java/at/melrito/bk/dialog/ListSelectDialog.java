/*
 * Dialog fragment that shows a titled list of action strings and passes the tapped one to a
 * listener. newInstance stores the array and callback straight in fields, and onCreateDialog
 * builds an AlertDialog whose item click looks up mActions[which] and hands that string to
 * onAction.
 */
package at.melrito.bk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ListSelectDialog extends DialogFragment {

    /**
     * Set only by newInstance; a fragment created any other way has a null callback and null
     * actions.
     */
    private IActionListener mCallback;
    private String[] mActions;

    public static ListSelectDialog newInstance(String[] actions, IActionListener callback) {
        ListSelectDialog dialog = new ListSelectDialog();
        dialog.mCallback = callback;
        dialog.mActions = actions;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Aktion w\u00e4hlen")
        .setItems(mActions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCallback.onAction(ListSelectDialog.this.mActions[which]);
            }
        });
        return builder.create();
    }

    public interface IActionListener {
        void onAction(String action);
    }
}
