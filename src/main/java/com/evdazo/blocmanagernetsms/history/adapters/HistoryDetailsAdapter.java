/*
 * RecyclerView adapter for the entries of one history record. Each HistoryItem fills a row with
 * its time, status, name, display phone and message. A tap on the row's call icon hands the item's
 * raw phone string to a HistoryItemClickListener. The list is fixed at construction and must not
 * be null, since getItemCount reads its size directly.
 */
package com.evdazo.blocmanagernetsms.history.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.models.HistoryItem;

import java.util.List;

public class HistoryDetailsAdapter extends RecyclerView.Adapter<HistoryDetailsAdapter.ViewHolder> {

    private List<HistoryItem> historyDetailsList;
    private int layoutResId;
    /**
     * Optional; call icon taps are ignored while it is null.
     */
    private HistoryItemClickListener historyItemClickListener;

    public HistoryDetailsAdapter(List<HistoryItem> historyDetailsList, int layoutResId) {
        this.historyDetailsList = historyDetailsList;
        this.layoutResId = layoutResId;
    }

    public void setHistoryItemClickListener(HistoryItemClickListener historyItemClickListener) {
        this.historyItemClickListener = historyItemClickListener;
    }

    @NonNull
    @Override
    public HistoryDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryDetailsAdapter.ViewHolder holder, int position) {
        holder.bind(historyDetailsList.get(position));
    }

    @Override
    public int getItemCount() {
        // Unlike HistoryAdapter there is no null check here; HistoryDetailsFragment always passes
        // a list, possibly an empty one.
        return historyDetailsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        private void bind(HistoryItem historyItem) {
            TextView itemData = itemView.findViewById(R.id.list_item_data);
            TextView itemStatus = itemView.findViewById(R.id.item_status);
            TextView itemNume = itemView.findViewById(R.id.list_item_nume);
            TextView itemTelefon = itemView.findViewById(R.id.list_item_telefon);
            TextView itemMesaj = itemView.findViewById(R.id.list_item_mesaj);
            // The only click target in the row; the rest of the row has no listener.
            ImageView suna = itemView.findViewById(R.id.suna);

            itemData.setText(historyItem.getTimeStr());
            itemStatus.setText(historyItem.getStatusStr());
            itemNume.setText(historyItem.getName());
            // The row shows getPhoneForDisplay, but the click below sends getPhoneStr, which the
            // fragment strips of brackets, hyphens and spaces before dialing.
            itemTelefon.setText(historyItem.getPhoneForDisplay());
            itemMesaj.setText(historyItem.getMessage());

            // Attached again on each bind so a recycled row reports the phone of the item it
            // currently shows.
            suna.setOnClickListener((v) -> {
                if (historyItemClickListener != null){
                    historyItemClickListener.onCallIconClicked(historyItem.getPhoneStr());
                }
            });
        }
    }

    public interface HistoryItemClickListener{
        void onCallIconClicked(String phone);
    }
}
