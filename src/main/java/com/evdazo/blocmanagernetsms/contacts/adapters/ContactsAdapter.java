/*
 * Binds ContactSummary items to rows inflated from the caller's layout id and shows each name. A
 * tap anywhere on a row reports the item's id and name through ContactClickListener.
 * setContactsList swaps the list reference and calls notifyDataSetChanged.
 */
package com.evdazo.blocmanagernetsms.contacts.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.models.ContactSummary;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    private ContactClickListener contactClickListener;
    private List<ContactSummary> contactsList;
    private int layoutResId;

    public ContactsAdapter(List<ContactSummary> contactsList, int layoutResId) {
        this.contactsList = contactsList;
        this.layoutResId = layoutResId;
    }

    public void setContactsClickListener(ContactClickListener contactClickListener) {
        this.contactClickListener = contactClickListener;
    }

    public void setContactsList(List<ContactSummary> contactsList) {
        this.contactsList = contactsList;
        // Full refresh with no item-level diff: swapping a 3-item list for a 4-item one rebinds
        // every visible row, and getItemCount then returns 4.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ContactsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactsAdapter.ViewHolder holder, int position) {
        holder.bind(contactsList.get(position));
    }

    @Override
    public int getItemCount() {
        return contactsList.size();
    }

    public interface ContactClickListener {
        void onContactClicked(int contactId, String name);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        private void bind(final ContactSummary contactSummary) {
            TextView contactNameTV = itemView.findViewById(R.id.list_item_ap);
            RelativeLayout contactItemRl = itemView.findViewById(R.id.item_Contact);

            contactNameTV.setText(contactSummary.getName());
            // A new listener is set on every bind, so a recycled row reports the contact that is
            // currently bound to it.
            contactItemRl.setOnClickListener(v -> {
                if (contactClickListener != null) {
                    contactClickListener.onContactClicked(contactSummary.getId(), contactSummary.getName());
                }
            });
        }
    }
}
