package com.aldenia.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    /**
     * Bytes with one decimal from KB up, e.g. "512 B", "1.5 KB", "2.0 MB". Negative sizes give "0 B".
     */
    public static String formatFileSize(long size) {
        if (size < 0) return "0 B";
        if (size < 1024) return size + " B";
        if (size < 1024L * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Unix seconds as local "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * Unix seconds as local "yyyy-MM-dd".
     */
    public static String formatDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * Days as "永久" (0 or less), "N年", "N个月" or "N天".
     */
    public static String formatDuration(int days) {
        if (days <= 0) return "永久";
        if (days % 365 == 0) return days / 365 + "年";
        if (days % 30 == 0) return days / 30 + "个月";
        return days + "天";
    }
}
