/*
 * Shows the transfers from TransferManager's snapshot in a RecyclerView, or an empty message when
 * there are none. A main-thread ticker calls refresh again every 500 ms while hasRunning is true.
 * onResume starts the ticker and onPause removes it, so nothing polls while the screen is hidden.
 * The clear button drops finished transfers and refreshes once.
 */
package com.aldenia.app.transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.adapter.TransferAdapter;

import java.util.List;

/**
 * Lists TransferManager's transfers, refreshed every 500 ms while any of them runs.
 */
public class TransferActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private final TransferAdapter adapter = new TransferAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel every pending run of it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Stops by itself once nothing runs; onResume starts it again.
            if (TransferManager.getInstance().hasRunning()) handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle("传输列表");

        recyclerView = findViewById(R.id.recyclerView);
        tvEmpty = findViewById(R.id.tvEmpty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnClear).setOnClickListener(v -> {
            TransferManager.getInstance().clearFinished();
            refresh();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means a second onResume cannot start a second chain of ticks running
        // alongside the first.
        handler.removeCallbacks(ticker);
        // Runs right away, so the list appears at once and not only after the first 500 ms.
        ticker.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the ticker would keep posting to the main looper after the screen is left.
        handler.removeCallbacks(ticker);
    }

    private void refresh() {
        List<TransferManager.Transfer> list = TransferManager.getInstance().snapshot();
        adapter.setData(list);
        boolean empty = list.isEmpty();
        // The list and the empty text are switched together, so exactly one of them is visible.
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
