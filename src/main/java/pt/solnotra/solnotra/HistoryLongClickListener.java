/*
 * Long-press handler for the history list that asks the activity to show its delete dialog for the
 * pressed row's id.
 */
package pt.solnotra.solnotra;

import android.view.View;
import android.widget.AdapterView;

class HistoryLongClickListener implements AdapterView.OnItemLongClickListener
{
    final SentMessagesHistoryActivity activity;

    HistoryLongClickListener (SentMessagesHistoryActivity activity) { this.activity = activity; }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        activity.showDeleteMessageDialog(id);
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
