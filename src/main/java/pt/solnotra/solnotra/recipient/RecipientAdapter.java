/*
 * Adapter for recipient suggestions. It starts out showing only recipients with a lookup key,
 * while allRecipients keeps every recipient for RecipientFilter to search. Each row shows the
 * name, the address with a phone type label, and the contact photo or a default picture. The
 * filter is created lazily, reused, and replaces the adapter's visible items in place.
 */
package pt.solnotra.solnotra.recipient;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.smsptapp.R;

public class RecipientAdapter extends ArrayAdapter implements Filterable {

    ArrayList allRecipients;
    private Filter filter;

    public RecipientAdapter(Context context, int resource, ArrayList objects) {

        // The displayed list is a filtered copy and allRecipients is a separate copy of the full
        // input, so later adds or removals on the passed list reach neither.
        super(context, resource, filterWithLookupKey(objects));
        allRecipients = new ArrayList<Recipient>(objects);
    }

    /**
     * Keeps only the recipients that have a lookup key.
     **/
    static ArrayList filterWithLookupKey(ArrayList allRecipients) {

        // Keeps the input order and uses the input size as the capacity; an empty input gives an
        // empty list.
        int size = allRecipients.size();
        ArrayList filteredRecipients = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            Recipient recipient = (Recipient) allRecipients.get(i);
            if (recipient.getLookupKey() != null) {
                filteredRecipients.add(recipient);
            }
        }

        return filteredRecipients;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent. An existing convertView is reused as it is, so every field
            // below must be set again on each call.
            convertView = vi.inflate(R.layout.list_item_contact, null);
        }

        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        TextView address = (TextView) convertView.findViewById(android.R.id.text2);
        ImageView photo = (ImageView) convertView.findViewById(android.R.id.icon);

        name.setText(((Recipient) getItem(position)).getName());

        String type = ((Recipient) getItem(position)).getType();
        // A non-empty, non-numeric type makes Integer.parseInt throw; placeholders carry "-1",
        // which parses.
        String typeStr = (type != null && type.length() > 0) ? ContactsContract.CommonDataKinds.Phone
                .getTypeLabel(getContext().getResources(), Integer.parseInt(type), "").toString() : "";

        // Falls back to the label for TYPE_CUSTOM with an empty custom label.
        if (typeStr.length() == 0) {
            typeStr = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(),
                    ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, "").toString();
        }

        if (typeStr.length() == 0) {
            address.setText(((Recipient) getItem(position)).getAddress());
        } else {
            // For example, a type label of Mobile gives the address followed by " (Mobile)".
            address.setText(((Recipient) getItem(position)).getAddress() + " (" + typeStr + ")");
        }

        String photoUri = ((Recipient) getItem(position)).getPhotoUri();
        // A null or empty photo URI shows ic_contact_picture.
        if (photoUri == null || photoUri.equals("")) {
            photo.setImageResource(R.drawable.ic_contact_picture);
        } else {
            photo.setImageURI(Uri.parse(photoUri));
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are recipient ids, so placeholder rows get non-positive ids.
        return ((Recipient) getItem(position)).getId();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new RecipientFilter(this);
        }
        return filter;
    }
}
