/*
 * Stateless dialog click listener whose onClick ignores every button; one shared instance serves
 * all callers.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public static final DialogClickListener instance = new DialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // no action on click
    }
}
