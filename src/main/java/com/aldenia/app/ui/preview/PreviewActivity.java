/*
 * Previews one file chosen by the id, type and name passed in the intent. getFileUrl gives a
 * preview URL that carries the token in its query, and FileItem.previewKind chooses the viewer.
 * Images and text load in the WebView, video and audio in the VideoView with a MediaController,
 * and anything else shows a text message. A progress bar stays up until the page finishes loading
 * or the media is prepared or fails.
 */
package com.aldenia.app.ui.preview;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenia.app.R;
import com.aldenia.app.api.ApiClient;
import com.aldenia.app.model.FileItem;
import com.aldenia.app.utils.ToastUtils;

/**
 * Shows one file from its token-carrying URL: images and text in the WebView, video and audio in
 * the VideoView, anything else as a "no preview" message.
 */
public class PreviewActivity extends AppCompatActivity {
    private WebView webView;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Defaults to 0 when the extra is missing.
        int fileId = getIntent().getIntExtra("file_id", 0);
        String mime = getIntent().getStringExtra("mime_type");
        String ext = getIntent().getStringExtra("ext");
        setTitle(getIntent().getStringExtra("file_name"));

        webView = findViewById(R.id.webView);
        videoView = findViewById(R.id.videoView);
        TextView tvNoPreview = findViewById(R.id.tvNoPreview);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        String url = ApiClient.getInstance(this).getFileUrl(fileId, true);
        String kind = FileItem.previewKind(mime, ext);

        if ("image".equals(kind) || "text".equals(kind)) {
            if ("image".equals(kind)) {
                // 图片缩放到屏幕宽度
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
            }
            // Hides the spinner when the page finishes, whether it is an image or text.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String u) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } else if ("video".equals(kind) || "audio".equals(kind)) {
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            // Playback starts only after asynchronous preparation, which also ends the spinner.
            videoView.setOnPreparedListener(mp -> {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            });
            videoView.setOnErrorListener((mp, what, extra) -> {
                progressBar.setVisibility(View.GONE);
                ToastUtils.show(this, "播放失败");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call a completion listener.
                return true;
            });
            videoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Setting the URI starts preparation in the background; the listeners above end the
            // wait.
            videoView.setVideoURI(Uri.parse(url));
        } else {
            // Only the message shows; the spinner was never made visible on this path.
            tvNoPreview.setText("该文件类型暂不支持预览");
            tvNoPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Both views are released even when only one was used, since both are always found in
        // onCreate.
        videoView.stopPlayback();
        webView.destroy();
        super.onDestroy();
    }
}
