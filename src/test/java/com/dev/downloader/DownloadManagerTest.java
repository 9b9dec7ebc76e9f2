/*
 * Exercises the control methods of DownloadManager.process: version, setting and reading options,
 * init from a config URL, cancelling queued or running jobs, clearing the queue, and refusing a
 * download id already in use. A job on the slow path keeps the downloader busy, so the jobs sent
 * after it stay queued and can be cancelled before they run. Each caller's answers are read from
 * its own Recorder; calls whose answer isn't checked pass null.
 */
package com.dev.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.downloader.constant.ErrorState;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends DownloaderTestBase {

    @Test
    public void versionReportsTheLibraryVersion() throws Exception {
        Recorder recorder = new Recorder();
        // The key is written methodid here and methodId in the other tests; the test expects this
        // spelling to be accepted too.
        DownloadManager.process("{\"methodid\":\"downloadversion\"}", recorder);
        JSONObject answer = recorder.next();
        assertEquals("3.8.3", answer.getString("version"));
        assertEquals("global", answer.getString("type"));
    }

    @Test
    public void optionsSetAreTheOptionsGot() throws Exception {
        // setoptions is sent with a null callback, so its effect is read back through getoptions.
        // 1048576 is 1 MiB, above the 512 KiB floor, so it is kept, while the appended 100 is not.
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"netlimit\":1048576,\"mode\":\"HIGH\"},"
                + "\"appendoptions\":{\"netlimit\":100}}", null);
        Recorder recorder = new Recorder();
        DownloadManager.process("{\"methodId\":\"downloadgetoptions\"}", recorder);
        JSONObject answer = recorder.next();
        assertEquals(1048576, answer.getJSONObject("options").getInt("netlimit"));
        // "HIGH" is expected back lowercased.
        assertEquals("high", answer.getJSONObject("options").getString("mode"));
        // Below 512 KiB a limit means no limit.
        assertEquals(0, answer.getJSONObject("appendoptions").getInt("netlimit"));
    }

    @Test
    public void initFetchesItsConfigOrKeepsTheDefaults() throws Exception {
        // The config body holds only options.netlimit, set to 2 MiB.
        answers.put("/cfg", new MockResponse().setBody("{\"options\":{\"netlimit\":2097152}}"));
        Recorder recorder = new Recorder();
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("url", url("/cfg")).toString(), recorder);
        // Success reports nothing: ask until the fetched options are in force.
        int netlimit = 0;
        // Asks every 100 ms, at most 50 times, about five seconds, until the fetched limit shows;
        // a stale answer keeps the loop going.
        for (int i = 0; i < 50 && 2097152 != netlimit; i++) {
            Thread.sleep(100);
            DownloadManager.process("{\"methodId\":\"downloadgetoptions\"}", recorder);
            netlimit = recorder.next().getJSONObject("options").getInt("netlimit");
        }
        assertEquals(2097152, netlimit);

        // Nothing is put for /none, so the fetch fails and the failure is reported as
        // CfgFileDownloadFailed.
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("url", url("/none")).toString(), recorder);
        assertEquals(ErrorState.CfgFileDownloadFailed.code, recorder.next().getInt("code"));
    }

    @Test
    public void queuedJobsAreCancelledByIdOrAllAtOnce() throws Exception {
        Recorder running = new Recorder();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder caller = new Recorder();
        // The slow job keeps the downloader busy, so first and second stay queued behind it.
        DownloadManager.process(request("download", "run", file(slow("/slow"), "run.bin")).toString(), running);
        DownloadManager.process(request("download", "first", file(url("/a"), "a.bin")).toString(), first);
        DownloadManager.process(request("download", "second", file(url("/b"), "b.bin")).toString(), second);

        // Cancelling a queued job answers on that job's own recorder; an unknown id instead
        // answers the caller with Cancel_But_No_Downloading.
        DownloadManager.process(request("downloadcancel", "first").toString(), caller);
        assertEquals(ErrorState.Cancel.code, first.next().getInt("code"));
        DownloadManager.process(request("downloadcancel", "nosuchjob").toString(), caller);
        assertEquals(ErrorState.Cancel_But_No_Downloading.code, caller.next().getInt("code"));

        // Clearing the queue cancels second on its recorder and answers the caller JobQueueClear;
        // a second clear, with nothing left, gives Cancel_But_No_Waiting.
        DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", caller);
        assertEquals(ErrorState.Cancel.code, second.next().getInt("code"));
        assertEquals(ErrorState.JobQueueClear.code, caller.next().getInt("code"));
        DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", caller);
        assertEquals(ErrorState.Cancel_But_No_Waiting.code, caller.next().getInt("code"));

        // cancelall stops the running job. With the queue already empty, the caller gets
        // Cancel_But_No_Waiting, and caller.finishes stays empty.
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", caller);
        assertEquals(ErrorState.Cancel.code, running.job().getInt("code"));
        assertEquals(ErrorState.Cancel_But_No_Waiting.code, caller.next().getInt("code"));
        assertTrue(caller.finishes.isEmpty());
    }

    @Test
    public void aRunningJobIsCancelledAndTheNextStarts() throws Exception {
        Recorder running = new Recorder();
        Recorder next = new Recorder();
        files.put("/next", bytes(10, 1));
        // The running job is slow, so next waits in the queue until the cancel below.
        DownloadManager.process(request("download", "run", file(slow("/slow"), "run.bin")).toString(), running);
        DownloadManager.process(request("download", "next", file(url("/next"), "next.bin")).toString(), next);
        // A cancel without an id stops the running job, after which the queued one runs through to
        // JobSucDone.
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", null);
        assertEquals(ErrorState.Cancel.code, running.job().getInt("code"));
        assertEquals(ErrorState.JobSucDone.code, next.job().getInt("code"));

        Recorder caller = new Recorder();
        // With nothing running, a cancel without an id answers Cancel_But_No_Downloading.
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", caller);
        assertEquals(ErrorState.Cancel_But_No_Downloading.code, caller.next().getInt("code"));
    }

    @Test
    public void anIdenticalDownloadIdIsRefused() throws Exception {
        Recorder running = new Recorder();
        Recorder again = new Recorder();
        DownloadManager.process(request("download", "same", file(slow("/slow"), "run.bin")).toString(), running);
        // A second download with the running job's id is refused on its own recorder with the id
        // named, though its file and URL differ.
        DownloadManager.process(request("download", "same", file(url("/other"), "other.bin")).toString(), again);
        JSONObject refusal = again.next();
        assertEquals(ErrorState.IdenticalDownloadId.code, refusal.getInt("code"));
        assertEquals("same", refusal.getString("downloadid"));
    }
}
