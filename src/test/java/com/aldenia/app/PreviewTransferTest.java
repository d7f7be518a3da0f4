/*
 * Two screens built directly through Robolectric rather than by navigation. PreviewActivity is
 * started with file extras for an image, a video and an unknown binary; the test checks which view
 * it shows and whether the loaded URL equals ApiClient.getFileUrl. TransferActivity is started
 * after the TransferManager singleton has been emptied and reseeded with one running and one
 * finished record, then checked for its row text, its self-refresh and its clear button.
 */
package com.aldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.api.ApiClient;
import com.aldenia.app.transfer.TransferActivity;
import com.aldenia.app.transfer.TransferManager;
import com.aldenia.app.ui.preview.PreviewActivity;
import com.aldenia.app.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** PreviewActivity picks its view by the file's kind; TransferActivity lists TransferManager. */
public class PreviewTransferTest extends StubAppTest {

    /**
     * Always uses id 7, so each screen's URL can be compared with the one built in the test.
     */
    private PreviewActivity preview(String name, String mime, String ext) {
        Intent intent = new Intent(app, PreviewActivity.class)
                .putExtra("file_id", 7).putExtra("file_name", name)
                .putExtra("mime_type", mime).putExtra("ext", ext);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void previewPicksTheViewForTheKind() {
        // The token is saved first, so both the expected URL and the activity's URL carry it.
        PrefUtils.setToken(app, "tok123");
        String url = ApiClient.getInstance(app).getFileUrl(7, true);
        assertTrue(url, url.contains("id=7") && url.contains("token=tok123"));

        PreviewActivity image = preview("cat.png", "image/png", "png");
        assertEquals("cat.png", image.getTitle().toString());
        WebView web = image.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        PreviewActivity video = preview("clip.mp4", "video/mp4", "mp4");
        VideoView videoView = video.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(url, shadowOf(videoView).getVideoURIString());

        // An unknown kind hides both players and shows the no-preview text.
        PreviewActivity other = preview("setup.exe", "application/octet-stream", "exe");
        assertEquals(View.VISIBLE, other.findViewById(R.id.tvNoPreview).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.videoView).getVisibility());
    }

    /**
     * Reads a TextView from the given child of the laid-out list.
     */
    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) laidOut(rv).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void transferListShowsRefreshesAndClears() {
        TransferManager tm = TransferManager.getInstance();
        // TransferManager is one shared instance, so records left by other tests are removed
        // first; otherwise the row counts below would not hold.
        for (TransferManager.Transfer t : tm.snapshot()) tm.remove(t.id);
        String running = tm.add(TransferManager.TYPE_UPLOAD, "up.bin", 1000);
        // 500 of 1000 bytes shows as 50%.
        tm.update(running, 500);
        String done = tm.add(TransferManager.TYPE_DOWNLOAD, "down.bin", 1000);
        tm.finish(done, true, "下载完成");

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // Rows appear in the order the records were added: the upload first, then the download.
        assertEquals(2, laidOut(rv).getChildCount());
        assertEquals("上传 · 进行中", text(rv, 0, R.id.tvStatus));
        assertEquals("50%", text(rv, 0, R.id.tvPercent));
        assertEquals("下载 · 已完成", text(rv, 1, R.id.tvStatus));
        assertEquals("100%", text(rv, 1, R.id.tvPercent));

        // While one runs the list refreshes by itself.
        tm.update(running, 800);
        // Advancing the main looper by 600 ms lets the list refresh by itself, and 800 of 1000
        // then reads 80%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("80%", text(rv, 0, R.id.tvPercent));

        // Clearing drops the finished download and keeps the running upload, so the empty text
        // stays hidden.
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals(1, laidOut(rv).getChildCount());
        assertEquals("up.bin", text(rv, 0, R.id.tvName));
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());
        // Removes the running record so the shared manager is left empty.
        tm.remove(running);
    }
}
