/*
 * Hosts the native game module: the static block loads the native libraries, onCreate builds and
 * initializes the helper subsystems, and the lifecycle and system callbacks are forwarded to them.
 * Static methods reach the activity through the single stored instance, so every one of them needs
 * onCreate to have run first. Shared static state covers cached device info and the chosen app
 * file directory, the orientation code, the root view size, the obb zip handles and one copy
 * buffer used by all extraction helpers. Asset extraction copies entries from the APK, the assets
 * or an obb file into the app file directory, and patch results go back through Platform
 * callbacks.
 */
package com.netease.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.netease.hyxd.R;
import com.netease.messiah.CCChat;
import com.netease.messiah.CCLive;
import com.netease.messiah.Channel;
import com.netease.messiah.Dump;
import com.netease.messiah.Font;
import com.netease.messiah.GameSDK;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.Photo;
import com.netease.messiah.Platform;
import com.netease.messiah.Push;
import com.netease.messiah.Record;
import com.netease.messiah.Social;
import com.netease.messiah.Sound;
import com.netease.messiah.SplashDialog;
import com.netease.messiah.SystemInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MessiahNativeActivity extends MessiahNativeActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener {
	
	static {
		// Runs once when the class is loaded, before any instance exists, so the native methods
		// declared below can be bound by the time onCreate calls them.
		System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent"); // 先加载 fmodevent
		System.loadLibrary("Game");      // 再加载主模块
	}
	
	private static String TAG = "Messiah Native Activity";
	/**
	 * Static, so it is called in onCreate before instance is assigned and before any subsystem
	 * exists.
	 */
	public static native void NativeRegisterClass();
	public native void NativeRegisterActivity();
	/**
	 * Called only from the global layout listener, and only when the root view size differs from
	 * the stored one.
	 */
	public native void NativeOnGlobalLayoutChanged(int rootViewWidth, int rootViewHeight);

	/**
	 * Assigned in onCreate; the static helpers below dereference it without a null check.
	 */
	private static MessiahNativeActivity instance = null;
	private static Map<String, String> deviceInfo;
	/**
	 * Set even when the fetched map is null, so a failed fetch is not retried and later lookups
	 * return an empty string.
	 */
	private static boolean deviceInfoGuard = false;
	private static String appFileDirectory = "";
	/**
	 * Once true, appFileDirectory is reused for the life of the process; both getAppFileDirectory
	 * and getAvailableSize set it.
	 */
	private static boolean appFileDirectoryGuard = false;

	private static GameSDK gamesdk;
	private static Channel channel;
	private static Photo photo;
	private static Sound sound;
	private static Social social;
	private static Push push;
	private static Dump dump;
	private static Record record;
	private static MessiahWebView webview;
	private static Platform platform;
	private static Font font;
	private static CCChat ccChat;
	private static CCLive ccLive;
	private static SystemInterface systemInterface;

	private static SensorManager sensorManager;
	private static Sensor illuminanceSensor;

	/**
	 * Replaced in onCreate by the app's declared target SDK; queryPermission skips runtime checks
	 * when it is below M.
	 */
	private static int targetSdkVersion = 19;

	/**
	 * These codes go to requestPermissions and come back in onRequestPermissionsResult, which maps
	 * them to the names "RECORD", "CAMERA" and "STORAGE".
	 */
	private static final int REQUEST_RECORDING = 0;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUSET_STORAGE = 2;

    /**
     * The order matters: native class registration, window flags, and then the subsystems, with
     * NativeRegisterActivity last so native code sees a fully built activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		NativeRegisterClass();
		instance = this;
		
		//keep waking 
		instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        this.setNavigationBarVisibility();
        this.handleNotch();

        // The target SDK is cached before any permission query so queryPermission sees the real
        // value instead of the default 19.
        ApplicationInfo applicationInfo = instance.getApplicationInfo();
        int api = applicationInfo.targetSdkVersion;
        MessiahNativeActivity.targetSdkVersion = api;

		// Channel is preinitialized and then initialized ahead of the rest, and Platform is
		// created before SystemInterface, which takes it as a constructor argument.
		channel = new Channel(this);
		channel.preinitialize();
		channel.initialize();

		dump = new Dump(this);
		dump.initialize();

		platform = new Platform(this);
		platform.initialize();

		systemInterface = new SystemInterface(this, platform);
		systemInterface.initialize();

		webview = new MessiahWebView(this);
		webview.initialize();

		ccChat = new CCChat(this);
		ccChat.initialize();
		
		ccLive = new CCLive(this);
		ccLive.initialize();

		photo = new Photo(this);
		photo.initialize();

		sound = new Sound(this);
		sound.initialize();

		font = new Font(this);
		font.initialize();

		social = new Social(this);
		social.initialize();

		push = new Push(this);
		push.initialize();

		record = new Record(this);
		record.initialize();

		// Only preinitialize runs here; the matching destroy call is in onDestroy.
		gamesdk = new GameSDK(this);
		gamesdk.preinitialize();

		// The light sensor is only looked up here; the listener is registered in onResume and
		// removed in onPause.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// mOrientation starts at 4; a display already at ROTATION_90 at startup switches it to 3
		// before the listener takes over.
		if (instance.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
			MessiahNativeActivity.mOrientation = 3;
		}
		// Degrees 46 to 134 give code 3 and 226 to 314 give code 4, and Platform is told only when
		// the code changes. For example, 90 gives 3 and 270 gives 4, while 180 or 10 leave the
		// code as it was. -1 means the device is flat or the angle is unknown, so it is ignored.
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME){
			public void onOrientationChanged(int orientation) {
				if (orientation == -1){
					return;
				}
				if(orientation > 45 && orientation < 135){
					if (MessiahNativeActivity.mOrientation != 3) {
						MessiahNativeActivity.mOrientation = 3;
						Platform.SetScreenOrientation(getScreenOrientation());
					}
				} else if (orientation > 225 && orientation < 315) {
					if (MessiahNativeActivity.mOrientation != 4) {
						MessiahNativeActivity.mOrientation = 4;
						Platform.SetScreenOrientation(getScreenOrientation());
					}
				}
			}
		};

		// The same enable-or-disable choice is repeated in onResume, because onPause disables the
		// listener.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		// Sizes read this early can be 0 before the first layout pass; the listener below then
		// treats the first real size as a change and reports it to native code.
		final View activityRootView = getWindow().getDecorView().getRootView();
		MessiahNativeActivity.rootViewHeight = activityRootView.getRootView().getHeight();
		MessiahNativeActivity.rootViewWidth = activityRootView.getRootView().getWidth();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				int hh = activityRootView.getRootView().getHeight();
				int ww = activityRootView.getRootView().getWidth();
				// Comparing with the stored size keeps native code from being called on layout
				// passes that leave the size unchanged.
				if (MessiahNativeActivity.rootViewWidth != ww || MessiahNativeActivity.rootViewHeight != hh) {
					MessiahNativeActivity.rootViewWidth = ww;
					MessiahNativeActivity.rootViewHeight = hh;
					Log.d(TAG, "APP_CMD_GLOBAL_LAYOUT_CHANGED: " + Integer.toString(MessiahNativeActivity.rootViewWidth) + " " + Integer.toString(MessiahNativeActivity.rootViewHeight));
					NativeOnGlobalLayoutChanged(MessiahNativeActivity.rootViewWidth, MessiahNativeActivity.rootViewHeight);
				}
			} 
		});

		// Comes after all subsystems and listeners are set up, so native code can use them as soon
		// as it registers.
		NativeRegisterActivity();
	}

	private static int mOrientation = 4;
	private static OrientationEventListener mOrientationListener = null;
	static int getScreenOrientation() {
		return MessiahNativeActivity.mOrientation;
	}

	private static int rootViewHeight = 0;
	static int getRootViewHeight() {
		return rootViewHeight;
	}

	private static int rootViewWidth = 0;
	static int getRootViewWidth() {
		return rootViewWidth;
	}

	/**
	 * Builds the device info map once through Dump on first use, then answers lookups from the
	 * cache. It returns an empty string when the map is null, the key is absent or the stored
	 * value is null.
	 */
	static String getDeviceInfo(String key) {
		if (!deviceInfoGuard) {
			deviceInfo = dump.getDeviceInfoDict();
			deviceInfoGuard = true;
		}
		if (deviceInfo != null && deviceInfo.containsKey(key) && deviceInfo.get(key) != null) {
			return deviceInfo.get(key);
		}
		return "";
	}

	/**
	 * Resolves the directory lazily on first call and points Photo at it at the same time; later
	 * calls return the cached path.
	 */
	static String getAppFileDirectory() {
		if (!appFileDirectoryGuard) {
			appFileDirectory = instance.locateAppFileDirectory();
			appFileDirectoryGuard = true;
			Photo.initPath(appFileDirectory);
		}
		return appFileDirectory;
	}

	static int getDensityDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		Log.d(TAG, "MessiahNativeActivity.getDensityDpi: " + String.valueOf(densityDpi));
		return densityDpi;
	}

	/**
	 * Resolves the app directory the same way as getAppFileDirectory if needed, then reports free
	 * space on that volume in KB. For example, 3,221,225,472 free bytes become 3,145,728.
	 */
	static int getAvailableSize() {
		if (!appFileDirectoryGuard) {
			appFileDirectory = instance.locateAppFileDirectory();
			appFileDirectoryGuard = true;
			Photo.initPath(appFileDirectory);
		}
		long rtn = instance.getVolumeSize(appFileDirectory);
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(rtn) + " " + appFileDirectory);
		// Reported in KB.
		rtn = rtn / 1024;
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(rtn) + "K " + appFileDirectory);
		return (int)rtn;
	}

	/**
	 * Returns bytes. For example, 6 GB of available memory clamps to 2,147,483,647.
	 */
	static int getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE); 
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); 
		activityManager.getMemoryInfo(info); 
		// availMem is a long in bytes; values beyond the int range are clamped to Integer.MAX_VALUE.
		int rtn = (int) Math.min(info.availMem, Integer.MAX_VALUE);
		Log.d(TAG, "MessiahNativeActivity.getAvailableMemory: " + String.valueOf(rtn));
		return rtn;
	}

	/**
	 * While false, unzipAssets neither reads nor writes the stamp file, so every call extracts
	 * again.
	 */
	private static boolean unzipAssetOnce = false;

	/**
	 * File name under getFilesDir that stores the build tag of the last extraction.
	 */
	private static String UNZIP_ASSET_STAMP = "messiah_unzip_tag";

	/**
	 * Walks every entry of the APK file and copies those whose name starts with "assets/" plus one
	 * of the given prefixes. The match is a plain prefix, so "Data" takes both "assets/Data/a" and
	 * "assets/DataExtra/b". Existing files are overwritten. Any IOException stops the whole batch
	 * silently, leaving earlier files in place.
	 */
	static void unzipBatch(ArrayList<String> paths) {
		try {
			String parentPath = getAppFileDirectory();
			String appFilePath = instance.getPackageResourcePath();
			ZipFile zf = new ZipFile(appFilePath);
			Enumeration<? extends ZipEntry> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				String entryName = entry.getName();
				boolean hit = false;
				for (String path : paths) {
					if (entryName.startsWith("assets/" + path)) {
						hit = true;
						break;
					}
				}
				if (hit) {
					// Dropping the six characters of "assets" keeps the leading slash, so
					// "assets/Engine/x.cfg" becomes "/Engine/x.cfg" under parentPath.
					String name = entryName.substring(6);
					byte[] buffer = MessiahNativeActivity.unzipbuffer;
					if (entry.isDirectory()) {
						File folder = new File(parentPath + "/" + name);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					} else {
						InputStream input = zf.getInputStream(entry);
						File output = new File(parentPath + "/" + name);
						if (!output.getParentFile().exists()) {
							output.getParentFile().mkdirs();
						}
						if (! output.exists()) {
							output.createNewFile();
						}
						OutputStream out = new FileOutputStream(output);
						for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
							out.write( buffer, 0, count );
						}
						out.close();
						input.close();
					}
				}
			}
			zf.close();
		} catch (IOException e) {}
	}

	/**
	 * A single 512 KB buffer, 2048 × 256 bytes, shared by every copy loop in this class, so two
	 * extractions must not run at the same time.
	 */
	private static byte[] unzipbuffer = new byte[2048 * 256];

	/**
	 * Reads the build tag from the first line of Engine/Config/Built.version, then, when the stamp
	 * check is enabled, skips extraction if the stamp file holds the same tag. Otherwise it reads
	 * assets.lst as one prefix per line and hands the list to unzipBatch. Only when that list was
	 * read does it write the stamp: the tag, or the stamp's own name when the tag is empty.
	 */
	static void unzipAssets() {
		AssetManager mgr = instance.getAssets();
		String tag = "";
		try {
			InputStream tagStream = mgr.open("Engine/Config/Built.version");
			BufferedReader reader = new BufferedReader(new InputStreamReader(tagStream));
			tag = reader.readLine();
		} catch (IOException e) {}
		boolean needUnzip = true;
		// A missing stamp file or a read error leaves needUnzip true, so the assets are extracted.
		if (unzipAssetOnce) {
			String tempDir = instance.getFilesDir().getPath();
			try {
				FileReader reader = new FileReader(tempDir + "/" + UNZIP_ASSET_STAMP);
				try {
					BufferedReader r = new BufferedReader(reader);
					String buffer = r.readLine();
					Log.d(TAG, "before unzip assets " + buffer);
					needUnzip = !buffer.equals(tag);
					r.close();
				} catch (IOException e) {}
			} catch (FileNotFoundException e) {}
		}
		if (!needUnzip) {
			Log.d(TAG, "No need to unzip assets");
			return;
		}
		boolean increment = false;
		try {
			InputStream inputLst = mgr.open("assets.lst");
			ArrayList<String> paths = new ArrayList<String>();
			Scanner scanner = new Scanner(inputLst, "UTF-8");
			while (scanner.hasNextLine()) {
				paths.add(scanner.nextLine());
			}
			scanner.close();
			unzipBatch(paths);
			increment = true;
		} catch (IOException e) {}

		if (increment) {
			if (unzipAssetOnce) {
				Log.d(TAG, "assets unzipped.");
				String tempDir = instance.getFilesDir().getPath();
				File testFile = new File(tempDir, UNZIP_ASSET_STAMP);
				FileWriter writer;
				try {
					writer = new FileWriter(testFile);
					if (tag.equals("")) {
						writer.write(UNZIP_ASSET_STAMP);
					} else {
						writer.write(tag);
					}
					writer.close();
				} catch (IOException e) {
					Log.d(TAG, "exception when unzip assets");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * AssetManager.list returns an empty array for a file, so a leaf goes to unzipFile and a
	 * directory recurses into each child. For example, "Engine" with children "a" and "b", where
	 * "b" holds "c", copies "Engine/a" and "Engine/b/c". An IOException ends only that branch.
	 */
	static void unzipItem(String path) {
		AssetManager mgr = instance.getAssets();
		try {
			String[] list= mgr.list(path);
			if(list.length == 0){
				unzipFile(path);
				return;
			}
			for(int i = 0; i < list.length; i++){
				unzipItem(path + "/" + list[i]);
			}					
			return;				
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Copies one asset to the same relative path under the app file directory. Any existing file
	 * is deleted first, and parent folders are created. Failures are swallowed without a callback,
	 * unlike unzipPackageFile.
	 */
	static void unzipFile(String name) {
		AssetManager mgr = instance.getAssets();
		try {
			InputStream input = mgr.open(name);

			File output = new File(getAppFileDirectory() + "/" + name);
			if (output.exists()) {
				output.delete();
			}
			if (! output.getParentFile().exists()) {
				output.getParentFile().mkdirs();
			}

			OutputStream out = new FileOutputStream(output);
			byte[] buffer = MessiahNativeActivity.unzipbuffer;
			for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
				out.write( buffer, 0, count );
			}
			input.close();
			out.close();
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Copies assets "TotalPackage/<name>" to "LocalData/Patch/<name>" under the app directory. It
	 * reports the outcome with exactly one Platform.OnFileUnzipped call, false on any IOException
	 * and true after the copy.
	 */
	static void unzipPackageFile(String name) {
		AssetManager mgr = instance.getAssets();
		try {
			InputStream input = mgr.open("TotalPackage/" + name);

			File output = new File(getAppFileDirectory() + "/" + "LocalData/Patch/" + name);
			if (output.exists()) {
				output.delete();
			}
			if (! output.getParentFile().exists()) {
				output.getParentFile().mkdirs();
			}

			OutputStream out = new FileOutputStream(output);
			byte[] buffer = MessiahNativeActivity.unzipbuffer;
			for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
				out.write( buffer, 0, count );
			}
			input.close();
			out.close();
		} catch (IOException e) {
			Platform.OnFileUnzipped(name, false);
			return;
		}
		Platform.OnFileUnzipped(name, true);
		return;
	}

	/**
	 * Opened lazily by initObb, read by unzipObbFile and closed by finishUnzip; null means not
	 * found or not openable.
	 */
	private static ZipFile mainObbFile = null;
	private static ZipFile patchObbFile = null;
	private static boolean obbInit = false;

	/**
	 * Scans <external storage>/Android/obb/<package> for files named main.*.<package>.obb or
	 * patch.*.<package>.obb and opens each as a zip. It stops after two matches. obbInit is set
	 * first, so a scan that finds nothing is not repeated until finishUnzip clears it.
	 */
	static void initObb() {
		obbInit = true;
		String packageName = instance.getPackageName();
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File externalStorageDir = Environment.getExternalStorageDirectory();
			File obbDir = new File(externalStorageDir.toString() + OBB_PATH_PREFIX + packageName);
			if (!obbDir.exists()) {
				return;
			}

			File[] fileList = obbDir.listFiles();
			if (fileList == null) {
				return;
			}

			int obbFilesFound = 0;
			for (File f : fileList) {
				if (f.isFile() && (f.getName().startsWith("main.") || f.getName().startsWith("patch.")) && f.getName().endsWith("." + packageName + ".obb")) {
					String filePath = f.getPath();
					if (f.getName().startsWith("main.")) {
						try {
							mainObbFile = new ZipFile(filePath);
						} catch (IOException ge) {
							mainObbFile = null;
						}
					} else {
						try {
							patchObbFile = new ZipFile(filePath);
						} catch (IOException ge) {
							patchObbFile = null;
						}
					}
					obbFilesFound += 1;
					if (obbFilesFound == 2) {
						return;
					}
				}
			}
		}
		return;
	}

	/**
	 * Uses only one obb: the patch file when patchFirst is true, otherwise the main file, with no
	 * fallback to the other. A missing obb, a missing "TotalPackage/<name>" entry or an
	 * IOException each report false; a finished copy to LocalData/Patch reports true.
	 */
	static void unzipObbFile(String name, boolean patchFirst) {
		if (! obbInit) {
			MessiahNativeActivity.initObb();
		}
		ZipFile chosenObbFile = patchFirst ? patchObbFile : mainObbFile;
		if (chosenObbFile == null) {
			Platform.OnFileUnzipped(name, false);
			return;
		}

		try {
			ZipEntry entry = chosenObbFile.getEntry("TotalPackage/" + name);
			if (entry == null) {
				Log.d(TAG, "File not found in obb: " + name);
				Platform.OnFileUnzipped(name, false);
				return;
			}
			InputStream input = chosenObbFile.getInputStream(entry);

			File output = new File(getAppFileDirectory() + "/" + "LocalData/Patch/" + name);
			if (output.exists()) {
				output.delete();
			}
			if (! output.getParentFile().exists()) {
				output.getParentFile().mkdirs();
			}

			OutputStream out = new FileOutputStream(output);
			byte[] buffer = MessiahNativeActivity.unzipbuffer;
			for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
				out.write( buffer, 0, count );
			}
			input.close();
			out.close();
		} catch (IOException e) {
			Platform.OnFileUnzipped(name, false);
			return;
		}
		Platform.OnFileUnzipped(name, true);
		return;
	}

	/**
	 * Closes both obb handles and clears obbInit, so the next unzipObbFile scans the obb directory
	 * again and reopens the files.
	 */
	static void finishUnzip() {
		// Release obb files
		if (mainObbFile != null) {
			try {
				mainObbFile.close();
			} catch (IOException ge) {}
			mainObbFile = null;
		}
		if (patchObbFile != null) {
			try {
				patchObbFile.close();
			} catch (IOException ge) {}
			patchObbFile = null;
		}
		obbInit = false;
	}

	/**
	 * Called from onCreate, onResume and on regaining window focus so the hidden-bar flags are put
	 * back after the activity returns. Sticky immersive mode is used on KitKat and later. One
	 * manufacturer gets an extra flag below API 28.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private void setNavigationBarVisibility() {
        int uiOptions = 1542; // LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | FULLSCREEN | HIDE_NAVIGATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= 0x00001000; // View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            uiOptions |= 0x00000002; // View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        // MeiZu Nav Bar
        if ("meizu".toLowerCase().equals(Build.MANUFACTURER.toLowerCase()) && Build.VERSION.SDK_INT < 28) {
            uiOptions |= 0x00000080; // 128
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * On API 28 and later lets the window draw into the display cutout along the short edges;
     * older versions are left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void handleNotch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

	/**
	 * Every path except the saved-path shortcut writes its choice back through
	 * recordAppFileDirectory, so later launches reuse it.
	 */
	private String locateAppFileDirectory() {
		// Prefer the recorded directory, then the external files directory if it has enough room,
		// otherwise the writable mounted volume with the most free space.
	    	File defaultFilesDir = getFilesDir();
		// Removable external storage that is not mounted sends the app straight to internal
		// storage.
		if (Environment.isExternalStorageRemovable() && !Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			recordAppFileDirectory(defaultFilesDir.getPath(), defaultFilesDir.getPath());
			return defaultFilesDir.getPath();
		}

		File file = new File(defaultFilesDir.getPath() + "/" + APP_FILE_DIRECTORY_STAMP);
		String pathFromFile = null;
		try {
		FileReader reader = new FileReader(file);
		try {
		    BufferedReader r = new BufferedReader(reader);
		    pathFromFile = r.readLine();
		    r.close();
		} catch (IOException e) {}
		} catch (FileNotFoundException e) {}
		// A saved path counts only if it still exists, is a directory and is writable; otherwise
		// the search runs again.
		boolean legal = false;
		if (pathFromFile != null) {
			File loadedDir = new File(pathFromFile);
			if (loadedDir.exists() && loadedDir.isDirectory() && loadedDir.canWrite()) {
				legal = true;
			}
		}
		if (legal) {
			Log.d(TAG, "locateAppFileDirectory, path from file: " + pathFromFile);
			return pathFromFile;
		}

		// The external files directory wins outright with at least EXPECT_FREE_SPACE free. With
		// less, it still replaces internal storage as the fallback, and its free space becomes the
		// bar that other volumes must beat.
		File filesDir = getExternalFilesDir(null);
		String path = defaultFilesDir.getPath();
		long availbytes = getVolumeSize(path);
		if (filesDir != null && filesDir.canWrite()) {
			path = filesDir.getPath();
			long size = getVolumeSize(path);
			if (size >= MessiahNativeActivity.EXPECT_FREE_SPACE) {
				recordAppFileDirectory(defaultFilesDir.getPath(), path);
				return path;
			}
			availbytes = size;
		}

		// getVolumePaths and getVolumeState are looked up by reflection; if either is missing, the
		// current fallback path is used.
		StorageManager mStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
		Method getVolumePathsMethod = null;
		Method getVolumeStateMethod = null;
		try {
			getVolumePathsMethod = mStorageManager.getClass().getMethod("getVolumePaths");
			getVolumeStateMethod = mStorageManager.getClass().getMethod("getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			recordAppFileDirectory(defaultFilesDir.getPath(), path);
			return path;
		}
		if (getVolumePathsMethod == null || getVolumeStateMethod == null) {
			recordAppFileDirectory(defaultFilesDir.getPath(), path);
			return path;
		}

		try {
			String[] paths = (String[]) getVolumePathsMethod.invoke(mStorageManager);
			// Picks the mounted, writable volume with the most free space, and only if it beats
			// the current best. For example, internal at 500 MB and the external files directory
			// at 800 MB make 800 MB the bar, so a 2 GB volume wins and "<volume>/<package>" is
			// created. Any exception keeps the best path found so far.
			for (int i = 0; i < paths.length; ++i) {
				Log.d(TAG, "locateAppFileDirectory, iterate volume: " + paths[i]);
				String state = (String)
				 getVolumeStateMethod.invoke(mStorageManager, paths[i]);
				if ( state.equals(android.os.Environment.MEDIA_MOUNTED) ) {
					long size = getVolumeSize(paths[i]);
					Log.d(TAG, "locateAppFileDirectory, volume size: " + String.valueOf(size));
					if (size <= availbytes) {
						continue;
					}
					File parent = new File(paths[i]);
					if (parent.canWrite()) {
						File packageDir = new File(parent, getPackageName());
						packageDir.mkdirs();
						path = packageDir.getPath();
						availbytes = size;
						Log.d(TAG, "locateAppFileDirectory, create directory: " + path);
					}
				}
			}
		} catch (Exception e) {}

		recordAppFileDirectory(defaultFilesDir.getPath(), path);
		return path;
	}

	/**
	 * Overwrites the stamp file in internal storage with the chosen path. A write failure only
	 * prints the stack trace, so the next launch searches again.
	 */
	private void recordAppFileDirectory(String defaultFilesDir, String path) {
		File testFile = new File(defaultFilesDir, APP_FILE_DIRECTORY_STAMP);
		FileWriter writer;
		try {
			writer = new FileWriter(testFile);
			writer.write(path);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String APP_FILE_DIRECTORY_STAMP = "messiah_app_file_directory";
	/**
	 * 1 GiB, 1,073,741,824 bytes, the free space that makes the external files directory
	 * acceptable without a volume search.
	 */
	private static long EXPECT_FREE_SPACE = 1 * 1024 * 1024 * 1024L;

	/**
	 * Measures free space on primary external storage. Any exception leaves 0, so the result is
	 * false for every positive expected size.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean checkExternalStorageEnough(long expected) {
		long available = 0;
		try {
			File root = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(root.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				available = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
			} else {
				available = (long) sf.getAvailableBlocks() * sf.getBlockSize();
			}
		} catch (Exception e) {}
		return available >= expected;
	}

	/**
	 * Returns the bytes free to the app on the volume holding path, using the long getters from
	 * API 18 on. An exception, for example a nonexistent path, yields 0, which
	 * locateAppFileDirectory treats as the least space.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private long getVolumeSize(String path) {
		long available = 0;
		try {
			StatFs sf = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				available = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
			} else {
				available = (long) sf.getAvailableBlocks() * sf.getBlockSize();
			}
		} catch (Exception e) {}
		return available;
	}

	/**
	 * Stops light sensor updates and orientation tracking while paused; onResume turns both back
	 * on.
	 */
	@Override
	protected void onPause(){
		Log.d(TAG, "native activity onPause");
		super.onPause();
		channel.OnPause();
		sensorManager.unregisterListener(this);
		mOrientationListener.disable();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "native activity onStart");
		super.onStart();
		channel.onStart();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "native activity onRestart");
		super.onRestart();
		channel.onRestart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "native activity onStop");
		super.onStop();
		channel.onStop();
	}

	/**
	 * System.exit ends the process after cleanup, so static state such as instance and the cached
	 * directory never carries over to a new activity.
	 */
	@Override
	protected void onDestroy(){
		Log.d(TAG, "native activity onDestroy");
		super.onDestroy();
		mOrientationListener.disable();
		gamesdk.destroy();
		System.exit(0);
	}

	/**
	 * Re-registers the light sensor at normal rate and restores the bar flags that the system may
	 * have reset while the activity was away.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "native activity onResume");
		super.onResume();
		channel.onResume();
		this.setNavigationBarVisibility();
		sensorManager.registerListener(this, illuminanceSensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}

	/**
	 * Photo gets the first chance at the result; Channel sees it only when Photo returns false.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "native activity onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
		if (!photo.onActivityResult(requestCode, resultCode, data)) {
			channel.onActivityResult(requestCode, resultCode, data);
		}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "native activity onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		channel.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			this.setNavigationBarVisibility();
		}
	}

	/**
	 * Platform receives the stored orientation code rather than one derived from config, and the
	 * splash dialog is refreshed only for landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.d(TAG, "native activity onConfigurationChanged");
		super.onConfigurationChanged(config);
		channel.onConfigurationChanged(config);
		Platform.SetScreenOrientation(getScreenOrientation());
		int orientation = config.orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			SplashDialog.onConfigurationChanged(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "native activity onAccuracyChanged");
	}

	/**
	 * Only light sensor events are handled; values[0] of a light sensor is the illuminance in lux.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG, "native activity onSensorChanged");
		if (event.sensor == illuminanceSensor) {
			platform.setIlluminance(event.values[0]);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "native activity onNewIntent");
		super.onNewIntent(intent);
		channel.onNewIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "native activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		channel.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "native activity onBackPressed");
		super.onBackPressed();
		channel.onBackPressed();	
	}

	/**
	 * Channel always sees the result first. The first grant result is then reported under its
	 * short name, and an empty result array, such as from a cancelled request, counts as denied.
	 * Unknown request codes reach only Channel.
	 */
	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
		if (requestCode == REQUEST_RECORDING) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for recording permission request.");
			Platform.OnRequestPermissionsResult("RECORD", result);
		} else if (requestCode == REQUEST_CAMERA) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for camera permission request.");
			Platform.OnRequestPermissionsResult("CAMERA", result);
		} else if (requestCode == REQUSET_STORAGE) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for stogage permission request.");
			Platform.OnRequestPermissionsResult("STORAGE", result);
		}
	}

	//platform functions
	static void requestPermission(String permission) {
		// Short names map to the platform permission and request code. Any other string is used as
		// the permission name itself with code 0, the recording code, so its async result is
		// reported as "RECORD". An already granted permission is reported synchronously.
		int requestCode = 0;
		String key = permission;
		if (permission.equals("RECORD")) {
			permission = Manifest.permission.RECORD_AUDIO;
			requestCode = REQUEST_RECORDING;
		} else if (permission.equals("CAMERA")) {
			permission = Manifest.permission.CAMERA;
			requestCode = REQUEST_CAMERA;
		} else if (permission.equals("STORAGE")) {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			requestCode = REQUSET_STORAGE;
		}
		if (queryPermission(permission)) {
			// Reports the name the caller passed in, as the async path reports "RECORD",
			// "CAMERA" or "STORAGE".
			Platform.OnRequestPermissionsResult(key, PackageManager.PERMISSION_GRANTED);
			Log.d(TAG, "native activity requestCameraPermission: PERMISSION_GRANTED");
		} else {
			Log.d(TAG, "native activity request CameraPermission: not PERMISSION_GRANTED");
			if (ActivityCompat.shouldShowRequestPermissionRationale(instance, permission)) {
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: YES");
				ActivityCompat.requestPermissions(instance, new String[]{permission}, requestCode);
			} else {
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: NO");
				ActivityCompat.requestPermissions(instance, new String[]{permission}, requestCode);
			}
		}
	}

	/**
	 * Accepts the short names or full permission strings. It returns true without checking on
	 * devices below M or when the app targets below M, where permissions are granted at install.
	 */
	static boolean queryPermission(String permission) {
		if (permission.equals("RECORD")) {
			permission = Manifest.permission.RECORD_AUDIO;
		} else if (permission.equals("CAMERA")) {
			permission = Manifest.permission.CAMERA;
		} else if (permission.equals("STORAGE")) {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		boolean permitted = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M) {
		} else if (ActivityCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED) {
			permitted = false;
		}
		return permitted;
	}

	// patcher function
	public void onClickPatchRepair(View target) {
		// Runs when the repair view is clicked and only forwards the click to Platform.
		Log.d(TAG, "onClickPatchRepair");
		Platform.OnPatcherRepair();
	}

	/**
	 * Carries the text to the UI thread so showPatcherHint can be called from any thread.
	 */
	public static class ShowPatcherHintRunnable implements Runnable {
		String _tip;
		String _progress;
		public ShowPatcherHintRunnable(String tip, String progress) {
			_tip = tip;
			_progress = progress;
		}
		@Override
		public void run() {
			SplashDialog.showPatcherHint(_tip, _progress);
		}
	}

	static void showPatcherHint(String tip, String progress) {
		instance.runOnUiThread(new ShowPatcherHintRunnable(tip,progress));
	}

	/**
	 * Dismisses any earlier patcher alert before building a new one, so at most one is on screen.
	 * Confirm reports 1. Style 0 adds a cancel button reporting 0; any other style makes the
	 * dialog not cancelable by the back key, and touches outside never close it.
	 */
	public static class ShowPatcherAlertRunnable implements Runnable {
		String _msg;
		String _title;
		public ShowPatcherAlertRunnable(String msg, String title) {
			_msg = msg;
			_title = title;
		}
		@Override
		public void run() {
			if (alertdialog != null) {
				alertdialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(instance, R.style.MessiahAlertDialogStyle);
			builder.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Platform.OnPatcherAlert(1);
				}
			});
			if (MessiahNativeActivity.alertStyle == 0) {
				builder.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Platform.OnPatcherAlert(0);
					}
				});
			} else {
				builder.setCancelable(false);
			}
			builder.setMessage(_msg).setTitle(_title);
			AlertDialog dialog = builder.create();
			alertdialog = dialog;
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Read and written only inside runnables posted to the UI thread; alertStyle is read when the
	 * alert is built, so set it before calling showPatcherAlert.
	 */
	private static AlertDialog alertdialog;
	private static int alertStyle;
	static void showPatcherAlert(String msg, String title) {
		instance.runOnUiThread(new ShowPatcherAlertRunnable(msg,title));
	}

	/**
	 * Clears the reference as well, so a later alert does not try to dismiss a closed dialog.
	 */
	static void closePatcherAlert() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (alertdialog != null) {
					alertdialog.dismiss();
					alertdialog = null;
				}
			}
		});
	}

	static void setPatcherAlertStyle(int style) {
		alertStyle = style;
	}

	public static class ShowPatcherRepairRunnable implements Runnable {
		String _tip;
		public ShowPatcherRepairRunnable(String tip) {
			_tip = tip;
		}
		@Override
		public void run() {
			SplashDialog.showPatcherRepair(_tip);
		}
	}

	static void showPatcherRepair(String tip) {
		instance.runOnUiThread(new ShowPatcherRepairRunnable(tip));
	}

	/**
	 * Takes space-separated millisecond values for Vibrator's pattern, which alternates wait and
	 * vibrate starting with a wait; -1 means play once. For example, "0 100 50 200" vibrates 100
	 * ms, pauses 50 ms, then vibrates 200 ms. Any value that does not parse, including an empty
	 * string, makes the call do nothing.
	 */
	static void vibrate(String description) {
		try {
			String[] patterns = description.split(" ");
			if (patterns.length < 1) {
				return;
			}
			Vibrator v = (Vibrator) instance.getSystemService(Service.VIBRATOR_SERVICE);
			long[] patterns2 = new long[patterns.length];
			for (int i = 0; i < patterns.length; ++i) {
				patterns2[i] = Long.parseLong(patterns[i]);
			}
			v.vibrate(patterns2, -1);
		} catch (Exception e) {}
	}

	private static final String OBB_PATH_PREFIX = "/Android/obb/";

	static String getAdvertisingId() {
		return channel.getAdvertisingId();
	}

	/**
	 * Hashes the first signing certificate with SHA-1 and encodes it with Base64.DEFAULT, which
	 * ends the text with a newline. Any failure returns an empty string.
	 */
	static String getSignature() {
		try {
			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(info.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.DEFAULT);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Multi-window mode exists from API 24, so earlier devices and any exception give false.
	 */
	public static boolean isGameInMultiWindowMode() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return false;
			}
			return instance.isInMultiWindowMode();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when the package manager reports the system feature named here.
	 */
	public static boolean isChromeBook() {
		return instance.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") ? true : false;
	}
}
