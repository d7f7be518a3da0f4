/*
 * Drives the real Files tab of MainActivity against the stub server. Each test seeds folders and
 * files through the base class's post and upload calls, then works the screen by clicking rows,
 * btnMore menu entries and dialog buttons. It waits for the list, toasts, clipboard or
 * TransferManager records to show the outcome. open must run first in every test because it fills
 * main, rv and swipe, which the other helpers read. Tests call reload after seeding, so the
 * listing they inspect is one fetched after the server changed.
 */
package com.aldenia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldenia.app.api.ApiClient;
import com.aldenia.app.transfer.TransferManager;
import com.aldenia.app.ui.preview.PreviewActivity;
import com.aldenia.app.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Jobs 4 to 13: the real FileFragment on MainActivity's Files tab, against the stub server. */
public class FileJobsTest extends StubAppTest {
    /**
     * Set by open and read by reload, menu and star. It is null until open has run.
     */
    private MainActivity main;
    private RecyclerView rv;
    /**
     * Its isRefreshing flag is what open and reload wait on, as the sign that a listing has
     * finished.
     */
    private SwipeRefreshLayout swipe;

    /**
     * Covers the empty root, a listing after seeding, and a refresh started the way a pull would
     * start it.
     */
    @Test
    public void listsTheRootShowsTheEmptyTextAndRefreshes() throws Exception {
        open();
        // A new user's root holds nothing, so the empty text shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmpty).getVisibility());
        post("file/mkdir", "name", "photos", "parent_id", "0");
        upload("a.txt", bytes("a"), 0);
        reload();
        // Only the two items seeded above: the photos folder and a.txt.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNotNull(row(rv, "photos"));
        assertNotNull(row(rv, "a.txt"));
        assertEquals(View.GONE, main.findViewById(R.id.tvEmpty).getVisibility());

        upload("b.txt", bytes("b"), 0);
        // The refresh listener is a private field of SwipeRefreshLayout. Reading it by reflection
        // lets the test fire onRefresh without a touch gesture, so b.txt can only appear through
        // the pull path.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();   // a pull
        waitFor(() -> row(rv, "b.txt") != null);
        // Three rows now: photos, a.txt and b.txt.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    /**
     * Opens a folder by tapping its row, then returns with the back button, checking the path
     * label and the back button's visibility at each level.
     */
    @Test
    public void opensAFolderAndGoesBackUp() throws Exception {
        open();
        // mkdir answers with the new folder's id, which the uploads below use as their parent_id.
        int docs = post("file/mkdir", "name", "docs", "parent_id", "0").getInt("id");
        upload("top.txt", bytes("top"), 0);
        upload("one.txt", bytes("1"), docs);
        upload("two.txt", bytes("2"), docs);
        reload();
        View back = main.findViewById(R.id.btnBack);
        assertEquals(View.GONE, back.getVisibility());
        row(rv, "docs").performClick();
        waitFor(() -> row(rv, "one.txt") != null);
        assertNotNull(row(rv, "two.txt"));
        // The root's file must be gone once the folder's listing has replaced it.
        assertNull(row(rv, "top.txt"));
        // The path label names the folder by its id, not by its name.
        assertEquals("文件夹 #" + docs, text(main.findViewById(R.id.tvPath)));
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        waitFor(() -> row(rv, "top.txt") != null);
        assertNotNull(row(rv, "docs"));
        assertEquals("根目录", text(main.findViewById(R.id.tvPath)));
        // The back button hides again at the root.
        assertEquals(View.GONE, back.getVisibility());
    }

    /**
     * Creates a folder through the mkdir dialog after first trying a blank name.
     */
    @Test
    public void makesAFolderAndRefusesAnEmptyName() throws Exception {
        open();
        upload("a.txt", bytes("a"), 0);
        reload();
        main.findViewById(R.id.btnMkdir).performClick();
        // Two spaces count as blank. positive idles the main looper, so the refusal toast has been
        // posted by the time it is read.
        positive("  ");
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnMkdir).performClick();
        positive("music");
        waitFor(() -> row(rv, "music") != null);
        assertEquals("文件夹", text(row(rv, "music").findViewById(R.id.tvSize)));
        // The blank attempt created nothing, so there are only a.txt and music.
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    /**
     * Uploads a file through the chooser while a subfolder is shown.
     */
    @Test
    public void uploadsAPickedFileIntoTheShownFolder() throws Exception {
        open();
        int inbox = post("file/mkdir", "name", "inbox", "parent_id", "0").getInt("id");
        upload("old.txt", bytes("old"), inbox);
        reload();
        row(rv, "inbox").performClick();
        waitFor(() -> row(rv, "old.txt") != null);
        // 4000 lines of 12 bytes make 48000 bytes, large enough that a cut-short upload would show
        // a smaller size.
        byte[] content = bytes("picked line\n".repeat(4000));
        Uri uri = picked("picked.txt", content);

        main.findViewById(R.id.btnUpload).performClick();
        // The upload button starts a chooser for a result. The test answers it directly with the
        // Uri, as a picker would.
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> row(rv, "picked.txt") != null);
        assertNotNull(row(rv, "old.txt"));
        // The file lands in the folder on screen, and the view stays in that folder.
        assertEquals("文件夹 #" + inbox, text(main.findViewById(R.id.tvPath)));
        // 48000 / 1024 = 46.875, shown with one decimal as 46.9 KB.
        assertEquals("46.9 KB", text(row(rv, "picked.txt").findViewById(R.id.tvSize)));   // all 48000 bytes arrived
        TransferManager.Transfer t = record(TransferManager.TYPE_UPLOAD, "picked.txt");
        assertEquals(TransferManager.STATUS_DONE, t.status);
        assertEquals(100, t.percent);
        assertEquals(content.length, t.done);
    }

