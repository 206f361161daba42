/*
 * Runs PreferenceListFragment's focus steps from the message queue of the thread that made it, so
 * they happen after the current lifecycle callback returns.
 */
package pt.solnotra.solnotra.lib;

import android.os.Handler;
import android.os.Message;

class ListFocusHandler extends Handler {

    final PreferenceListFragment host;

    ListFocusHandler(PreferenceListFragment host) {
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 1 moves focus to the host's list, 2 reports the adapter view as focusable; other
        // codes are ignored.
        switch (msg.what) {
            case 1:
                host.requestListFocus();
                break;

            case 2:
                // adapterView is read when the message arrives; onDestroyView removes every queued
                // message before it sets the field to null.
                host.adapterView.focusableViewAvailable(host.adapterView);
                break;

            default:
                break;
        }
    }
}
