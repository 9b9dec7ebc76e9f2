/*
 * Base for the step that runs after a file's body is read. create picks merge-file handling when
 * the job merges blocks and the item belongs to a merged range request. Otherwise it picks the
 * plain size and hash check. fileHash streams a file on disk through the named hash.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.hash.HashBytesInterface;
import com.dev.downloader.task.DownFile;
import com.dev.downloader.task.ItemTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Checks a file that was read in full and makes it the finished file.
 */
public abstract class AbstractDownFileIo {

    protected final DownFile downFile;

    protected AbstractDownFileIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public abstract ErrorState process(Response response);

    public static AbstractDownFileIo create(ItemTask item) {
        if (item.downFile.base.mergefileblock && MultiRangeState.None != item.multiRangeState) {
            return new TieMergeFileIo(item);
        }
        return new CheckFileIo(item);
    }

    public static String fileHash(String chf, String path) throws IOException {
        HashBytesInterface hash = HashBytesFactory.createImpl(chf);
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(path)) {
            // Reads 8 KB at a time until read returns no bytes, so the whole file is hashed
            // without holding it in memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                hash.update(buffer, 0, n);
            }
        }
        return hash.getResult();
    }
}
