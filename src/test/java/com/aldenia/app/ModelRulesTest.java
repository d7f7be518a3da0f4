/*
 * Checks the rules held by FormatUtils, User, FileItem and PrefUtils without the stub server.
 * Users and files are built by having Gson parse JSON with the server's snake_case names, so each
 * test also covers how those names map onto the models. Expiry times are set as offsets from NOW.
 */
package com.aldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldenia.app.model.FileItem;
import com.aldenia.app.model.User;
import com.aldenia.app.utils.FormatUtils;
import com.aldenia.app.utils.PrefUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the models and utilities hold, parsed from the server's JSON names. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Epoch seconds, taken once when the class loads. Offsets such as NOW + 3600 put an expiry one
     * hour ahead and NOW - 1 one second past.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private static User user(int level, long vipExpire, long speedExpire) {
        return new Gson().fromJson("{\"username\":\"amy\",\"vip_level\":" + level + ",\"vip_expire\":" + vipExpire
                + ",\"speed_expire\":" + speedExpire + "}", User.class);
    }

    private static boolean previewable(int folder, String mime, String ext) {
        // A null mime is concatenated as the bare JSON literal null rather than a quoted string,
        // so the model really receives null. folder is 0 or 1 as in the server's JSON.
        return new Gson().fromJson("{\"is_folder\":" + folder + ",\"mime_type\":" + (mime == null ? null : "\"" + mime + "\"")
                + ",\"ext\":\"" + ext + "\"}", FileItem.class).isPreviewable();
    }

    @Test
    public void fileSizesStepThroughTheUnits() {
        assertEquals("0 B", FormatUtils.formatFileSize(0));
        assertEquals("1023 B", FormatUtils.formatFileSize(1023));
        assertEquals("1.0 KB", FormatUtils.formatFileSize(1024));
        // 1536 / 1024 = 1.5, shown with one decimal.
        assertEquals("1.5 KB", FormatUtils.formatFileSize(1536));
        assertEquals("1.0 MB", FormatUtils.formatFileSize(1024L * 1024));
        assertEquals("1.0 GB", FormatUtils.formatFileSize(1024L * 1024 * 1024));
        // 10 * 1024³ = 10737418240 does not fit in an int, hence the long literals.
        assertEquals("10.0 GB", FormatUtils.formatFileSize(10L * 1024 * 1024 * 1024));
    }

    @Test
    public void timesAndDurations() {
        String time = FormatUtils.formatTime(NOW);
        // The time has the shape of a year-month-day date followed by hours and minutes. The date
        // alone is its first ten characters.
        assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertEquals(time.substring(0, 10), FormatUtils.formatDate(NOW));
        // A duration of 0 days means no end. 30 days reads as one month, 90 as three months and
        // 365 as one year.
        assertEquals("永久", FormatUtils.formatDuration(0));
        assertEquals("7天", FormatUtils.formatDuration(7));
        assertEquals("1个月", FormatUtils.formatDuration(30));
        assertEquals("3个月", FormatUtils.formatDuration(90));
        assertEquals("1年", FormatUtils.formatDuration(365));
    }

    @Test
    public void vipAndSpeedBoostStates() {
        assertFalse(user(0, 0, 0).isVipActive());
        assertTrue(user(1, NOW + 3600, 0).isVipActive());
        assertEquals("月度会员", user(1, NOW + 3600, 0).getVipLevelText());
        // An expiry one second past ends the membership even at level 3.
        assertFalse(user(3, NOW - 1, 0).isVipActive());
        // Level 4 with no expiry counts as active.
        assertTrue(user(4, 0, 0).isVipActive());
        assertEquals("永久会员", user(4, 0, 0).getVipLevelText());
        // The speed boost depends only on speed_expire, not on the member level.
        assertTrue(user(0, 0, NOW + 60).isSpeedBoostActive());
        assertFalse(user(0, 0, NOW - 60).isSpeedBoostActive());
    }

    @Test
    public void previewableKinds() {
        assertTrue(previewable(0, "image/png", "png"));
        assertTrue(previewable(0, "text/plain", "txt"));
        assertTrue(previewable(0, "video/mp4", "mp4"));
        assertTrue(previewable(0, "audio/mpeg", "mp3"));
        // A null mime still previews when the extension is an image one.
        assertTrue(previewable(0, null, "jpg"));
        assertFalse(previewable(0, "application/pdf", "pdf"));
        assertFalse(previewable(0, "application/octet-stream", "exe"));
        // A folder never previews.
        assertFalse(previewable(1, "", ""));
    }

    @Test
    public void preferencesKeepTheLoginUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // No user is saved before the first setUser.
        assertNull(PrefUtils.getUser(context));
        PrefUtils.setToken(context, "t1");
        PrefUtils.setUser(context, user(2, NOW + 60, 0));
        assertEquals("t1", PrefUtils.getToken(context));
        assertEquals("amy", PrefUtils.getUser(context).getUsername());
        // The saved user comes back with both its name and its level.
        assertEquals(2, PrefUtils.getUser(context).getVipLevel());
        PrefUtils.clear(context);
        assertNull(PrefUtils.getToken(context));
        assertNull(PrefUtils.getUser(context));
    }
}
