/*
 * Names known document and package extensions and pulls the lowercased extension from a path; null
 * or dotless paths give an empty string.
 */
package com.cn.teltario.vibe.util;

public class FileType {
    public static final String FILE_TYPE_EPUB = "epub";
    public static final String FILE_TYPE_CEPUB = "cepub";
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_APK = "apk";
    public static final String FILE_TYPE_TXT = "txt";
    public static final String FILE_TYPE_ACSM = "acsm";

    public static final String FILE_PATH = "file://";

    public static final String getFileType(String path) {
        if (path == null) {
            return "";
        }
        // Only the last dot counts, so "book.tar.epub" gives "epub", while "dir.v1/file" gives
        // "v1/file".
        int separatorIndex = path.lastIndexOf(".");
        if (separatorIndex < 0) {
            return "";
        }
        // A path ending in a dot yields an empty string.
        String ext = path.substring(separatorIndex + 1, path.length()).toLowerCase();
        return ext;

    }
}
