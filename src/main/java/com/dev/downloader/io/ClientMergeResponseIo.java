/*
 * Reads one multi-range HTTP response that carries a parent task's byte range followed by its
 * child tasks' ranges, and stores each range in memory or on disk. onResponse first checks for a
 * 206 status and a Content-Range that matches the requested ranges. It then calls toEach for the
 * parent and for each child in order, skipping any stream bytes that lie between two ranges.
 * toEach picks one of four writers from rammode and mergefileblock: one array shared by all
 * ranges, one array per task, one merged file, or one file per task.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

public class ClientMergeResponseIo extends AbstractResponseIo {
    private static final String TAG = ClientMergeResponseIo.class.getSimpleName();
    /**
     * Read from the task's ramlimit; the RAM writers throw IOException for any range longer than
     * this, and onResponse turns that into WriteFileError.
     */
    private final long MAX_SIZE;//最大字节限制，防止OOM。均为按照任务的最大值来设置。

    /**
     * Write offset into the shared whole array, carried across toWholeRam calls so the parent
     * range and each child range land back to back; bytes skipped between ranges never advance it.
     */
    private int wholeWritten = 0;
    /**
     * Sink used by the file writers: toWholeFile opens it once and keeps it for every range,
     * toEachFile replaces it for each range, and onResponse closes whatever is left in its finally
     * block.
     */
    private BufferedSink bufferedSink = null;

    ClientMergeResponseIo(ItemTask ref) {
        super(ref);
        MAX_SIZE = ref.downFile.base.ramlimit;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        BufferedSource source = response.body().source();

        // Multi-range data must come as 206 Partial Content; any other status sets MultiRangeError
        // and stops before any body is read.
        if (HttpURLConnection.HTTP_PARTIAL != response.code()) {
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }

        String header = response.header("content-range");
        if (TextUtils.isEmpty(header)) {
            LogUtil.e(TAG, "content range error - 1");
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        // Keeps the text before "/", drops "bytes" and trims, so "bytes 0-99/1000" becomes "0-99",
        // which must match ref.multiRange ignoring case.
        int end = header.indexOf("/");
        if (end < 0) end = header.length();
        String str = header.substring(0, end);
        str = str.replace("bytes", "").trim();
        if (!str.equalsIgnoreCase(ref.multiRange)) {
            LogUtil.e(TAG, "content range error - 2: " + str + " vs " + ref.multiRange);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }

        boolean isOk = false;
        try {
            // bytes is the parent's start offset and bytesss is how far past it the stream has
            // been consumed, so bytes + bytesss is the absolute offset of the next unread byte.
            long bytes = ref.downFile.first;
            long bytesss = ref.downFile.size();
            boolean eachOk = toEach(response, source, bytesss, ref);
            onProgress();
            if (eachOk) {
                for (ItemTask mRef : ref.multiChildTasks) {
                    // 跳过两个区段之间不需要的数据
                    if (mRef.downFile.first > bytes + bytesss) {
                        // Example: parent first 0 and size 100, child first 150: skip 50 and
                        // bytesss becomes 150, then 200 after a child of size 50.
                        long skip = mRef.downFile.first - bytes - bytesss;
                        source.skip(skip);
                        // Skipped bytes count as transferred but not as read, and they are not
                        // stored anywhere.
                        ref.bytesTransfer += skip;
                        bytesss = mRef.downFile.first - bytes;
                    }
                    long tt = mRef.downFile.size();
                    mRef.downFile.onDlStart();
                    eachOk = toEach(response, source, tt, mRef);
                    if (eachOk) {
                        bytesss += tt;
                        onProgress();
                    } else {
                        // The failing child's state is copied to the parent so the caller sees it,
                        // and the children after it are not read.
                        ref.finishState = mRef.finishState;
                        break;
                    }
                }
            }
            isOk = eachOk;
            onProgress(true);
            source.close();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage() + "");
            ref.finishState = ErrorState.WriteFileError;
        } finally {
            Untitles.closeResponse(response);
            if (null != bufferedSink) Untitles.closeSink(bufferedSink);
        }
        return isOk;
    }

    private boolean toEach(Response response, BufferedSource source, final long bytes, ItemTask ref) throws IOException {
        // A bytesTotal of zero or less skips this check: bytesTotal 0 accepts any length, while
        // bytesTotal 100 rejects a 99-byte range.
        if (bytes != ref.bytesTotal && ref.bytesTotal > 0) {// 完整数据量校验。如果已知文件大小就用文件大小校验缓存，如果未知文件大小就根据下载完整性进行校验缓存
            ref.finishState = ErrorState.MultiRangeError;
            return false;
        }
        if (ref.downFile.base.rammode) {//内存模式
            return ref.downFile.base.mergefileblock ? toWholeRam(response, source, bytes, ref) : toEachRam(response, source, bytes, ref);
        } else {
            return ref.downFile.base.mergefileblock ? toWholeFile(response, source, bytes, ref) : toEachFile(response, source, bytes, ref);
        }
    }

    private boolean toWholeRam(Response response, BufferedSource source, final long bytes, ItemTask ref) throws IOException {
        if (bytes > MAX_SIZE) {
            throw new IOException("max length reached");
        }
        // 初始化-如果之前没有创建过字节数组
        if (null == this.ref.bytes) {
            // The shared array is kept on the parent task (this.ref, not the parameter) and sized
            // to the sum of all range sizes, so skipped gaps take no space. An allocation Error
            // becomes InternalMemoryNotEnough.
            try {
                long all = this.ref.downFile.size();
                for (ItemTask mRef : this.ref.multiChildTasks) {
                    all += mRef.downFile.size();
                }
                this.ref.bytes = new byte[(int) all];
            } catch (Error e) {
                LogUtil.e(TAG, e + "");
                this.ref.finishState = ErrorState.InternalMemoryNotEnough;// 定义错误状态，供外部最终的结果取用来判断
                return false;
            }
        }
        byte[] wholeByte = this.ref.bytes;

        int read = 0, count = -1;
        ref.bytesRead = 0;
        try {
            ref.retry.reset();
            while (true) {
                // Each read is capped at the bytes this range still needs, so it never pulls in
                // data belonging to the next range.
                count = source.read(wholeByte, wholeWritten, (int) (bytes - read)); // 阻止读过多并转为int类型
                if (count <= 0) { // 读完EOF时候为-1
                    break;
                }
                read += count;
                wholeWritten += count;
                ref.bytesRead += count;
                ref.bytesTransfer += count;
                if (wholeByte.length < read) {
                    throw new IllegalStateException("read more than length");
                }
                onProgress();
                if (read >= bytes) { // 阻止读过多
                    return true;
                }
            }
            // The stream ended before the range was full; this goes to handleException below like
            // any other read failure.
            if (read < bytes) throw new IOException("unexpected end of stream");
            return true;
        } catch (IOException e) { // 读取中异常
            handleException(e, ref, response);
        } catch (IllegalStateException e) { // 读取数据量过多
            this.ref.finishState = ErrorState.SizeError;// 尽快结束
        }
        return false;
    }

    private boolean toEachRam(Response response, BufferedSource source, final long bytes, ItemTask ref) throws IOException {
        if (bytes > MAX_SIZE) {
            throw new IOException("max length reached");
        }
        int read = 0, count = -1;
        try {
            // A fresh array of exactly this range's size replaces whatever ref.bytes held before.
            ref.bytes = new byte[(int) bytes];
        } catch (Error e) {
            LogUtil.e(TAG, e + "");
            ref.finishState = ErrorState.InternalMemoryNotEnough;// 定义错误状态，供外部最终的结果取用来判断
            return false;
        }
        byte[] bytes0 = ref.bytes;
        ref.bytesRead = 0;
        try {
            ref.retry.reset();
            while (true) {
                // The read is capped at the space left in the array, so one call never consumes
                // bytes of the following range.
                count = source.read(bytes0, read, bytes0.length - read); // 阻止读过多
                if (count <= 0) { // 读完EOF时候为-1
                    break;
                }
                read += count;
                ref.bytesRead += count;
                ref.bytesTransfer += count;
                if (bytes0.length < read) {
                    throw new IllegalStateException("read more than length");
                }
                onProgress();
                if (read >= bytes0.length) {
                    return true;
                }
            }
            if (read < bytes0.length) throw new IOException("unexpected end of stream");
            return true;
        } catch (IOException e) { // 读取中异常
            handleException(e, ref, response);
        } catch (IllegalStateException e) { // 读取数据量过多
            ref.finishState = ErrorState.SizeError;// 尽快结束
        }
        return false;
    }

    private boolean toWholeFile(Response response, BufferedSource source, final long bytes, ItemTask ref) throws IOException {
        // 初始化-如果之前没有创建过文件流
        if (null == bufferedSink) {
            // Runs only for the first range; later ranges append to the same sink, so the merge
            // file holds the ranges back to back in stream order.
            if (!this.ref.downFile.createSingleMergeFile()) {
                throw new IOException("merge file create fail.");
            }
            // 追加整合数据全部进去
            bufferedSink = Okio.buffer(Okio.sink(new File(this.ref.downFile.tmpwholefilepath)));
        }
        ref.retry.reset();
        try {
            // Okio's write(Source, long) consumes exactly bytes from the source or throws
            // EOFException, so a short stream goes to handleException.
            bufferedSink.write(source, bytes);
            ref.bytesRead += bytes;
            ref.bytesTransfer += bytes;
            onProgress();
            return true;
        } catch (FileNotFoundException e) { // 文件写入异常IO
            ref.finishState = ErrorState.WriteFileError;
        } catch (Exception e) { // 写文件中异常
            handleException(e, ref, response);
        }
        return false;
    }

    private boolean toEachFile(Response response, BufferedSource source, final long bytes, ItemTask ref) throws IOException {
        ref.bytesRead = 0;
        // Each range gets its own sink on its own tmpfilepath, and the finally below closes it
        // whether or not the write succeeds.
        bufferedSink = Okio.buffer(Okio.sink(new File(ref.downFile.tmpfilepath)));
        ref.retry.reset();
        try {
            bufferedSink.write(source, bytes);
            ref.bytesRead += bytes;
            ref.bytesTransfer += bytes;
            onProgress();
            return true;
        } catch (FileNotFoundException e) { // 文件写入异常IO
            ref.finishState = ErrorState.WriteFileError;
        } catch (Exception e) { // 写文件中异常
            handleException(e, ref, response);
        } finally {// 关闭文件流
            try {
                bufferedSink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
