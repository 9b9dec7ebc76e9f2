package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * One file of a job: where it comes from ("url", a block of it with "offset" and "size"), where it
 * goes ("filepath", relative to the app's external files folder unless absolute) and its hash
 * ("md5" with "chf", the hash's name; "NotMD5" or none means no check).
 */
public class DownFile {

    public final JobBase base;
    public final String url;
    public final String filepathOrigin;
    public final String filepath;
    public final String tmpfilepath;
    /**
     * The file that a merged block request writes all its blocks into: its first block's file.
     */
    public String wholefilepath;
    public String tmpwholefilepath;
    public final boolean ranged;
    public final long first;
    public final String chf;
    private final String hash;
    private final long size;

    public DownFile(JobBase base, JSONObject item) {
        this.base = base;
        url = item.optString("url");
        filepathOrigin = item.optString("filepath");
        // An empty filepath stays empty; check() rejects it unless in RAM mode.
        if (TextUtils.isEmpty(filepathOrigin) || new File(filepathOrigin).isAbsolute()) {
            filepath = filepathOrigin;
        } else {
            filepath = new File(ContextRef.getInstance(null).get().getExternalFilesDir(null), filepathOrigin).getPath();
        }
        // The download is written to filepath + ".tmp" and renamed into place only after it is
        // checked.
        tmpfilepath = filepath + ".tmp";
        // A file outside a merged request writes to its own path; parse() points children at their
        // parent's.
        wholefilepath = filepath;
        tmpwholefilepath = tmpfilepath;
        // Any item with "offset" is a block, even offset 0; check() rejects a block without a
        // positive "size".
        ranged = item.has("offset");
        first = item.optLong("offset", 0);
        // -1 when not given, which skips size checks.
        size = item.optLong("size", -1);
        chf = item.optString("chf", "MD5");
        // The hash is always read from "md5", whatever chf names.
        hash = item.optString("md5", "NotMD5");
    }

    /**
     * The declared size, -1 when unknown.
     */
    public long size() {
        return size;
    }

    /**
     * The length of the finished file, -1 when there is none.
     */
    public long fmFileLength() {
        File file = new File(filepath);
        // RAM mode never has a finished file.
        return !base.rammode && file.isFile() ? file.length() : -1;
    }

    public boolean isHashEquals(String value) {
        // Case is ignored, so uppercase hex matches the lowercase results.
        return Untitles.equalsIgnoreCase(hash, value);
    }

    /**
     * Makes the folder for the file and drops what an earlier try left.
     */
    public void onDlStart() {
        if (!base.rammode) {
            File tmp = new File(tmpfilepath);
            // The temporary file is deleted, so every try starts from zero rather than appending.
            tmp.getParentFile().mkdirs();
            tmp.delete();
        }
    }

    public boolean createSingleMergeFile() {
        File file = new File(tmpwholefilepath);
        file.getParentFile().mkdirs();
        try {
            // Starts an empty merge file, deleting an old one first; false when either step fails.
            return (!file.exists() || file.delete()) && file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean rename(String from, String to) {
        File target = new File(to);
        // The target is deleted first, as File.renameTo cannot be relied on to replace an existing
        // file.
        return (!target.exists() || target.delete()) && new File(from).renameTo(target);
    }
}
