/*
 * Shows ShopItem offers in a RecyclerView, one item_shop row each, reading from the caller's list
 * without copying it. Each row shows a price and an optional original price. It also shows a value
 * whose format depends on whether the item is a speed card: a duration for speed cards, a file
 * size otherwise. Tapping the buy button hands that row's item to OnBuyListener.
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
import com.aldenia.app.model.ShopItem;
import com.aldenia.app.utils.FormatUtils;

import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder> {

    private List<ShopItem> list;
    private OnBuyListener listener;

    public interface OnBuyListener {
        void onBuy(ShopItem item);
    }

    public ShopAdapter(List<ShopItem> list, OnBuyListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShopItem item = list.get(position);

        holder.tvName.setText(item.getName());
        // Price is shown as the currency sign followed by the raw getPrice() value, with no
        // further formatting.
        holder.tvPrice.setText("¥" + item.getPrice());
        holder.tvOriginal.setText("¥" + item.getOriginalPrice());
        // The original price text is always set but is shown only when it is above zero. For
        // example, 0 hides it, which also hides a value left by a recycled row.
        holder.tvOriginal.setVisibility(item.getOriginalPrice() > 0 ? View.VISIBLE : View.GONE);

        holder.tvType.setText(item.isSpeedCard() ? "加速卡" : "空间卡");

        // Speed cards show their duration. Every other item is treated as a space card and shows
        // getValue() formatted as a size.
        if (item.isSpeedCard()) {
            holder.tvValue.setText(FormatUtils.formatDuration(item.getDuration()));
        } else {
            holder.tvValue.setText(FormatUtils.formatFileSize(item.getValue()));
        }

        // A null description becomes empty text, so a recycled row never keeps the previous item's
        // description.
        holder.tvDesc.setText(item.getDescription() != null ? item.getDescription() : "");

        // Rebound each time so the lambda captures this row's current item.
        holder.btnBuy.setOnClickListener(v -> listener.onBuy(item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvPrice;
        TextView tvOriginal;
        TextView tvType;
        TextView tvValue;
        TextView tvDesc;
        Button btnBuy;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvOriginal = itemView.findViewById(R.id.tvOriginal);
            tvType = itemView.findViewById(R.id.tvType);
            tvValue = itemView.findViewById(R.id.tvValue);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            btnBuy = itemView.findViewById(R.id.btnBuy);
        }
    }
}
