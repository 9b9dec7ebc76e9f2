/*
 * Drives DownloadManager.process with JSON download requests against the test base's mock server.
 * It checks what a Recorder receives (file and job payloads, progress), the notifications posted
 * and the files written on disk. untilJobEnd drains the recorder and keys task payloads by file
 * path until the job's end payload arrives, so each test using it waits for the whole job. The
 * tests cover multi-file jobs, RAM mode, MD5 checks and reuse of local files, server, size and
 * network errors, foreground and connectivity events, and batched finish reports.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dev.downloader.constant.ErrorState;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest extends DownloaderTestBase {

    /**
     * Lowercase hex of the MD5 digest, two digits per byte through %02x, so the 16-byte digest
     * gives 32 characters.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The file payloads of a job up to its end, by file name, and the job's end payload last. */
    private static Map<String, JSONObject> untilJobEnd(Recorder recorder) throws Exception {
        Map<String, JSONObject> payloads = new HashMap<>();
        while (true) {
            JSONObject payload = recorder.next();
            // Payloads of type "task" are keyed by their filepath; if a path reports twice, the
            // later payload replaces the earlier.
            if ("task".equals(payload.getString("type"))) {
                payloads.put(payload.getString("filepath"), payload);
            } else if (payload.getString("filename").equals(ErrorState.JobSucDone.fn)) {
                payloads.put("job", payload);
                return payloads;
            }
        }
    }

    @Test
    public void aJobDownloadsItsFilesWithProgress() throws Exception {
        // 40000 bytes throttled at 8000 bytes per 200 ms take about five steps, one second, which
        // gives the job time to report progress.
        byte[] big = bytes(40000, 1);
        byte[] small = bytes(300, 2);
        answers.put("/big", new MockResponse().setBody(new Buffer().write(big)).throttleBody(8000, 200, TimeUnit.MILLISECONDS));
        files.put("/small", small);
        Recorder recorder = new Recorder();
        // Only the big file declares its size; the small one is fetched without one.
        DownloadManager.process(request("download", "job", file(url("/big"), "dl/big.bin").put("size", big.length),
                file(url("/small"), "dl/small.bin")).toString(), recorder);

        Map<String, JSONObject> payloads = untilJobEnd(recorder);
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertArrayEquals(big, Files.readAllBytes(new File(folder, "dl/big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(folder, "dl/small.bin").toPath()));
        assertTrue(payloads.get("dl/big.bin").getBoolean("finished"));
        assertEquals(big.length, payloads.get("dl/big.bin").getLong("filesize"));
        JSONObject job = payloads.get("job");
        assertEquals(ErrorState.JobSucDone.code, job.getInt("code"));
        // count 2 and bytes 40300 (40000 + 300) cover both files.
        assertEquals(2, job.getInt("count"));
        assertEquals(big.length + small.length, job.getLong("bytes"));
        // poll doesn't wait, so a progress must already be queued by the time the job has ended.
        JSONObject progress = recorder.progresses.poll();
        assertNotNull(progress);
        assertEquals("job", progress.getString("downloadid"));
        assertTrue(progress.getDouble("progress") > 0);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is expected to be the completion notice.
        Notification done = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Download complete", Shadows.shadowOf(done).getContentText());
    }

    @Test
    public void ramModeHandsTheBytesBack() throws Exception {
        byte[] data = bytes(1000, 3);
        files.put("/ram", data);
        Recorder recorder = new Recorder();
        // An empty save path with rammode true: the payload keyed by "" carries the downloaded
        // bytes in filebytes.
        DownloadManager.process(request("download", "ram", file(url("/ram"), "")).put("rammode", true).toString(), recorder);
        JSONObject payload = untilJobEnd(recorder).get("");
        assertArrayEquals(data, (byte[]) payload.get("filebytes"));
        assertEquals(data.length, payload.getLong("filesize"));
        // RAM mode is expected to leave no .tmp entry under the app's external files folder.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".tmp").exists());
    }

    @Test
    public void hashesAreChecked() throws Exception {
        byte[] data = bytes(500, 4);
        files.put("/h", data);
        Recorder recorder = new Recorder();
        // Three files from one URL: the right hash in uppercase, a string that isn't an MD5 and so
        // is not checked, and the hash of one zero byte, which can't match the 500 bytes.
        DownloadManager.process(request("download", "hash",
                file(url("/h"), "right.bin").put("md5", md5(data).toUpperCase()),
                file(url("/h"), "unchecked.bin").put("md5", "NotMD5"),
                file(url("/h"), "wrong.bin").put("md5", md5(new byte[1]))).toString(), recorder);
        Map<String, JSONObject> payloads = untilJobEnd(recorder);
        assertEquals(ErrorState.Success.code, payloads.get("right.bin").getInt("code"));
        assertEquals(ErrorState.Success.code, payloads.get("unchecked.bin").getInt("code"));
        // One wrong hash gives the whole job HashError and failed 1, though the other two files
        // succeed.
        assertEquals(ErrorState.HashError.code, payloads.get("wrong.bin").getInt("code"));
        assertEquals(ErrorState.HashError.code, payloads.get("job").getInt("code"));
        assertEquals(1, payloads.get("job").getInt("failed"));

        // A file already in place with its hash is not fetched again.
        int requests = server.getRequestCount();
        // The hash is lowercase here, while the first job sent it uppercase. The payload's via and
        // the unchanged request count show the file on disk passed the check.
        DownloadManager.process(request("download", "again", file(url("/h"), "right.bin").put("md5", md5(data))).toString(), recorder);
        assertEquals("local", untilJobEnd(recorder).get("right.bin").getString("via"));
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void serverAndSizeAndNetworkErrorsEndInTheirStates() throws Exception {
        answers.put("/500", new MockResponse().setResponseCode(500));
        // DISCONNECT_AFTER_REQUEST drops the connection with no answer, reported as NetworkError,
        // unlike the 500 answer's HttpError.
        answers.put("/cut", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        files.put("/f", bytes(100, 5));
        Recorder recorder = new Recorder();
        // size 99 against a 100-byte body gives SizeError.
        DownloadManager.process(request("download", "errors", file(url("/500"), "500.bin"),
                file(url("/f"), "size.bin").put("size", 99), file(url("/cut"), "cut.bin")).toString(), recorder);
        Map<String, JSONObject> payloads = untilJobEnd(recorder);
        assertEquals(ErrorState.HttpError.code, payloads.get("500.bin").getInt("code"));
        assertEquals(ErrorState.SizeError.code, payloads.get("size.bin").getInt("code"));
        assertEquals(ErrorState.NetworkError.code, payloads.get("cut.bin").getInt("code"));
        // All three files fail, so failed is 3, and the job is not finished.
        assertEquals(3, payloads.get("job").getInt("failed"));
        assertFalse(payloads.get("job").getBoolean("finished"));
        // The cut file is tried once and again three times.
        assertTrue(server.getRequestCount() >= 6);
    }

    @Test
    public void switchesDuringAJobAreReported() throws Exception {
        Recorder recorder = new Recorder();
        // callbackinterval -1 is the setting under which the later progress must come from the
        // foreground switch alone.
        DownloadManager.process(request("download", "switch", file(slow("/slow"), "slow.bin"))
                .put("callbackinterval", -1).toString(), recorder);
        // The first two payloads are skipped unchecked; the third must be the job start.
        recorder.next();
        recorder.next();
        assertEquals(ErrorState.JobRequestStart.code, recorder.next().getInt("code"));

        // Coming to the foreground gives the progress at once, though timed progress is off.
        Robolectric.buildActivity(Activity.class).setup();
        JSONObject progress = recorder.progresses.poll(10, TimeUnit.SECONDS);
        assertNotNull(progress);
        assertEquals("switch", progress.getString("downloadid"));

        // The network going away is a job event.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast simulates going offline. Idling
        // the main looper delivers the broadcast before the next payload is read.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ErrorState.NetworkLost.code, recorder.next().getInt("code"));
    }

    @Test
    public void finishedFilesAreReportedInBatches() throws Exception {
        files.put("/1", bytes(10, 6));
        Recorder recorder = new Recorder();
        // callbackfinishcount 2 with three 10-byte files: finished files are reported two in one
        // payload, then the remaining one.
        DownloadManager.process(request("download", "batch", file(url("/1"), "b1.bin"), file(url("/1"), "b2.bin"),
                file(url("/1"), "b3.bin")).put("callbackfinishcount", 2).toString(), recorder);
        // The three payloads before the first batch are read but not checked.
        recorder.next();
        recorder.next();
        recorder.next();
        JSONObject batch = recorder.next();
        assertEquals(2, batch.getJSONArray("tasks").length());
        JSONObject rest = recorder.next();
        assertEquals(1, rest.getJSONArray("tasks").length());
        // job() is read after both batches, and the job still ends as JobSucDone.
        JSONObject job = recorder.job();
        assertEquals(ErrorState.JobSucDone.code, job.getInt("code"));
    }
}
