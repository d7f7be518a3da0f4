/*
 * Gson model of a file-list entry. The server's int flags are turned into booleans by the getters,
 * and previewKind maps a mime type or extension to one of four viewers. isPreviewable applies
 * previewKind to this item, and PreviewActivity calls the same static method with values passed in
 * its intent.
 */
package com.aldenia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One file or folder from file/list. Times are Unix seconds.
 */
public class FileItem {

    @SerializedName("id")
    private int id;
    @SerializedName("parent_id")
    private int parentId;
    @SerializedName("name")
    private String name;
    /**
     * The server sends this as an int; isFolder() treats only exactly 1 as a folder.
     */
    @SerializedName("is_folder")
    private int isFolder;
    @SerializedName("size")
    private long size;
    @SerializedName("size_text")
    private String sizeText;
    @SerializedName("icon")
    private String icon;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("ext")
    private String ext;
    @SerializedName("favorite")
    private int favorite;
    @SerializedName("create_time")
    private long createTime;

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean isFolder() { return isFolder == 1; }
    public long getSize() { return size; }
    public String getSizeText() { return sizeText; }
    public String getIcon() { return icon; }
    public String getMimeType() { return mimeType; }
    public String getExt() { return ext; }
    public int getFavorite() { return favorite; }
    public long getCreateTime() { return createTime; }

    public boolean isPreviewable() {
        // A folder is never previewable, even if its mime type would match.
        return !isFolder() && previewKind(mimeType, ext) != null;
    }

    /**
     * "image", "text", "video" or "audio" by the mime type first, then by the extension;
     * null when neither is known.
     */
    public static String previewKind(String mimeType, String ext) {
        // A null mime type becomes empty, so none of the prefixes match and the extension decides.
        // Lowercasing with Locale.ROOT lets "IMAGE/PNG" match on any device locale.
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("text/")) return "text";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        // The mime type wins over the extension: "text/plain" with ext "png" gives "text", while
        // "application/octet-stream" with ext "MP4" falls through to here and gives "video".
        // Extensions are compared without a dot.
        switch (ext == null ? "" : ext.toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "image";
            case "txt": case "log": case "md": case "json": case "xml": case "csv":
                return "text";
            case "mp4": case "3gp": case "webm": case "mkv":
                return "video";
            case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac":
                return "audio";
            default:
                return null;
        }
    }
}
