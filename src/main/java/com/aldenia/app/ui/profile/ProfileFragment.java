/*
 * Shows the signed-in user's profile, membership state and storage figures, and lets the user
 * change the avatar, log out, open the transfer screen or read an about dialog. onCreateView binds
 * the views and calls loadUserInfo, which fetches "user/info", parses it with Gson into a User,
 * stores it and passes it to updateUI. An avatar change runs pickAvatar, then onActivityResult,
 * then uploadAvatar, which copies the chosen image into a cache file, checks its size, uploads it
 * and on success reloads the user info so the new picture appears. Each network callback checks
 * getContext() before touching the UI.
 */
package com.aldenia.app.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.aldenia.app.R;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.User;
import com.aldenia.app.transfer.TransferActivity;
import com.aldenia.app.ui.login.LoginActivity;
import com.aldenia.app.utils.FormatUtils;
import com.aldenia.app.utils.PrefUtils;
import com.aldenia.app.utils.ToastUtils;
import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    private ApiClient apiClient;
    private TextView tvNickname, tvUsername, tvVipStatus, tvVipExpire;
    private TextView tvStorage, tvUsed, tvFree;
    private ImageView ivAvatar;
    /**
     * Holds the user parsed by the most recent successful loadUserInfo call.
     */
    private User currentUser;

    /**
     * Request code that lets onActivityResult recognise the result of the chooser started in
     * pickAvatar.
     */
    private static final int REQUEST_PICK_AVATAR = 2001;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Must be set before loadUserInfo runs below, because every request in this fragment goes
        // through it.
        apiClient = ApiClient.getInstance(requireContext());

        tvNickname = view.findViewById(R.id.tvNickname);
        tvUsername = view.findViewById(R.id.tvUsername);
        tvVipStatus = view.findViewById(R.id.tvVipStatus);
        tvVipExpire = view.findViewById(R.id.tvVipExpire);
        tvStorage = view.findViewById(R.id.tvStorage);
        tvUsed = view.findViewById(R.id.tvUsed);
        tvFree = view.findViewById(R.id.tvFree);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        Button btnLogout = view.findViewById(R.id.btnLogout);
        Button btnRefresh = view.findViewById(R.id.btnRefresh);
        Button btnTransfer = view.findViewById(R.id.btnTransfer);
        Button btnAbout = view.findViewById(R.id.btnAbout);

        btnLogout.setOnClickListener(v -> showLogoutConfirm());
        btnRefresh.setOnClickListener(v -> loadUserInfo());
        btnTransfer.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), TransferActivity.class)));
        btnAbout.setOnClickListener(v -> showAbout());
        ivAvatar.setOnClickListener(v -> pickAvatar());

        // Runs each time the view is created, so returning to this screen fetches fresh data.
        loadUserInfo();
        return view;
    }

    private void pickAvatar() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // CATEGORY_OPENABLE limits the choice to items that can be opened as a stream, which
        // uploadAvatar needs for openInputStream.
        startActivityForResult(Intent.createChooser(intent, "选择头像图片"), REQUEST_PICK_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, cancelled picks and picks that carry no Uri are
        // ignored.
        if (requestCode != REQUEST_PICK_AVATAR || resultCode != Activity.RESULT_OK ||
                data == null || data.getData() == null) return;

        Uri imageUri = data.getData();
        uploadAvatar(imageUri);
    }

    private void uploadAvatar(Uri imageUri) {
        try {
            String fileName = getFileName(imageUri);
            // The name joins the current time and the provider's display name, e.g.
            // "avatar_1700000000000_me.png", so repeated picks of the same file get distinct cache
            // files.
            File tempFile = new File(requireContext().getCacheDir(),
                    "avatar_" + System.currentTimeMillis() + "_" + fileName);
            try (java.io.InputStream is = requireContext().getContentResolver().openInputStream(imageUri);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
            } catch (Exception e) {
                // A copy that failed partway is not left in the cache.
                tempFile.delete();
                // Rethrowing sends the failure to the outer catch, which shows the read-failure
                // toast.
                throw e;
            }

            // The limit is checked after the full copy: 5 * 1024 * 1024 = 5,242,880 bytes, so a
            // 5,242,881-byte image is deleted and never uploaded.
            if (tempFile.length() > 5 * 1024 * 1024) {
                ToastUtils.show(requireContext(), "头像不能超过5MB");
                tempFile.delete();
                return;
            }

            ToastUtils.show(requireContext(), "正在上传头像...");
            // Sends the file under the form field "avatar" with no extra parameters.
            apiClient.upload("user/avatar", tempFile, "avatar", null, JSONObject.class,
                new ApiClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The temp file is deleted before the context check, so it is removed even
                        // if the fragment has been detached.
                        tempFile.delete();
                        if (getContext() == null) return;
                        ToastUtils.show(requireContext(), "头像已更新");
                        loadUserInfo(); // 刷新头像显示
                    }
                    @Override
                    public void onError(String msg) {
                        tempFile.delete();
                        if (getContext() == null) return;
                        ToastUtils.show(requireContext(), "头像上传失败: " + msg);
                    }
                });
        } catch (Exception e) {
            ToastUtils.show(requireContext(), "头像读取失败");
        }
    }

    private String getFileName(Uri uri) {
        // Fallback used when the provider returns no cursor, no display-name column or the query
        // throws.
        String name = "avatar.jpg";
        try (Cursor cursor = requireContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = cursor.getString(idx);
            }
        } catch (Exception ignored) {}
        // File.getName keeps only the part after the last separator, e.g. "a/b.png" becomes
        // "b.png", so the temp file sits directly in the cache directory.
        return name == null ? null : new File(name).getName();
    }

    private void loadUserInfo() {
        apiClient.get("user/info", JSONObject.class, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The user may have left before the answer came; the fragment then has no context.
                if (getContext() == null) return;
                try {
                    Gson gson = new Gson();
                    // The JSONObject is turned back into text because Gson parses strings, not
                    // org.json objects.
                    User user = gson.fromJson(data.toString(), User.class);
                    currentUser = user;
                    // Saves the user to preferences as well as updating this screen.
                    PrefUtils.setUser(requireContext(), user);

                    updateUI(user);
                } catch (Exception e) {
                    // Reached when Gson cannot map the response onto User.
                    ToastUtils.show(requireContext(), "加载失败");
                }
            }

            @Override
            public void onError(String msg) {
                if (getContext() == null) return;
                ToastUtils.show(requireContext(), msg);
            }
        });
    }

    private void updateUI(User user) {
        tvNickname.setText(user.getNickname());
        tvUsername.setText("@" + user.getUsername());
        tvVipStatus.setText(user.isVipActive() ? user.getVipLevelText() : "普通用户");
        // Example: an active member at level 2 sees the expiry date; level 4 shows the permanent
        // text whatever isVipActive returns; anyone else sees the upgrade prompt.
        if (user.isVipActive() && user.getVipLevel() < 4) {
            tvVipExpire.setText("到期: " + FormatUtils.formatDate(user.getVipExpire()));
        } else if (user.getVipLevel() == 4) {
            tvVipExpire.setText("永久有效");
        } else {
            tvVipExpire.setText("开通VIP享受更多特权");
        }

        tvStorage.setText("总空间: " + FormatUtils.formatFileSize(user.getTotalStorage()));
        tvUsed.setText("已用: " + FormatUtils.formatFileSize(user.getUsedStorage()));
        // Used space can exceed the total, e.g. total 10 GB and used 12 GB gives -2 GB, which
        // Math.max shows as 0.
        long free = user.getTotalStorage() - user.getUsedStorage();
        tvFree.setText("剩余: " + FormatUtils.formatFileSize(Math.max(0, free)));

        if (user.isSpeedBoostActive()) {
            // Appended after the expiry text is set above; done earlier, setText would overwrite
            // it.
            tvVipExpire.append(" | 加速中");
        }

        // 加载头像
        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            // Glide shows the default drawable while loading and if the load fails, and crops the
            // result to a circle.
            Glide.with(requireContext())
                    .load(avatar)
                    .placeholder(R.drawable.ic_avatar_default)
                    .error(R.drawable.ic_avatar_default)
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_avatar_default);
        }
    }

    private void showLogoutConfirm() {
        new AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("退出", (d, w) -> {
                    // Stored user data is cleared before the login screen starts.
                    PrefUtils.clear(requireContext());
                    Intent intent = new Intent(requireContext(), LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing activities, so Back from the
                    // login screen cannot return to this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    requireActivity().finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showAbout() {
        new AlertDialog.Builder(requireContext())
                .setTitle("关于 AldeNia")
                .setMessage("AldeNia 云盘 V1.0.0\n\n一款简洁、安全、高效的云存储应用。\n" +
                        "支持文件上传、下载、预览、分享等功能。\n\n" +
                        "官方网站: https://app.example")
                .setPositiveButton("确定", null)
                .show();
    }
}
