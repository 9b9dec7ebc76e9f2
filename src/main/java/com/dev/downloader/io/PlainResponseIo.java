/*
 * Streams one response body into a temporary file on disk or into an in-memory okio Buffer. Each
 * read adds to the item's byte counts, which drive progress and throttling. When the body can't be
 * had in full, it returns false with finishState set. A ranged block reads exactly its size; a
 * whole file reads to end of stream.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.DownFile;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Reads one file, or one block, into its temporary file or, in RAM mode, into its bytes.
 */
class PlainResponseIo extends AbstractResponseIo {

    PlainResponseIo(ItemTask ref) {
        super(ref);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        DownFile file = ref.downFile;
        boolean ram = file.base.rammode;
        long length = response.body().contentLength();
        // Only a whole-file response compares Content-Length with the declared size. A length of
        // -1 means unknown, so the check is skipped.
        if (!file.ranged && length >= 0) {
            if (file.size() >= 0 && length != file.size()) {
                ref.finishState = ErrorState.SizeError;
                Untitles.closeResponse(response);
                return false;
            }
            ref.bytesTotal = length;
        }
        // Fails before any read when either the reported or the declared size is over ramlimit.
        // For example, with ramlimit 1000, a Content-Length of 1500 fails here.
        if (ram && Math.max(length, file.size()) > file.base.ramlimit) {
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            Untitles.closeResponse(response);
            return false;
        }
        BufferedSink sink;
        try {
            sink = ram ? new Buffer() : Okio.buffer(Okio.sink(new File(file.tmpfilepath)));
        } catch (IOException e) {
            ref.finishState = ErrorState.WriteFileError;
            Untitles.closeResponse(response);
            return false;
        }
        try {
            BufferedSource source = response.body().source();
            // A server that ignores the Range header sends the whole file: the block starts at its offset.
            if (file.ranged && HttpURLConnection.HTTP_PARTIAL != response.code()) {
                source.skip(file.first);
            }
            // Long.MAX_VALUE lets a whole-file read run until the source returns -1.
            long remaining = file.ranged ? file.size() : Long.MAX_VALUE;
            for (long n; remaining > 0 && (n = source.read(sink.getBuffer(), Math.min(8192, remaining))) != -1; ) {
                // Pushes full segments on to the file as they arrive; in RAM mode the Buffer
                // simply keeps them.
                sink.emitCompleteSegments();
                remaining -= n;
                ref.bytesRead += n;
                ref.bytesTransfer += n;
                // Also checked on each read, for bodies whose length was not known up front.
                if (ram && ref.bytesRead > file.base.ramlimit) {
                    ref.finishState = ErrorState.InternalMemoryNotEnough;
                    return false;
                }
                onProgress();
            }
            if (ram) {
                ref.bytes = sink.getBuffer().readByteArray();
            }
            return true;
        } catch (IOException e) {
            handleException(e, ref, response);
            return false;
        } finally {
            Untitles.closeSink(sink);
            Untitles.closeResponse(response);
        }
    }
}
