/*
 * Handles the broadcast that ends a send. It clears the fragment's sending flag, stores and shows
 * the result code, refreshes the remaining-SMS menu when a count came with the intent, and reloads
 * the recipient list after a successful send.
 */
package pt.solnotra.solnotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SendResultReceiver extends BroadcastReceiver {

    final SendMessageFragment owner;

    public SendResultReceiver(SendMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.sending = false;
        owner.resultCode = (ResultCode) intent.getSerializableExtra("RESULT_CODE_PARAM_OUT_KEY");

        owner.showSendResult();

        int remainingSms = intent.getIntExtra("REMAINING_SMS_PARAM_OUT_KEY", -1);
        // -1 marks an intent that carried no remaining count.
        if (remainingSms != -1) {
            new RemainingSmsMenuTask(owner).execute(owner.getActivity().getApplicationContext());
        }

        if (owner.resultCode == ResultCode.SUCCESSFUL) {
            new ContactsLoadTask(owner).execute(owner.getActivity());
        }
    }
}
