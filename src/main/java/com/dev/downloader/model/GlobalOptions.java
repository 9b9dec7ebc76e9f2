/*
 * Holds process-wide download settings: a map of named per-client option records (bandwidth limit
 * and HTTP response cache), plus a global mode, an HTTP/2 switch and a background-alive flag. init
 * must run first, because it creates the map and the default cache path that the other methods
 * read. set applies a request's "appendoptions" object to the "append" record and its "options"
 * object to the named record, then logs the state. Callers then read getters such as getCache,
 * getNetLimit and getProtocols, and getCache clears the cacheChanged flag that set raises, so a
 * client can be rebuilt once per change.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import com.netease.ntunisdk.kas.DaemonUtil;
import okhttp3.Cache;
import okhttp3.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalOptions {
    private static final String TAG = "GlobalOptions";
	private static final String H2CloseFileName = "orbit_h2_close";

    /**
     * Created by init, so it is null before then and any lookup would throw; init puts a "default"
     * record in it.
     */
    public static HashMap<String, ClientOptions> optionsMap;

    public enum Mode {
        None("none"), Low("low"), Default("default"), High("high"), Extreme("extreme");
        public String value;

        private Mode(String value) {
            this.value = value;
        }
    }

    public static Mode mode = Mode.Default;
    /**
     * init clears this when the marker file exists, but each set call with a non-append "options"
     * object re-reads "h2", which defaults to true and so overrides the file.
     */
    private static boolean h2Enable = true;
    private static final List<Protocol> quic_all = Arrays.asList(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1);
	private static final List<Protocol> h1_1 = Collections.singletonList(Protocol.HTTP_1_1);
	/**
	 * 512 << 10 = 524288; a nonzero limit below this is forced to 0.
	 */
	private static final int MIN_NETLIMIT = 512 << 10;

	private static String defaultCacheFolderPath = null;

	public static boolean kasEnable = false;

    public static void init(Context c) {
        File file = new File(c.getExternalFilesDir(null), H2CloseFileName);
        if (file.isFile()) {
            h2Enable = false;
        }
		defaultCacheFolderPath = new File(c.getExternalCacheDir(), "orbit.response.cache").getPath();

        optionsMap = new HashMap<>();
        optionsMap.put("default", new ClientOptions());
    }

    public static void set(String name, JSONObject request) throws JSONException {
        GlobalOptions.setClientOptions("append", "appendoptions",request);
        GlobalOptions.setClientOptions(name, "options", request);
        print();
    }

    /**
     * A null or empty name maps to "default". Unknown names get a fresh record, so even a read
     * such as isCacheChanged("x") adds an entry that later shows up in get(JSONObject) and print.
     */
    private static ClientOptions get(String name) {
        if (TextUtils.isEmpty(name)) name = "default";
        if (!optionsMap.containsKey(name)) {
            optionsMap.put(name, new ClientOptions());
        }
        return optionsMap.get(name);
    }

    private static void setClientOptions(String name, String key, JSONObject request) {
        JSONObject options = request.optJSONObject(key);
        if (null == options) {
            return;
        }
        ClientOptions clientOptions = get(name);
        // -999 marks a missing key and leaves the stored limit unchanged. For example, 100000 is
        // below 524288 and becomes 0, 0 stays 0, and 1048576 is stored as is.
        int netlimit = options.optInt("netlimit", -999);
        if (-999 != netlimit) {
			if (0 != netlimit && MIN_NETLIMIT > netlimit) {
				LogUtil.w(TAG, "netlimit should not be less than " + GlobalOptions.MIN_NETLIMIT + ", but passed "+netlimit+". netlimit reset to 0 now");
				clientOptions.netlimit = 0;
			} else {
				clientOptions.netlimit = netlimit;
			}
        }
		JSONObject cacheObject = options.optJSONObject("cache");
        if (null != cacheObject) {
        	long capacity = cacheObject.optLong("capacity");
			// A missing capacity reads as 0, so the cache turns on only when "enable" is true and
			// the capacity is positive.
			boolean enable = cacheObject.optBoolean("enable") && capacity > 0;
			boolean needClean = cacheObject.optBoolean("clean");
			// Without a "path", this falls back to the folder chosen in init.
			File cacheFile = new File(cacheObject.optString("path", defaultCacheFolderPath));
			if (enable) {
				changeIfNeed(clientOptions, cacheFile, capacity, needClean);
			} else if (null != clientOptions.cacheInternal){
				if (needClean) {
					cleanCache(clientOptions.cacheInternal);
				}
				clientOptions.cacheInternal = null;
				clientOptions.cacheChanged = true;
			} else {
				if (needClean) {
					// no active cache: open a temporary one at the path just to evict it
					Cache cache = new Cache(cacheFile, 1);
					cleanCache(cache);
				}
			}
		}

		// The "append" record takes only netlimit and cache; mode, h2, resolve and backgroundalive
		// come only from the named record.
		if ("append".equalsIgnoreCase(name)) {
            return;
        }
		String mode = options.optString("mode").toLowerCase(Locale.US);
		if (!TextUtils.isEmpty(mode)) {
			// An unknown string leaves mode_ at None, and so does "none" itself, so in both cases
			// the mode stays and Worker is not told.
			Mode mode_ = Mode.None;
			for (Mode v: Mode.values()) {
				if (TextUtils.equals(v.value, mode)) {
					mode_ = v;
				}
			}
			if (Mode.None != mode_) {
				GlobalOptions.mode = mode_;
				Worker.changeMode(GlobalOptions.mode);
			}
		}
        h2Enable = options.optBoolean("h2", true);
		JSONObject resolve = options.optJSONObject("resolve");
		if (null != resolve) {
			Iterator<String> iterator = resolve.keys();
			while(iterator.hasNext()) {
				final String host = iterator.next();
				final String ips = resolve.optString(host);
				HttpDnsModel2.update(host, new String[] {ips});
			}
		}

		// The daemon is started or stopped only when the flag actually flips, so repeating the
		// same value does nothing.
		if (options.has("backgroundalive")) {
			boolean enableKas = options.optBoolean("backgroundalive");
			if (kasEnable != enableKas) {
				kasEnable = enableKas;
				if (kasEnable) {
					DaemonUtil.init(ContextRef.getInstance(null).get());
				} else {
					DaemonUtil.disable();
				}
			}
		}
    }

	private static void changeIfNeed(ClientOptions clientOptions, File cacheFile, long capacity, boolean needClean) {
		if (needClean && null != clientOptions.cacheInternal) {
			cleanCache(clientOptions.cacheInternal);
		}
		// A new Cache is built when there is none, when the directory differs (compared
		// case-insensitively), or when the capacity differs; otherwise the existing cache is kept
		// and cacheChanged is left alone. A clean request empties the old cache before it is
		// replaced and the new one after.
		if (null == clientOptions.cacheInternal ||
				!clientOptions.cacheInternal.directory().getPath().equalsIgnoreCase(cacheFile.getPath())||
				clientOptions.cacheInternal.maxSize() != capacity) {
			clientOptions.cacheInternal = new Cache(cacheFile, capacity);
			if (needClean && null != clientOptions.cacheInternal) {
				cleanCache(clientOptions.cacheInternal);
			}
			clientOptions.cacheChanged = true;
		}
	}

	private static void cleanCache(Cache cache) {
		if (null != cache) {
			try {
				cache.evictAll();
			} catch (IOException e) {
				LogUtil.w(TAG, "cache.evict: " + e);
			}
		}

	}

    /**
     * Fills fixed header fields, then the default record's netlimit and the global mode. Every
     * other record is written as name + "options" with only its netlimit, e.g. "append" becomes
     * "appendoptions", the same key set reads.
     */
    public static void get(JSONObject result) throws JSONException {
        if (null == result) return;
        result.putOpt("filename", "__DOWNLOAD_OPTIONS__");
        result.putOpt("filepath", "__DOWNLOAD_OPTIONS__");
        result.putOpt("type", "global");
        result.putOpt("code", 0);
        result.putOpt("version", "3.8.3");
        result.putOpt("error", "");
        ClientOptions clientOptions = get("default");
        JSONObject options = new JSONObject();
        options.putOpt("netlimit", clientOptions.netlimit);
        options.putOpt("mode", GlobalOptions.mode.value);
        result.putOpt("options", options);
        for (Map.Entry<String, ClientOptions> entry: optionsMap.entrySet()) {
            String k = entry.getKey();
            if (Untitles.equalsIgnoreCase(k, "default")) {
                continue;
            }
            ClientOptions v = entry.getValue();
            JSONObject option = new JSONObject();
            option.putOpt("netlimit", v.netlimit);
            result.putOpt(k + "options", option);
        }
    }

    private static void print(String tag, ClientOptions options) {
        String msg = tag + "{netlimit: " + options.netlimit + ", cache: " + cache2String(options) + "}";
        // A positive limit is logged at warn level, otherwise at info.
        if (options.netlimit > 0) {
            LogUtil.w(TAG, msg);
        } else {
            LogUtil.i(TAG, msg);
        }
    }

    public static void print() {
        for (Map.Entry<String, ClientOptions> entry: optionsMap.entrySet()) {
            print(entry.getKey(), entry.getValue());
        }
        LogUtil.i(TAG, "mode: " + mode + ", h2: " + h2Enable + ", version: 3.8.3, backgroundalive: " + kasEnable);
		LogUtil.i(TAG, "UA: " + Version.UA);
    }

    /**
     * With h2 on, the list is QUIC, HTTP/2, HTTP/1.1; otherwise it is HTTP/1.1 only.
     */
    public static List<Protocol> getProtocols() {
        return h2Enable ? quic_all : h1_1;
    }

    /**
     * The format is enabled#maxSize#directory, e.g. "true#1048576#/some/dir", or "false##" when
     * there is no cache.
     */
    public static String cache2String(String name) {
		ClientOptions options = get(name);
		if (null == options.cacheInternal) {
			return "false##";
		}
		return "true#" + options.cacheInternal.maxSize() + "#" + options.cacheInternal.directory();
	}

	public static String cache2String(ClientOptions options) {
		if (null == options.cacheInternal) {
			return "false##";
		}
		return "true#" + options.cacheInternal.maxSize() + "#" + options.cacheInternal.directory();
	}

	/**
	 * Reading the cache clears the flag, so isCacheChanged reports true only until the first
	 * getCache after a change.
	 */
	public static Cache getCache(String name) {
    	ClientOptions options = get(name);
    	options.cacheChanged = false;
    	return options.cacheInternal;
	}

	public static boolean isCacheChanged(String name) {
    	return get(name).cacheChanged;
	}

    public static int getNetLimit(String name) {
    	return get(name).netlimit;
	}

    /**
     * A mutable record per client name; netlimit starts at 0, the same value too-small limits are
     * reset to, and cacheInternal stays null until a cache is enabled.
     */
    public final static class ClientOptions{
        public int netlimit = 0;
		public boolean cacheChanged = false;
		public Cache cacheInternal = null;
    }
}
