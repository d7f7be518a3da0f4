/*
 * Browses a server-side folder tree and runs file actions on it from one screen. Each folder is
 * listed by asking the server for the children of currentParentId and parsing the reply into the
 * shared fileList that the adapter draws, while parentStack holds the earlier folder ids that
 * drive the back button. Taps open subfolders, preview files or download them, and a per-item menu
 * leads to share, rename, favorite and delete requests that reload the listing on success. Uploads
 * copy a picked document into the cache before sending it, and both uploads and downloads report
 * progress to TransferManager under an id it hands out.
 */
package com.aldenia.app.ui.file;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldenia.app.R;
import com.aldenia.app.adapter.FileAdapter;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.FileItem;
import com.aldenia.app.transfer.TransferManager;
import com.aldenia.app.ui.preview.PreviewActivity;
import com.aldenia.app.utils.ToastUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileFragment extends Fragment {

    private ApiClient apiClient;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvPath, tvEmpty;
    private ImageButton btnBack, btnUpload, btnMkdir, btnRefresh;

    /**
     * Handed to FileAdapter once; loadFiles clears and refills this same instance rather than
     * replacing it, so the adapter keeps seeing the current rows.
     */
    private List<FileItem> fileList = new ArrayList<>();
    private FileAdapter adapter;
    /**
     * Id of the folder being listed or requested; 0 gets the root label in updatePath and is where
     * the screen starts. New folders and uploads are created under it.
     */
    private int currentParentId = 0;
    /** The folder whose listing is on screen; it differs from currentParentId while one loads. */
    private int shownParentId = 0;
    /**
     * Ids of the folders above the current one, nearest on top; entering a folder pushes, goBack
     * pops, and an empty stack hides the back button.
     */
    private Stack<Integer> parentStack = new Stack<>();

    /**
     * Request code that onActivityResult matches to pick out the chooser's result.
     */
    private static final int REQUEST_PICK_FILE = 1001;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file, container, false);

        apiClient = ApiClient.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        tvPath = view.findViewById(R.id.tvPath);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        btnBack = view.findViewById(R.id.btnBack);
        btnUpload = view.findViewById(R.id.btnUpload);
        btnMkdir = view.findViewById(R.id.btnMkdir);
        btnRefresh = view.findViewById(R.id.btnRefresh);

        // Folder taps push the current id before switching, so goBack can return to it; the load's
        // onError then decides whether that move sticks.
        adapter = new FileAdapter(fileList, new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileItem item) {
                if (item.isFolder()) {
                    parentStack.push(currentParentId);
                    currentParentId = item.getId();
                    loadFiles();
                } else if (item.isPreviewable()) {
                    // 可预览的文件直接打开预览
                    Intent intent = new Intent(requireContext(), PreviewActivity.class);
                    // PreviewActivity receives id, name, MIME type and extension under these keys;
                    // the menu's preview option sends the same four.
                    intent.putExtra("file_id", item.getId());
                    intent.putExtra("file_name", item.getName());
                    intent.putExtra("mime_type", item.getMimeType());
                    intent.putExtra("ext", item.getExt());
                    startActivity(intent);
                } else {
                    // 其他文件直接下载
                    downloadFile(item);
                }
            }

            @Override
            public void onMoreClick(FileItem item) {
                showFileMenu(item);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh and the refresh button both reload currentParentId; either callback of
        // loadFiles clears the spinner.
        refreshLayout.setOnRefreshListener(this::loadFiles);

        btnBack.setOnClickListener(v -> goBack());
        btnUpload.setOnClickListener(v -> pickFile());
        btnMkdir.setOnClickListener(v -> showMkdirDialog());
        btnRefresh.setOnClickListener(v -> loadFiles());

        // Lists currentParentId as soon as the view exists.
        loadFiles();
        return view;
    }

    /**
     * Requests the children of currentParentId and, on success, rebuilds fileList in place, sets
     * the empty label and path, then records the folder as shown. shownParentId moves only after
     * every entry has parsed, so a reply that fails to parse leaves it on the previous folder.
     */
    private void loadFiles() {
        refreshLayout.setRefreshing(true);
        apiClient.get("file/list?parent_id=" + currentParentId, JSONObject.class, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The user may have left before the answer came; the fragment then has no context.
                if (getContext() == null) return;
                try {
                    fileList.clear();
                    JSONArray list = data.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // Each entry is turned back into text and mapped by Gson onto FileItem
                        // fields.
                        FileItem item = new Gson().fromJson(obj.toString(), FileItem.class);
                        fileList.add(item);
                    }
                    // Every row is redrawn, since the whole list was replaced.
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(fileList.isEmpty() ? View.VISIBLE : View.GONE);
                    updatePath();
                    shownParentId = currentParentId;
                } catch (Exception e) {
                    ToastUtils.show(requireContext(), "加载失败");
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String msg) {
                if (getContext() == null) return;
                // A folder that failed to open (or to go back to) is not entered: the shown one
                // stays current, so uploads and new folders go where the listing is.
                if (currentParentId != shownParentId) {
                    // Entering 9 from 5 with stack [0] pushes 5 and sets current to 9; if that
                    // load fails, the top 5 equals shownParentId, so it is popped to give [0] and
                    // current returns to 5. Going back from 9 with stack [0,5] pops 5; if that
                    // fails, the top 0 is not 9, so 5 is pushed back and current returns to 9.
                    if (!parentStack.isEmpty() && parentStack.peek() == shownParentId) parentStack.pop();
                    else parentStack.push(currentParentId);
                    currentParentId = shownParentId;
                }
                // When the failed load was a refresh of the shown folder, the two ids match and
                // only the message and spinner change.
                ToastUtils.show(requireContext(), msg);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Labels the path by id alone: 0 gives the root text, and any other id shows its number. It is
     * called only after a successful load, once the stack is final for that folder.
     */
    private void updatePath() {
        tvPath.setText(currentParentId == 0 ? "根目录" : "文件夹 #" + currentParentId);
        btnBack.setVisibility(parentStack.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing at the root; otherwise current becomes the popped parent, and the load's
     * outcome decides whether it stays.
     */
    private void goBack() {
        if (!parentStack.isEmpty()) {
            currentParentId = parentStack.pop();
            loadFiles();
        }
    }

    /**
     * Opens the system chooser for any openable document; the pick comes back in onActivityResult
     * under REQUEST_PICK_FILE.
     */
    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without data or a Uri are dropped
        // without a message.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                uploadFile(uri);
            }
        }
    }

    /**
     * Copies the picked document to the app cache, registers an upload with TransferManager sized
     * from that copy, then sends it with parent_id taken from currentParentId at this moment. Any
     * failure while naming or copying ends in the single generic toast of the outer catch.
     */
    private void uploadFile(Uri uri) {
        try {
            String fileName = getFileName(uri);
            // 只取名称最后一段，防止写出缓存目录
            File tempFile = new File(requireContext().getCacheDir(), new File(fileName).getName());

            try (InputStream is = requireContext().getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
            } catch (Exception e) {
                // A copy that failed partway is not left in the cache.
                tempFile.delete();
                // Rethrown so the outer catch shows the read-failure toast and no upload starts.
                throw e;
            }

            Map<String, String> params = new HashMap<>();
            params.put("parent_id", String.valueOf(currentParentId));
            // The server receives the display name as reported, while the cache copy uses only its
            // last segment; for a/b.txt the copy is b.txt.
            params.put("name", fileName);

            // The returned id ties progress updates and the final status to this transfer.
            String tid = TransferManager.getInstance().add(TransferManager.TYPE_UPLOAD, fileName, tempFile.length());
            ToastUtils.show(requireContext(), "上传中...");

            apiClient.uploadWithProgress("file/upload", tempFile, "file", params, (cur, total) -> {
                // Progress callbacks pass the bytes sent so far; the total was fixed when the
                // transfer was added, from tempFile.length().
                TransferManager.getInstance().update(tid, cur);
            }, JSONObject.class, new ApiClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Transfer status and cache cleanup run before the context check, so they
                    // happen even after the user has left the screen; only the toast and the
                    // reload need the fragment.
                    TransferManager.getInstance().finish(tid, true, "上传成功");
                    tempFile.delete();
                    if (getContext() == null) return;
                    ToastUtils.show(requireContext(), "上传成功");
                    // Reloads whatever folder is current now, which may differ from the one the
                    // file went to.
                    loadFiles();
                }

                @Override
                public void onError(String msg) {
                    TransferManager.getInstance().finish(tid, false, msg);
                    tempFile.delete();
                    if (getContext() == null) return;
                    ToastUtils.show(requireContext(), "上传失败: " + msg);
                }
            });
        } catch (Exception e) {
            ToastUtils.show(requireContext(), "文件读取失败");
        }
    }

    /**
     * Returns the provider's display name, or falls back to file when there is no cursor, no row
     * or no display-name column, or when the query throws; try-with-resources skips closing a null
     * cursor.
     */
    private String getFileName(Uri uri) {
        String result = "file";
        try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) result = cursor.getString(idx);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * A blank or whitespace-only name stops with a toast; otherwise the folder is created under
     * currentParentId as it stands when the button is pressed, and the listing reloads on success.
     */
    private void showMkdirDialog() {
        EditText et = new EditText(requireContext());
        et.setHint("文件夹名称");
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(requireContext())
                .setTitle("新建文件夹")
                .setView(et)
                .setPositiveButton("创建", (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty()) { ToastUtils.show(requireContext(), "请输入名称"); return; }
                    Map<String, String> params = new HashMap<>();
                    params.put("name", name);
                    params.put("parent_id", String.valueOf(currentParentId));
                    apiClient.post("file/mkdir", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
                        @Override public void onSuccess(JSONObject data) { if (getContext() == null) return; ToastUtils.show(requireContext(), "创建成功"); loadFiles(); }
                        @Override public void onError(String msg) { if (getContext() == null) return; ToastUtils.show(requireContext(), msg); }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showFileMenu(FileItem item) {
        String[] options;
        // Folders get three options and files six; the favorite label follows the listed flag,
        // where 1 means favorited.
        if (item.isFolder()) {
            options = new String[]{"分享", "重命名", "删除"};
        } else {
            options = new String[]{"预览", "下载", "分享", "重命名", item.getFavorite() == 1 ? "取消收藏" : "收藏", "删除"};
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(item.getName())
                .setItems(options, (d, which) -> {
                    // Dispatch goes by label text rather than by position, because the same action
                    // sits at different indexes in the two arrays: share is 0 for a folder but 2
                    // for a file.
                    String opt = options[which];
                    if ("预览".equals(opt)) {
                        Intent intent = new Intent(requireContext(), PreviewActivity.class);
                        intent.putExtra("file_id", item.getId());
                        intent.putExtra("file_name", item.getName());
                        intent.putExtra("mime_type", item.getMimeType());
                        intent.putExtra("ext", item.getExt());
                        startActivity(intent);
                    } else if ("下载".equals(opt)) {
                        downloadFile(item);
                    } else if ("分享".equals(opt)) {
                        showShareDialog(item);
                    } else if ("重命名".equals(opt)) {
                        showRenameDialog(item);
                    } else if ("收藏".equals(opt) || "取消收藏".equals(opt)) {
                        toggleFavorite(item);
                    } else if ("删除".equals(opt)) {
                        deleteFile(item);
                    }
                })
                .show();
    }

    /**
     * Prefills the current name; an empty trimmed entry closes the dialog without a request.
     * Success reloads the listing so the new name shows.
     */
    private void showRenameDialog(FileItem item) {
        EditText et = new EditText(requireContext());
        et.setText(item.getName());
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(requireContext())
                .setTitle("重命名")
                .setView(et)
                .setPositiveButton("确定", (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty()) return;
                    Map<String, String> params = new HashMap<>();
                    params.put("id", String.valueOf(item.getId()));
                    params.put("name", name);
                    apiClient.post("file/rename", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
                        @Override public void onSuccess(JSONObject data) { if (getContext() == null) return; ToastUtils.show(requireContext(), "重命名成功"); loadFiles(); }
                        @Override public void onError(String msg) { if (getContext() == null) return; ToastUtils.show(requireContext(), msg); }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void toggleFavorite(FileItem item) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(item.getId()));
        // Sends the opposite of the listed flag: 1 becomes 0, and any other value becomes 1. The
        // item is not changed locally; the reload brings the new state.
        params.put("favorite", item.getFavorite() == 1 ? "0" : "1");
        apiClient.post("file/favorite", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) { if (getContext() == null) return; ToastUtils.show(requireContext(), "操作成功"); loadFiles(); }
            @Override public void onError(String msg) { if (getContext() == null) return; ToastUtils.show(requireContext(), msg); }
        });
    }

    /**
     * Nothing is sent until the confirm button is pressed, and the item id is the only parameter.
     */
    private void deleteFile(FileItem item) {
        new AlertDialog.Builder(requireContext())
                .setTitle("确认删除")
                .setMessage("确定要删除 \"" + item.getName() + "\" 吗？")
                .setPositiveButton("删除", (d, w) -> {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", String.valueOf(item.getId()));
                    apiClient.post("file/delete", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
                        @Override public void onSuccess(JSONObject data) { if (getContext() == null) return; ToastUtils.show(requireContext(), "已删除"); loadFiles(); }
                        @Override public void onError(String msg) { if (getContext() == null) return; ToastUtils.show(requireContext(), msg); }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Registers the download with the listed size, then streams the file on a plain background
     * thread into the location chosen by resolveDownloadFile. Progress, completion and failure go
     * to TransferManager from that thread, and toasts are posted back through the captured
     * activity.
     */
    private void downloadFile(FileItem item) {
        String tid = TransferManager.getInstance().add(TransferManager.TYPE_DOWNLOAD, item.getName(), item.getSize());
        ToastUtils.show(requireContext(), "开始下载: " + item.getName());
        // Taken now, as the worker may outlive the screen: a fragment that was left has none.
        Activity activity = requireActivity();
        new Thread(() -> {
            try {
                // A default OkHttpClient is built for each download; only the URL comes from
                // apiClient.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(apiClient.getFileUrl(item.getId(), false))
                        .build();
                // The response is closed by try-with-resources whether the copy succeeds or
                // throws.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        long total = response.body().contentLength();
                        // OkHttp reports -1 when the length is unknown, and the size from the
                        // listing then stays as the total.
                        if (total > 0) TransferManager.getInstance().updateTotal(tid, total);
                        File file = resolveDownloadFile(activity, item);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            InputStream is = response.body().byteStream();
                            byte[] buf = new byte[8192];
                            int len; long downloaded = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                downloaded += len;
                                // Reports the running byte count after each chunk of up to 8192
                                // bytes; a 20000-byte file gives 8192, 16384, then 20000.
                                TransferManager.getInstance().update(tid, downloaded);
                            }
                        }
                        // Reached only after the output stream has closed, so success is reported
                        // once the file has been fully written.
                        TransferManager.getInstance().finish(tid, true, "下载完成");
                        activity.runOnUiThread(() -> ToastUtils.show(activity, "下载完成: " + file.getAbsolutePath()));
                    } else {
                        TransferManager.getInstance().finish(tid, false, "下载失败");
                        activity.runOnUiThread(() -> ToastUtils.show(activity, "下载失败"));
                    }
                }
            } catch (Exception e) {
                // Any failure, including while opening the target file, marks the transfer failed
                // with the exception's message, which may be null.
                TransferManager.getInstance().finish(tid, false, e.getMessage());
                activity.runOnUiThread(() -> ToastUtils.show(activity, "下载失败: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Prefers the public Downloads folder and checks that a file can be created there by opening
     * and closing it; the probe then deletes that file, so an earlier download with the same name
     * is replaced. If opening throws, the app's own external Downloads folder is used instead.
     */
    private File resolveDownloadFile(Context context, FileItem item) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) dir.mkdirs();
        String fileName = localFileName(item.getName());
        File publicFile = new File(dir, fileName);
        try {
            FileOutputStream test = new FileOutputStream(publicFile);
            test.close();
            publicFile.delete();
            return publicFile;
        } catch (Exception e) {
            File fallbackDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (fallbackDir != null && !fallbackDir.exists()) fallbackDir.mkdirs();
            return new File(fallbackDir, fileName);
        }
    }

    private String localFileName(String name) {
        String base = name == null ? "" : new File(name.replace('\\', '/')).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) return "file";
        return base;
    }

    /**
     * Builds the dialog content in code: a tip, an optional password field, and a hidden,
     * selectable result area that is revealed once a link exists.
     */
    private void showShareDialog(FileItem item) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 40, 60, 20);

        TextView tvTip = new TextView(requireContext());
        tvTip.setText("生成分享链接后，任何人可通过链接访问该" + (item.isFolder() ? "文件夹" : "文件") + "。\n可选设置提取密码（留空则无密码）。");
        tvTip.setTextColor(0xFF666666);
        tvTip.setTextSize(13);
        tvTip.setLineSpacing(0, 1.4f);
        layout.addView(tvTip);

        EditText etPassword = new EditText(requireContext());
        etPassword.setHint("提取密码（可选）");
        etPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setPadding(40, 30, 40, 30);
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = 24;
        layout.addView(etPassword, etLp);

        TextView tvResult = new TextView(requireContext());
        tvResult.setVisibility(View.GONE);
        tvResult.setTextIsSelectable(true);
        tvResult.setTextColor(0xFF333333);
        tvResult.setTextSize(13);
        tvResult.setPadding(40, 20, 40, 20);
        tvResult.setBackgroundColor(0xFFF5F5F5);
        LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        resultLp.topMargin = 16;
        layout.addView(tvResult, resultLp);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("分享 - " + item.getName())
                .setView(layout)
                .setPositiveButton("生成链接", null)
                .setNegativeButton("取消", null)
                .create();
        // The positive listener is attached after show(), because getButton returns the button
        // only once the dialog is shown; a listener set this way keeps the dialog open, so the
        // link can be displayed and generated again.
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = etPassword.getText().toString().trim();
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(item.getId()));
            // An empty trimmed password is sent as is, and expire is sent as 0 on every request.
            params.put("password", password);
            params.put("expire", "0");
            apiClient.post("file/share", params, JSONObject.class, new ApiClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    if (getContext() == null) return;
                    try {
                        // A reply without url throws here and ends in the failure toast; the
                        // password is optional and is shown and copied only when non-empty.
                        String url = data.getString("url");
                        String pwd = data.optString("password", "");
                        String result = "分享链接：\n" + url;
                        if (!pwd.isEmpty()) result += "\n\n提取密码：" + pwd;
                        tvResult.setText(result);
                        tvResult.setVisibility(View.VISIBLE);

                        // 复制到剪贴板
                        ClipboardManager cm = (ClipboardManager)
                                requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clipboard gets the link, plus the password on a second line when one
                        // came back.
                        ClipData clip = ClipData.newPlainText("分享链接", url + (pwd.isEmpty() ? "" : "\n提取密码：" + pwd));
                        cm.setPrimaryClip(clip);

                        ToastUtils.show(requireContext(), "链接已生成并复制");
                        // The same button stays active with a new label, so pressing it again
                        // sends another share request for the same item.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("重新生成");
                    } catch (Exception e) {
                        ToastUtils.show(requireContext(), "生成失败");
                    }
                }

                @Override
                public void onError(String msg) {
                    if (getContext() == null) return;
                    ToastUtils.show(requireContext(), msg);
                }
            });
        });
    }
}
