/*
 * Filters a RecipientAdapter's suggestions. performFiltering builds a new list from the adapter's
 * full allRecipients, and publishResults swaps that list into the adapter's displayed items. An
 * empty prefix restores the list of recipients with a lookup key. Any other prefix searches every
 * recipient, including those without a lookup key.
 */
package pt.solnotra.solnotra.recipient;

import android.widget.Filter;

import java.util.ArrayList;

import pt.solnotra.solnotra.MessageUtils;

class RecipientFilter extends Filter {

    final RecipientAdapter adapter;

    RecipientFilter(RecipientAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        // Initiate our results object
        FilterResults results = new FilterResults();

        // Without a prefix, show only recipients with a lookup key; otherwise match names by prefix
        ArrayList filtered;
        if (prefix == null || prefix.length() == 0) {
            filtered = RecipientAdapter.filterWithLookupKey(adapter.allRecipients);
        } else {
            // Both sides are accent-stripped and lower-cased, so matching ignores case and
            // accents.
            String prefixString = MessageUtils.removeAccents(prefix.toString()).toLowerCase();

            int count = adapter.allRecipients.size();
            filtered = new ArrayList(count);

            for (int i = 0; i < count; i++) {
                Recipient currentRecipient = (Recipient) adapter.allRecipients.get(i);
                // Tries the whole name first, then each space-separated word; for example, prefix
                // "cd" matches "ab cd" through its second word.
                if (currentRecipient.getNormalizedName().toLowerCase().startsWith(prefixString)) {
                    filtered.add(currentRecipient);
                } else {
                    String[] namePieces = currentRecipient.getNormalizedName().toLowerCase().split(" ");
                    for (String namePiece : namePieces) {
                        if (namePiece.startsWith(prefixString)) {
                            filtered.add(currentRecipient);
                            // The break and the else keep each recipient from being added more
                            // than once.
                            break;
                        }
                    }
                }
            }
        }

        results.values = filtered;
        results.count = filtered.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence prefix, FilterResults results) {

        // Per Filter's contract this runs on the UI thread; the visible list is cleared and
        // refilled from the results.
        adapter.clear();
        for (Recipient currentRecipient : (ArrayList<Recipient>) results.values) {
            adapter.add(currentRecipient);
        }
        // An empty result invalidates the data set instead of reporting a change.
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }
}