    /**
     * Tapping a non-image file downloads it, and the test compares the saved bytes with the
     * uploaded ones.
     */
    @Test
    public void downloadsAFileIntoDownloads() throws Exception {
        open();
        byte[] pdf = bytes("%PDF-1.4 report\n".repeat(1000));
        upload("report.pdf", pdf, 0);
        upload("other.pdf", bytes("%PDF-1.4 other"), 0);
        reload();
        row(rv, "report.pdf").performClick();
        // The finish toast carries the saved path after its prefix. The test reads the file's
        // location from there.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载完成: "));
        File got = new File(ShadowToast.getTextOfLatestToast().substring("下载完成: ".length()));
        File dir = got.getParentFile();
        // Either the public Downloads folder or the app's own external Downloads folder is
        // accepted.
        assertTrue(dir.toString(), dir.equals(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS))
                || dir.equals(app.getExternalFilesDir(DIRECTORY_DOWNLOADS)));
        assertEquals("report.pdf", got.getName());
        assertArrayEquals(pdf, Files.readAllBytes(got.toPath()));
        TransferManager.Transfer t = record(TransferManager.TYPE_DOWNLOAD, "report.pdf");
        assertEquals(TransferManager.STATUS_DONE, t.status);
        assertEquals(100, t.percent);
        assertEquals(pdf.length, t.done);
    }

    /**
     * Checks that a download started from the list still completes and records DONE after the
     * activity is gone.
     */
    @Test
    public void aDownloadFinishesAfterTheUserLeaves() throws Exception {
        open();
        upload("late.pdf", bytes("%PDF-1.4 late"), 0);
        reload();
        // The worker waits for this lock before its first progress, so the app is gone by then.
        synchronized (TransferManager.getInstance()) {
            row(rv, "late.pdf").performClick();
            leave();
        }
        // Both the toast and the DONE record come from the transfer, which kept running without
        // its screen.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载完成: "));
        assertEquals(TransferManager.STATUS_DONE, record(TransferManager.TYPE_DOWNLOAD, "late.pdf").status);
    }

    /**
     * Checks that a tap on an image row starts PreviewActivity instead of a download.
     */
    @Test
    public void tappingAnImageOpensThePreview() throws Exception {
        open();
        int id = upload("photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0).getInt("id");
        upload("notes.pdf", bytes("%PDF"), 0);
        reload();
        // The extras carry the id the upload returned, plus the name, mime type and extension the
        // preview needs.
        row(rv, "photo.png").performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(id, preview.getIntExtra("file_id", -1));
        assertEquals("photo.png", preview.getStringExtra("file_name"));
        assertEquals("image/png", preview.getStringExtra("mime_type"));
        assertEquals("png", preview.getStringExtra("ext"));
    }

    /**
     * Renames through the menu. A blank name must leave the file as it was.
     */
    @Test
    public void renamesAndABlankNameLeavesItAsItWas() throws Exception {
        open();
        upload("old.txt", bytes("x"), 0);
        upload("keep.txt", bytes("y"), 0);
        reload();
        menu("old.txt", "重命名");
        // A single space counts as blank. After a reload the old name is still listed.
        positive(" ");
        reload();
        assertNotNull(row(rv, "old.txt"));

        menu("old.txt", "重命名");
        // The rename field starts out holding the current name.
        assertEquals("old.txt", text(find(dialog().getWindow().getDecorView(), EditText.class, "")));
        positive("new.txt");
        waitFor(() -> row(rv, "new.txt") != null);
        assertNull(row(rv, "old.txt"));
        assertNotNull(row(rv, "keep.txt"));
    }

    /**
     * Toggles the favourite star on one row through the menu.
     */
    @Test
    public void favouritesAndUnfavourites() throws Exception {
        open();
        upload("song.mp3", bytes("ID3"), 0);
        upload("other.mp3", bytes("ID3"), 0);
        reload();
        assertEquals(View.GONE, star("song.mp3"));
        menu("song.mp3", "收藏");
        waitFor(() -> star("song.mp3") == View.VISIBLE);
        // Favouriting one file leaves the other row's star hidden.
        assertEquals(View.GONE, star("other.mp3"));

        // Once favourited, the menu offers the unfavourite entry. If the label had not switched,
        // menu would fail.
        menu("song.mp3", "取消收藏");
        waitFor(() -> star("song.mp3") == View.GONE);
    }

    /**
     * Deletes a folder through the confirm dialog and checks that its child went with it.
     */
    @Test
    public void deletesAFolderWithItsContentsAfterConfirming() throws Exception {
        open();
        int old = post("file/mkdir", "name", "old", "parent_id", "0").getInt("id");
        int child = upload("inner.txt", bytes("inner"), old).getInt("id");
        upload("keep.txt", bytes("keep"), 0);
        reload();
        // The child's URL is taken before the delete so the same link can be tried afterwards.
        String childUrl = ApiClient.getInstance(app).getFileUrl(child, false);
        assertEquals("inner", fetch(childUrl));

        menu("old", "删除");
        AlertDialog confirm = dialog();
        assertEquals("确定要删除 \"old\" 吗？", text(confirm.findViewById(android.R.id.message)));
        confirm.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> row(rv, "old") == null);
        assertNotNull(row(rv, "keep.txt"));
        // The child's download now fails, so it was removed along with its folder.
        assertThrows(FileNotFoundException.class, () -> fetch(childUrl));
        // Listing the deleted folder, with the token in the query, gets the server's not-found
        // message.
        assertTrue(fetch(ApiClient.BASE_URL + "file/list?parent_id=" + old + "&token=" + PrefUtils.getToken(app)).contains("文件不存在"));
    }

    /**
     * Shares the same file twice, first with a password and then without one, and checks the
     * clipboard, the dialog text and the link.
     */
    @Test
    public void sharesALinkWithAndWithoutAPassword() throws Exception {
        open();
        upload("plan.txt", bytes("the plan"), 0);
        upload("other.txt", bytes("other"), 0);
        reload();
        menu("plan.txt", "分享");
        AlertDialog share = dialog();
        View content = share.getWindow().getDecorView();
        // The empty prefix matches the first EditText in the dialog, which is the password field.
        EditText password = find(content, EditText.class, "");
        password.setText("abcd");
        share.getButton(BUTTON_POSITIVE).performClick();
        // The link text appears inside the same dialog once the server answers.
        waitFor(() -> find(content, TextView.class, "分享链接") != null);
        // The clipboard holds the URL followed by a password line. Stripping that line leaves the
        // bare link.
        String url = clip().replace("\n提取密码：abcd", "");
        assertTrue(url, url.startsWith("http://localhost:" + server.port() + "/s/"));
        assertEquals(url + "\n提取密码：abcd", clip());
        assertEquals("分享链接：\n" + url + "\n\n提取密码：abcd", text(find(content, TextView.class, "分享链接")));
        assertEquals("the plan", fetch(url + "?pwd=abcd"));
        // Without the pwd parameter the protected link is refused.
        assertThrows(IOException.class, () -> fetch(url));

        password.setText("");
        share.getButton(BUTTON_POSITIVE).performClick();
        // The second share copies a new link, so the clipboard no longer starts with the first
        // one.
        waitFor(() -> !clip().startsWith(url));
        String plain = clip();
        // No newline means no password line was added.
        assertTrue(plain, plain.startsWith("http://localhost:" + server.port() + "/s/") && !plain.contains("\n"));
        assertEquals("分享链接：\n" + plain, text(find(content, TextView.class, "分享链接")));
        assertEquals("the plan", fetch(plain));
    }

    /** A new user's Files tab, once its first listing has arrived. */
    private void open() {
        main = startOnTab(R.id.nav_files);
        rv = main.findViewById(R.id.recyclerView);
        swipe = main.findViewById(R.id.refreshLayout);
        waitFor(() -> !swipe.isRefreshing());
    }

    /**
     * Presses the refresh button and waits for the spinner to stop, so rows match the server
     * afterwards.
     */
    private void reload() {
        main.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> !swipe.isRefreshing());
    }

    /**
     * The dialog shown most recently. Callers use it right after the click that opens a dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    private static void positive(String text) {
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class, "").setText(text);
        d.getButton(BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as a toast or the dialog's
        // follow-up work, before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks label from the btnMore menu of the row name. */
    private void menu(String name, String label) {
        row(rv, name).findViewById(R.id.btnMore).performClick();
        // The menu from btnMore is a list dialog. Its entries are matched by their text.
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) {
                // Calling performItemClick with no view still reaches the list's item click
                // listener for position i.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry's text equals label.
        fail("no " + label + " in the menu of " + name);
    }

    /**
     * Returns the visibility constant of the row's star, so callers compare it with View.VISIBLE
     * or View.GONE.
     */
    private int star(String name) {
        return row(rv, name).findViewById(R.id.ivFavorite).getVisibility();
    }

    /** The first view of type under v whose text starts with prefix. */
    private static <T extends TextView> T find(View v, Class<T> type, String prefix) {
        // Searches depth first and checks the view itself before its children. An empty prefix
        // matches any text, so the first view of the type is returned.
        if (type.isInstance(v) && text(v).startsWith(prefix)) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View v) {
        // Casts, so any view that is not a TextView throws ClassCastException.
        return ((TextView) v).getText().toString();
    }

    private String clip() {
        android.content.ClipData c = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Returns an empty string while nothing is copied, so the startsWith checks and waits
        // still work.
        return c == null ? "" : c.getItemAt(0).getText().toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(UTF_8);
    }

    /**
     * Keeps overwriting last, so when several records share a type and name, the newest one in the
     * snapshot wins.
     */
    private static TransferManager.Transfer record(int type, String name) {
        TransferManager.Transfer last = null;
        for (TransferManager.Transfer t : TransferManager.getInstance().snapshot()) {
            if (t.type == type && t.name.equals(name)) last = t;
        }
        assertNotNull("no transfer record of " + name, last);
        return last;
    }
}
