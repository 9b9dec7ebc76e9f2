/*
 * Tests two features of the downloader. The first is merge mode, where several blocks (offset and
 * size) of one URL are fetched as one range and can be written into one file or kept in memory.
 * The second is the append job, which downloadappendstart opens, downloadappend feeds with files,
 * downloadappendcancel cancels and downloadappendend ends. Results of appended files arrive on the
 * callback of the job that was started, not on the caller's. Commands given when there is no
 * append job, or when one is already running, are refused on the caller's callback with their own
 * error codes.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dev.downloader.constant.ErrorState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeAndAppendTest extends DownloaderTestBase {

    /**
     * A task that asks for size bytes of path, starting at offset.
     */
    private JSONObject block(String path, String filepath, int offset, int size) throws Exception {
        return file(url(path), filepath).put("offset", offset).put("size", size);
    }

    /** The first payload that is neither a start event nor a retry. */
    private static JSONObject result(Recorder recorder) throws Exception {
        while (true) {
            JSONObject payload = recorder.next();
            int code = payload.getInt("code");
            if (code != ErrorState.JobStart.code && code != ErrorState.LocalCheck.code && code != ErrorState.JobRequestStart.code) {
                return payload;
            }
        }
    }

    @Test
    public void mergedBlocksComeInOneRequestAndOneFile() throws Exception {
        // The blocks are listed out of order (offsets 200, 0, 100) and together cover the whole
        // 300-byte file.
        byte[] data = bytes(300, 7);
        files.put("/pack", data);
        Recorder recorder = new Recorder();
        DownloadManager.process(request("download", "merge", block("/pack", "m/b2.bin", 200, 100),
                block("/pack", "m/b0.bin", 0, 100), block("/pack", "m/b1.bin", 100, 100))
                .put("mergemode", true).put("mergefileblock", true).toString(), recorder);
        JSONObject merged = result(recorder);
        assertEquals(ErrorState.Success.code, merged.getInt("code"));
        assertEquals(300, merged.getInt("filesize"));
        JSONArray blocks = merged.getJSONArray("tasks");
        // The third returned task is the block at offset 200, though the request listed it first.
        // Its filename is the file of the block at offset 0, because with mergefileblock all three
        // blocks are written into m/b0.bin.
        assertEquals(200, blocks.getJSONObject(2).getInt("offset"));
        File whole = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "m/b0.bin");
        assertEquals(whole.getPath(), blocks.getJSONObject(2).getString("filename"));
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
        assertEquals(ErrorState.JobSucDone.code, recorder.job().getInt("code"));
        // One request covers all three blocks: from offset 0 to 200 + 100 - 1 = 299.
        assertEquals("bytes=0-299", server.takeRequest().getHeader("Range"));
        assertEquals(1, server.getRequestCount());

        // In RAM, the gap between two blocks is skipped.
        DownloadManager.process(request("download", "ram", block("/pack", "r0", 0, 50), block("/pack", "r1", 250, 50))
                .put("mergemode", true).put("mergefileblock", true).put("rammode", true).toString(), recorder);
        // The expected bytes are 0-49 followed directly by 250-299, 100 bytes in all, with nothing
        // from the 200 bytes between them.
        byte[] both = new Buffer().write(Arrays.copyOfRange(data, 0, 50)).write(Arrays.copyOfRange(data, 250, 300)).readByteArray();
        assertArrayEquals(both, (byte[]) result(recorder).get("filebytes"));
    }

    @Test
    public void aMergedResponseOfOtherBytesFails() throws Exception {
        // Whatever range is asked for, /bad answers with bytes 0-9, while the two blocks together
        // need 0-19.
        answers.put("/bad", new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9/300")
                .setBody(new Buffer().write(new byte[10])));
        Recorder recorder = new Recorder();
        DownloadManager.process(request("download", "bad", block("/bad", "x0", 0, 10), block("/bad", "x1", 10, 10))
                .put("mergemode", true).toString(), recorder);
        assertEquals(ErrorState.MultiRangeError.code, result(recorder).getInt("code"));
        // The first two results are the payloads for the two blocks, and the job then reports the
        // same code.
        assertEquals(ErrorState.MultiRangeError.code, result(recorder).getInt("code"));
        assertEquals(ErrorState.MultiRangeError.code, recorder.job().getInt("code"));

        // A body that ends inside its last range is asked for again instead of handing out zeros.
        answers.put("/short", new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-19/300")
                .setBody(new Buffer().write(new byte[15])));
        DownloadManager.process(request("download", "short", block("/short", "s0", 0, 10), block("/short", "s1", 10, 10))
                .put("mergemode", true).put("mergefileblock", true).put("rammode", true).toString(), recorder);
        assertEquals(ErrorState.DownloadRetry.code, result(recorder).getInt("code"));
    }

    @Test
    public void anAppendJobTakesFilesUntilItEnds() throws Exception {
        files.put("/a", bytes(20, 8));
        Recorder job = new Recorder();
        Recorder caller = new Recorder();
        // This recorder receives the start event and the result of every file appended later;
        // caller only receives refusals.
        DownloadManager.process(request("downloadappendstart", "append").toString(), job);
        // Appended files are sent with an empty downloadid; the slow path keeps this file running
        // until the cancel below.
        DownloadManager.process(request("downloadappend", "", file(slow("/slow"), "slow.bin")).toString(), caller);
        // Cancels the running file, not the job. The cancelled file's result arrives on job's
        // recorder, and the job still takes files afterwards.
        DownloadManager.process("{\"methodId\":\"downloadappendcancel\"}", caller);
        JSONObject cancelled = result(job);
        assertEquals("slow.bin", cancelled.getString("filepath"));
        assertEquals(ErrorState.Cancel.code, cancelled.getInt("code"));

        // Both files fetch /a, and each gives its own Success payload on job's recorder.
        DownloadManager.process(request("downloadappend", "", file(url("/a"), "a1.bin"), file(url("/a"), "a2.bin")).toString(), caller);
        assertEquals(ErrorState.Success.code, result(job).getInt("code"));
        assertEquals(ErrorState.Success.code, result(job).getInt("code"));
        // Ending the job is reported on job's recorder as a job payload with the Cancel code.
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", caller);
        assertEquals(ErrorState.Cancel.code, job.job().getInt("code"));

        // Once the job has ended, appending is refused on the caller's own callback.
        DownloadManager.process(request("downloadappend", "late", file(url("/a"), "a3.bin")).toString(), caller);
        assertEquals(ErrorState.Append_But_No_Appending.code, caller.next().getInt("code"));
    }

    @Test
    public void appendCommandsOutOfPlaceAreRefused() throws Exception {
        Recorder caller = new Recorder();
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", caller);
        assertEquals(ErrorState.Stop_But_No_Appending.code, caller.next().getInt("code"));
        DownloadManager.process("{\"methodId\":\"downloadappendcancel\"}", caller);
        assertEquals(ErrorState.Stop_But_No_Appending.code, caller.next().getInt("code"));

        // A plain download tagged with client "append" on the slow path is still running when the
        // append job is asked for.
        DownloadManager.process(request("download", "plain", file(slow("/slow"), "slow.bin")).put("client", "append").toString(), new Recorder());
        DownloadManager.process(request("downloadappendstart", "refused").toString(), caller);
        assertEquals(ErrorState.Append_But_Has_Downloading.code, caller.next().getInt("code"));

        // Once the plain download is cancelled, an append job can start, but only one at a time.
        DownloadManager.process(request("downloadcancel", "plain").put("client", "append").toString(), caller);
        Recorder job = new Recorder();
        DownloadManager.process(request("downloadappendstart", "first").toString(), job);
        assertEquals(ErrorState.JobStart.code, job.next().getInt("code"));
        DownloadManager.process(request("downloadappendstart", "second").toString(), caller);
        assertEquals(ErrorState.Append_But_Has_Appending.code, caller.next().getInt("code"));
    }
}
