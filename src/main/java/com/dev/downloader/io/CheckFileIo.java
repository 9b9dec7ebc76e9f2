/*
 * Decides a read file's end state in order: size, then hash, then, on disk, the move from the .tmp
 * file to the final path. The first check that fails gives the state returned.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.task.DownFile;
import com.dev.downloader.task.ItemTask;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

/**
 * Checks the size and hash of one file (its temporary file, or its bytes in RAM mode), then moves
 * the temporary file to its place.
 */
class CheckFileIo extends AbstractDownFileIo {

    private final ItemTask ref;

    CheckFileIo(ItemTask ref) {
        super(ref.downFile);
        this.ref = ref;
    }

    @Override
    public ErrorState process(Response response) {
        boolean ram = downFile.base.rammode;
        // Missing RAM bytes count as length -1, so any declared size then fails with SizeError.
        long length = ram ? (null == ref.bytes ? -1 : ref.bytes.length) : new File(downFile.tmpfilepath).length();
        if (downFile.size() >= 0 && length != downFile.size()) {
            return ErrorState.SizeError;
        }
        // A file with no hash keeps the default NotMD5, so hashing is skipped.
        if (!downFile.isHashEquals("NotMD5")) {
            String hash;
            try {
                hash = ram ? HashBytesFactory.createImpl(downFile.chf).getResult(ref.bytes, 0, ref.bytes.length)
                        : fileHash(downFile.chf, downFile.tmpfilepath);
            } catch (IOException e) {
                return ErrorState.WriteFileError;
            }
            if (!downFile.isHashEquals(hash)) {
                return ErrorState.HashError;
            }
        }
        // RAM-mode bytes stay in memory, so only disk files are moved. rename deletes an existing
        // file at the target first.
        if (!ram && !DownFile.rename(downFile.tmpfilepath, downFile.filepath)) {
            return ErrorState.WriteFileError;
        }
        return ErrorState.Success;
    }
}
