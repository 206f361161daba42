/*
 * Stops the message field's parent from intercepting touches from the moment a gesture starts on
 * the field until the finger lifts, so the field can handle its own scrolling.
 */
package pt.solnotra.solnotra;

import android.view.MotionEvent;
import android.view.View;

import pt.smsptapp.R;

class MessageTouchListener implements View.OnTouchListener {

    final SendMessageFragment fragment;

    MessageTouchListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.editTextMessage) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false leaves the event to the field's normal handling, so cursor placement and
        // typing still work.
        return false;
    }
}
