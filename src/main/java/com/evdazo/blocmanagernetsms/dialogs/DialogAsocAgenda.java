/*
 * Builds a list dialog with a fixed first entry followed by the sNume of each agenda association
 * from SmsService. A tapped position is passed to the listener registered through
 * setDialogAsocAgendaListener. A tap made while no listener is set is dropped.
 */
package com.evdazo.blocmanagernetsms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.SmsService;
import com.evdazo.blocmanagernetsms.models.AsocInfo;

public class DialogAsocAgenda extends DialogFragment {
    /**
     * Optional callback, null until setDialogAsocAgendaListener is called.
     */
    private DialogAsocAgendaListener dialogAsocAgendaListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // One extra slot holds the fixed entry at index 0, so with 3 agenda associations the array
        // has 4 items and association i lands at index i + 1.
        CharSequence[] items = new CharSequence[SmsService.getAgendaAsocCount() + 1];
        items[0] ="Toate asociațiile";
        for (int i=0;i<SmsService.getAgendaAsocCount();i++){
            AsocInfo asocInfo = SmsService.getAgendaAsoc(i);
            items[i+1]=asocInfo.sNume;
        }

        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.title_bar, null);

        // Wraps the context in a Holo light dialog theme so the builder styles the list with it
        // rather than with the activity's theme.
        Context themeContext = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
        builder.setCustomTitle(titleView)
                .setItems(items, ((dialogInterface, i) -> {
                    if (dialogAsocAgendaListener != null){
                        dialogAsocAgendaListener.onItemClickListener(i);
                    }
                }));

        return builder.create();
    }

    public void setDialogAsocAgendaListener(DialogAsocAgendaListener dialogAsocAgendaListener) {
        this.dialogAsocAgendaListener = dialogAsocAgendaListener;
    }

    public interface DialogAsocAgendaListener{
        void onItemClickListener(int id);
    }
}
