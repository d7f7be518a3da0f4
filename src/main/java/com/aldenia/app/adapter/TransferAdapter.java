/*
 * Renders TransferManager.Transfer records as item_transfer rows. Each row shows the direction,
 * name, progress, status, bytes done over total and, while running, the speed. This adapter keeps
 * its own list: setData replaces the contents with a copy of the given snapshot and redraws every
 * row. Adding or removing entries in the caller's list has no effect until setData is called
 * again.
 */
package com.aldenia.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.transfer.TransferManager;
import com.aldenia.app.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.VH> {

    /**
     * Owned copy of the latest snapshot. It is final, so setData clears and refills the same
     * instance instead of replacing it.
     */
    private final List<TransferManager.Transfer> list = new ArrayList<>();

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transfer, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        TransferManager.Transfer t = list.get(position);

        // Only TYPE_UPLOAD gets the upload icon. Any other type value shows the download icon.
        holder.ivType.setImageResource(t.type == TransferManager.TYPE_UPLOAD ?
                R.drawable.ic_upload : R.drawable.ic_download);
        // STATUS_ERROR dims the icon. In that state, a non-empty message replaces the generic
        // status text below.
        holder.ivType.setAlpha(t.status == TransferManager.STATUS_ERROR ? 0.4f : 1f);

        holder.tvName.setText(t.name);
        // One percent value drives both the bar and the label. For example, 42 sets the bar's
        // progress to 42 and shows "42%".
        holder.progress.setProgress(t.percent);
        holder.tvPercent.setText(t.percent + "%");

        String statusText = TransferManager.statusText(t.status);
        if (t.status == TransferManager.STATUS_ERROR && t.message != null && !t.message.isEmpty()) {
            statusText = t.message;
        }
        // Joins the direction text and the status text with " · ". For a failed transfer with a
        // message, the second part is that message.
        holder.tvStatus.setText(TransferManager.typeText(t.type) + " · " + statusText);

        // Done and total byte counts are each formatted on their own and joined with a slash.
        String sizeText = FormatUtils.formatFileSize(t.done) + " / " +
                FormatUtils.formatFileSize(t.total);
        holder.tvSize.setText(sizeText);

        // Speed is shown only while STATUS_RUNNING. In every other state it is hidden so a
        // recycled row cannot show a stale speed.
        if (t.status == TransferManager.STATUS_RUNNING) {
            holder.tvSpeed.setText(TransferManager.formatSpeed(t.speed));
            holder.tvSpeed.setVisibility(View.VISIBLE);
        } else {
            holder.tvSpeed.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Passing null clears the list, and any other list is copied in. notifyDataSetChanged redraws
     * all rows because no per-item difference is computed.
     */
    public void setData(List<TransferManager.Transfer> data) {
        list.clear();
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once, when the row is inflated.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivType;
        TextView tvName;
        TextView tvStatus;
        TextView tvPercent;
        TextView tvSize;
        TextView tvSpeed;
        ProgressBar progress;

        VH(View itemView) {
            super(itemView);
            ivType = itemView.findViewById(R.id.ivType);
            tvName = itemView.findViewById(R.id.tvName);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvPercent = itemView.findViewById(R.id.tvPercent);
            tvSize = itemView.findViewById(R.id.tvSize);
            tvSpeed = itemView.findViewById(R.id.tvSpeed);
            progress = itemView.findViewById(R.id.progress);
        }
    }
}
