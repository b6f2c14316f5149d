/*
 * RecyclerView adapter that inflates the given row layout for each HistoryPayment and fills in its
 * apartment, date and message. A tap on a row is reported as its id and apartment to a
 * HistoryClickListener. setHistoryPayments can replace the list at any time and redraws all rows.
 * The list may also be null, in which case no rows are shown.
 */
package com.evdazo.blocmanagernetsms.history.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdazo.blocmanagernetsms.R;
import com.evdazo.blocmanagernetsms.models.HistoryPayment;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private List<HistoryPayment> historyPayments;
    private int layoutResId;
    /**
     * Optional; row taps are ignored while it is null.
     */
    private HistoryClickListener historyClickListener;

    public HistoryAdapter(List<HistoryPayment> historyPayments, int layoutResId) {
        this.historyPayments = historyPayments;
        this.layoutResId = layoutResId;
    }

    public void setHistoryClickListener(HistoryClickListener historyClickListener) {
        this.historyClickListener = historyClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(historyPayments.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never asks this adapter to bind a
        // position from it.
        if (historyPayments == null) return 0;
        return historyPayments.size();
    }

    public void setHistoryPayments(List<HistoryPayment> historyPayments) {
        this.historyPayments = historyPayments;
        // Invalidates every row, because no difference between the old and new lists is worked
        // out.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Views are looked up on each bind, and the click listener is attached again each time, so
         * a recycled row reports the payment it currently shows.
         */
        private void bind(HistoryPayment historyPayment, int position) {
            TextView itemApNume = itemView.findViewById(R.id.list_item_nume);
            TextView itemData = itemView.findViewById(R.id.list_item_data);
            TextView itemMesaj = itemView.findViewById(R.id.list_item_mesaj);
            RelativeLayout itemHistory = itemView.findViewById(R.id.item_History);

            itemApNume.setText(historyPayment.getApartment());
            itemData.setText(historyPayment.getDate());
            itemMesaj.setText(historyPayment.getMessage());

            itemHistory.setOnClickListener((v) -> {
                if (historyClickListener != null){
                    historyClickListener.onHistoryItemClicked(historyPayment.getId(), historyPayment.getApartment());
                }
            });
        }
    }

    public interface HistoryClickListener{
        void onHistoryItemClicked(int id, String apartment);
    }
}
