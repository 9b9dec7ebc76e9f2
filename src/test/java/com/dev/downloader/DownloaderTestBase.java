/*
 * Runs the download library against a local HTTP server for tests that extend this class. Before
 * each test, DownloadManager is initialised again and a MockWebServer is started on 127.0.0.1. Its
 * dispatcher looks up the request path first in answers, which hold fixed responses, and then in
 * files, which are served whole or as a 206 slice for a Range header. Tests fill both maps, build
 * requests with request and file, pass a Recorder as the callback, and read back what the job
 * reported. After each test every download is cancelled and the server is shut down.
 */
package com.dev.downloader;

import static org.junit.Assert.assertNotNull;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does, with a loopback server that serves fixed answers and files
 * (with byte ranges).
 */
public abstract class DownloaderTestBase {

    /**
     * Created anew in each test's setup; url() and slow() only work once it has been started
     * there.
     */
    protected MockWebServer server;
    /**
     * Keyed by the path exactly as RecordedRequest.getPath returns it, including any query;
     * checked before files, so a fixed answer wins over a file on the same path. The map is
     * concurrent because the server's threads read it while the test writes it.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Raw contents by path. The Range handling below slices them, so the contents must cover every
     * range that a test asks for.
     */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Records what a job reports. */
    protected static class Recorder implements DownloadJobCallback {
        final LinkedBlockingQueue<JSONObject> finishes = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<JSONObject> progresses = new LinkedBlockingQueue<>();

        @Override
        public void onProgress(JSONObject progress) {
            // Copied through its string form, so the record keeps the values of this moment even
            // if the same object is changed after the call. Finish payloads are stored as given.
            progresses.add(copy(progress));
        }

        @Override
        public void onFinish(JSONObject result) {
            finishes.add(result);
        }

        /**
         * Waits at most 10 seconds and fails the test if no finish payload arrives, so a job that
         * never ends fails the test instead of hanging it.
         */
        JSONObject next() throws InterruptedException {
            JSONObject result = finishes.poll(10, TimeUnit.SECONDS);
            assertNotNull("no finish payload", result);
            return result;
        }

        /** The next job payload, skipping the file payloads and the start events. */
        JSONObject job() throws Exception {
            while (true) {
                JSONObject result = next();
                int code = result.getInt("code");
                if ("job".equals(result.getString("type")) && code != ErrorState.JobStart.code
                        && code != ErrorState.LocalCheck.code && code != ErrorState.JobRequestStart.code) {
                    return result;
                }
            }
        }

        /**
         * JSONObject's string constructor throws a checked JSONException; it is wrapped so that
         * onProgress does not have to declare it.
         */
        private static JSONObject copy(JSONObject o) {
            try {
                return new JSONObject(o.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The static init flag is set back to false by reflection, so that the init call below starts
     * from an uninitialised state in each test.
     */
    @Before
    public void startLibraryAndServer() throws Exception {
        Field init = DownloadManager.class.getDeclaredField("init");
        init.setAccessible(true);
        init.setBoolean(null, false);
        DownloadManager.init(RuntimeEnvironment.getApplication(), true);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (answers.containsKey(path)) {
                    return answers.get(path);
                }
                byte[] file = files.get(path);
                if (null == file) {
                    return new MockResponse().setResponseCode(404);
                }
                // Only the form "bytes=from-to" with both ends given is parsed. The end is
                // inclusive, hence to + 1 in copyOfRange: "bytes=0-299" on a 300-byte file sends
                // all 300 bytes with Content-Range "bytes 0-299/300".
                String range = request.getHeader("Range");
                if (null == range) {
                    return new MockResponse().setBody(new Buffer().write(file));
                }
                String[] span = range.replace("bytes=", "").split("-");
                int from = Integer.parseInt(span[0]);
                int to = Integer.parseInt(span[1]);
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + file.length)
                        .setBody(new Buffer().write(Arrays.copyOfRange(file, from, to + 1)));
            }
        });
        // Port 0 lets the system pick a free port; url() reads the chosen one from the server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        // Cancels every job before the server goes away, so a job from this test, such as one on a
        // slow path, is told to stop before the next test starts.
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", null);
        server.shutdown();
    }

    /**
     * Deterministic content: byte i is the low 8 bits of i * 31 + seed. With seed 7 this gives 7,
     * 38, 69, ..., so a block served from the wrong offset shows up as an array mismatch.
     */
    protected static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /** A path served slowly, so that a job on it keeps running until it is cancelled. */
    protected String slow(String path) {
        answers.put(path, new MockResponse().setBody(new Buffer().write(new byte[4000])).throttleBody(100, 1, TimeUnit.SECONDS));
        return url(path);
    }

    protected String url(String path) {
        return server.url(path).toString();
    }

    protected static JSONObject file(String url, String filepath) throws Exception {
        return new JSONObject().put("url", url).put("filepath", filepath);
    }

    /**
     * The tasks key is added only when at least one task is passed; control requests such as an
     * append start carry only methodId and downloadid.
     */
    protected static JSONObject request(String methodId, String downloadid, JSONObject... tasks) throws Exception {
        JSONObject request = new JSONObject().put("methodId", methodId).put("downloadid", downloadid);
        return tasks.length > 0 ? request.put("tasks", new JSONArray(Arrays.asList(tasks))) : request;
    }
}
