/*
 * Binds a list of Contact items to rows inflated from the caller's layout id. Each row shows a
 * name, a phone and sms and call icons. A tap on an icon passes the contact's raw phone string to
 * the ContactDetailsClickListener set by the host. The list reference is kept as given and has no
 * setter, so the host builds the list before creating the adapter.
 */
package com.evdazo.blocmanagernetsms.contacts.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.models.Contact;

import java.util.List;

public class ContactDetailsAdapter extends RecyclerView.Adapter<ContactDetailsAdapter.ViewHolder>{
    private ContactDetailsClickListener contactDetailsClickListener;
    private List<Contact> contactsDetailsList;
    private int layoutResId;

    public ContactDetailsAdapter(List<Contact> contactsDetailsList, int layoutResId) {
        this.contactsDetailsList = contactsDetailsList;
        this.layoutResId = layoutResId;
    }

    public void setContactsClickListener(ContactDetailsClickListener contactDetailsClickListener) {
        this.contactDetailsClickListener = contactDetailsClickListener;
    }

    @NonNull
    @Override
    public ContactDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactDetailsAdapter.ViewHolder holder, int position) {
        // The position indexes the list directly; getItemCount returns the list size, so positions
        // stay in range.
        holder.bind(contactsDetailsList.get(position));
    }

    @Override
    public int getItemCount() {
        return contactsDetailsList.size();
    }

    /**
     * Receives the unformatted phone string; any cleanup for dialing is left to the listener.
     */
    public interface ContactDetailsClickListener {
        void onSmsIconClicked(String phoneNumber);
        void onCallIconClicked(String phoneNumber);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        private void bind(final Contact contact) {
            TextView contactNameTV = itemView.findViewById(R.id.list_item_nume);
            TextView phoneTV = itemView.findViewById(R.id.list_item_telefon);
            ImageView smsIV = itemView.findViewById(R.id.sms);
            ImageView callIV = itemView.findViewById(R.id.suna);

            // Visibility is reset on every bind, because a recycled row may have been hidden while
            // it showed a contact with no phone.
            phoneTV.setVisibility(View.VISIBLE);
            smsIV.setVisibility(View.VISIBLE);
            callIV.setVisibility(View.VISIBLE);

            contactNameTV.setText(contact.getName());

            // An empty phone string hides the phone text and both icons, so the fallback text is
            // set but not shown while the view is GONE.
            if (contact.getPhoneStr().length() != 0) {
                phoneTV.setText(contact.getPhoneForDisplay());
            }
            else {
                phoneTV.setText("Locatarul nu are telefon mobil introdus");
                phoneTV.setVisibility(View.GONE);
                smsIV.setVisibility(View.GONE);
                callIV.setVisibility(View.GONE);
            }

            // The listener field is read at click time, so a listener set after binding still
            // receives taps; if none is set, taps do nothing.
            smsIV.setOnClickListener(v -> {
                if (contactDetailsClickListener != null) {
                    contactDetailsClickListener.onSmsIconClicked(contact.getPhoneStr());
                }
            });

            callIV.setOnClickListener(v -> {
                if (contactDetailsClickListener != null) {
                    contactDetailsClickListener.onCallIconClicked(contact.getPhoneStr());
                }
            });
        }
    }
}
