/*
 * Reports which button of the question dialog was pressed and passes the dialog along, so the
 * implementer decides whether to dismiss it; Serializable for the argument bundle.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public interface QuestionCallback extends Serializable {
    void onDismiss(DialogFragment dialogFragment);

    void onSubmit(DialogFragment dialogFragment);
}
