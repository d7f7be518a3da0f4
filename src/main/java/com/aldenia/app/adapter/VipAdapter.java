/*
 * Lists VipPlan membership offers in a RecyclerView, one item_vip row per plan, reading straight
 * from the list passed to the constructor. Each row shows the plan's price, the original price
 * when it is positive, the duration, and the storage as a formatted size with a fixed suffix. Its
 * buy button passes the plan to OnBuyListener.
 */
package com.aldenia.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.model.VipPlan;
import com.aldenia.app.utils.FormatUtils;

import java.util.List;

public class VipAdapter extends RecyclerView.Adapter<VipAdapter.ViewHolder> {

    /**
     * Not copied, so changes to the caller's list must be followed by a notify call before
     * RecyclerView shows them.
     */
    private List<VipPlan> list;
    private OnBuyListener listener;

    public interface OnBuyListener {
        void onBuy(VipPlan plan);
    }

    public VipAdapter(List<VipPlan> list, OnBuyListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VipPlan plan = list.get(position);

        holder.tvName.setText(plan.getName());
        holder.tvPrice.setText("¥" + plan.getPrice());
        holder.tvOriginal.setText("¥" + plan.getOriginalPrice());
        // The text is set first, then hidden when the original price is zero or less, so a
        // recycled row never shows a stale value.
        holder.tvOriginal.setVisibility(plan.getOriginalPrice() > 0 ? View.VISIBLE : View.GONE);
        holder.tvDuration.setText(FormatUtils.formatDuration(plan.getDuration()));
        // Storage is formatted as a file size and followed by a fixed label.
        holder.tvStorage.setText(FormatUtils.formatFileSize(plan.getStorage()) + " 空间");
        // A null description maps to empty text, which overwrites whatever a recycled row showed.
        holder.tvDesc.setText(plan.getDescription() != null ? plan.getDescription() : "");

        // Reattached on each bind so the lambda refers to this row's plan.
        holder.btnBuy.setOnClickListener(v -> listener.onBuy(plan));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds view references found once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvPrice;
        TextView tvOriginal;
        TextView tvDuration;
        TextView tvStorage;
        TextView tvDesc;
        Button btnBuy;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvOriginal = itemView.findViewById(R.id.tvOriginal);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvStorage = itemView.findViewById(R.id.tvStorage);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            btnBuy = itemView.findViewById(R.id.btnBuy);
        }
    }
}
