/*
 * Listener with separate handlers for a dialog's positive and negative buttons.
 */
package com.welravo.mygenie.listeners;

import android.content.DialogInterface;

public interface DialogClickListener {
    void onPositiveClick(DialogInterface dialog, int which);

    void onNegativeClick(DialogInterface dialog, int which);
}
