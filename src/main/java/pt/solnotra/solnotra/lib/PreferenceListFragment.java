/*
 * The fields have to be set in order: onActivityCreated finds the list and creates the handler
 * before onStart uses it. onDestroyView empties the queue before dropping the list.
 */
package pt.solnotra.solnotra.lib;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

/**
 * Base of the settings screens: a preference screen shown in a list. Once the list exists,
 * ListFocusHandler reports it as focusable (message 2), and on every start it moves the focus to it
 * (message 1).
 */
@SuppressWarnings("deprecation")
public class PreferenceListFragment extends PreferenceFragment {

    ListView adapterView;

    private ListFocusHandler handler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preferences are bound to the fragment's own list, which has the platform list id.
        adapterView = (ListView) getView().findViewById(android.R.id.list);
        handler = new ListFocusHandler(this);
        // Posted rather than called directly, so it runs once the current callback has finished.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handler exists here because onActivityCreated comes before onStart.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroyView() {
        // Messages still queued would reach a list that no longer exists.
        handler.removeCallbacksAndMessages(null);
        // Dropped so the fragment keeps no old list between onDestroyView and the next view.
        adapterView = null;
        super.onDestroyView();
    }

    void requestListFocus() {
        // Reached only through message 1, which onDestroyView cancels, so adapterView is set
        // whenever this runs.
        adapterView.requestFocus();
    }
}
