/*
 * Checks the hash of every range written by a multi-range download, for the parent task and then
 * each child in order. process chooses the in-memory check or the on-disk check from rammode. Both
 * checks rely on the ranges being stored back to back, parent first: the memory check walks
 * offsets in the shared array, and the disk check reads one merged file in sequence. The first
 * mismatch or failure returns HashError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.hash.HashBytesInterface;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

import java.io.FileInputStream;
import java.io.IOException;

import static com.dev.downloader.constant.ErrorState.HashError;
import static com.dev.downloader.constant.ErrorState.Success;

public class TieMergeFileIo extends AbstractDownFileIo {
    private static final String TAG = TieMergeFileIo.class.getSimpleName();
    /**
     * Made by the factory for downFile.chf and reset before each range, so one instance hashes the
     * parent and every child in turn.
     */
    private HashBytesInterface hashImpl;
    private final ItemTask ref;

    public TieMergeFileIo(ItemTask ref) {
        super(ref.downFile);
        this.ref = ref;
    }

    @Override
    public ErrorState process(Response response) {
        if (ref.downFile.base.rammode) {
            return processRam();
        } else {
            return processFile();
        }
    }

    public ErrorState processRam() {
        // Child tasks are checked during their parent's pass over the merged data, so they return
        // Success at once.
        if (MultiRangeState.Child == ref.multiRangeState) return Success;
        if (MultiRangeState.None == ref.multiRangeState) {
            LogUtil.e(TAG, "MultiRangeState.None must not happen here.");
            return Success;// 此处应该不会到达，存疑
        }

        boolean isEqual;

        // hash check whole range one
        int wholeLen = (int) ref.downFile.size();
        byte[] wholeByte = ref.bytes;
        // Because of the short-circuit, no hash is computed for a range when isHashEquals accepts
        // the literal "NotMD5".
        isEqual = downFile.isHashEquals("NotMD5") || downFile.isHashEquals(ramBytesHash(wholeByte, 0, wholeLen));

        if (isEqual)
            LogUtil.i(TAG, "hash check pass: " + ref);
        else return HashError;

        // hash check children
        int offset = 0;
        // Offsets follow the packed layout: with a parent of size 100 and children of 50 and 30,
        // the children are hashed at offsets 100 and 150.
        for (ItemTask mRef : ref.multiChildTasks) {
            offset += wholeLen;
            wholeLen = (int) mRef.downFile.size();
            isEqual = mRef.downFile.isHashEquals("NotMD5") || mRef.downFile.isHashEquals(ramBytesHash(wholeByte, offset, wholeLen));
            if (isEqual) LogUtil.i(TAG, "hash check pass: " + mRef);
            else return HashError;
        }
        return Success;
    }

    public ErrorState processFile() {
        if (MultiRangeState.Child == ref.multiRangeState) return Success;
        if (MultiRangeState.None == ref.multiRangeState) {
            LogUtil.e(TAG, "MultiRangeState.None must not happen here.");
            return Success;// 此处应该不会到达，存疑
        }

        boolean isEqual;

        FileInputStream fisShared = null;
        try {
            // hash check whole range one
            int wholeLen = (int) ref.downFile.size();
            byte[] tempHashBytes = new byte[8192];
            // One stream serves all ranges; each fileRangeHash call consumes exactly its range's
            // length, which leaves the position on the next range's first byte.
            fisShared = new FileInputStream(ref.downFile.tmpwholefilepath);
            hashImpl = HashBytesFactory.createImpl(downFile.chf);
            isEqual = downFile.isHashEquals("NotMD5") || downFile.isHashEquals(fileRangeHash(wholeLen, tempHashBytes, fisShared));

            if (isEqual)
                LogUtil.i(TAG, "hash check pass: " + ref);
            else return HashError;

            // hash check children
            for (ItemTask mRef : ref.multiChildTasks) {
                wholeLen = (int) mRef.downFile.size();
                isEqual = mRef.downFile.isHashEquals("NotMD5") || mRef.downFile.isHashEquals(fileRangeHash(wholeLen, tempHashBytes, fisShared));
                if (isEqual) LogUtil.i(TAG, "hash check pass: " + mRef);
                else return HashError;
            }
        } catch (Exception e) {
            // Any failure, such as a file shorter than the ranges, reports HashError; the finally
            // block still closes the stream.
            LogUtil.e(TAG, e + "");
            return HashError;
        } finally {
            if (null != fisShared) {
                try {
                    fisShared.close();
                } catch (IOException ignored) {
                }
            }
        }
        return Success;
    }

    private String fileRangeHash(int wholeLen, byte[] tempHashBytes, FileInputStream fisShared) throws IOException {
        hashImpl.reset();
        int step = tempHashBytes.length;
        // Reads at most 8192 bytes per step, so a 20000-byte range takes 8192, 8192, then 3616
        // unless a read returns fewer. A zero-length range skips the loop and hashes no input.
        for (int len = Math.min(step, wholeLen); wholeLen > 0; len = Math.min(step, wholeLen)) {
            int read = fisShared.read(tempHashBytes, 0, len);// 顺序读取，共享流的位置依次对应各个区段
            if (read > 0) {
                hashImpl.update(tempHashBytes, 0, read);
            } else throw new IOException("read EOF but hash check not finished");
            wholeLen -= read;
        }
        return hashImpl.getResult();
    }

    private String ramBytesHash(byte[] ramBytes, int offset, int wholeLen) {
        // Created on first use, because the memory path never passes through the factory call in
        // processFile.
        if (null == hashImpl) hashImpl = HashBytesFactory.createImpl(downFile.chf);
        else hashImpl.reset();
        return hashImpl.getResult(ramBytes, offset, wholeLen);
    }
}
