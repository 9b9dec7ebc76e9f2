/*
 * Turns a ShareInfo whose image or video field holds several semicolon-separated paths into
 * content URIs, then opens a send intent for them. The static hasMultiImageOrVideoPaths decides
 * whether a ShareInfo belongs here. An instance then runs as an AsyncTask: onPreExecute shows a
 * cancelable progress dialog, doInBackground downloads remote images or checks local files and
 * wraps each one in a FileProvider URI, and onPostExecute builds the intent, picks the target
 * package and starts it. Failures reach SdkNGShareCompat through shareFinished(false), and a
 * started share is marked with setmShareStarted(true). The canceled flag is shared between the
 * dialog's cancel listener and onPostExecute.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MultiImagePathsHandler extends AsyncTask<Void, Integer, ArrayList<Uri>> {

    /**
     * Maps a share channel code to the content types that may use multi-path sharing. Only codes
     * 313 and 314 are present, and 313 accepts images only. The map is filled once in the static
     * block and only read afterwards.
     */
    private static final HashMap<Integer, HashSet<String>> supportMultiPathMap = new HashMap<>();

    static {
        supportMultiPathMap.put(313, new HashSet<>(
                Collections.singletonList(
                        "TYPE_IMAGE"
                )
        ));

        supportMultiPathMap.put(314, new HashSet<>(
                Arrays.asList(
                        "TYPE_IMAGE",
                        "TYPE_VIDEO"
                )
        ));
    }

    private static final String TAG = MultiImagePathsHandler.class.getSimpleName();

    /**
     * Held weakly so a pending task does not keep the Activity alive. get() may return null once
     * the context is collected, and onPostExecute then returns without any callback.
     */
    private final WeakReference<Context> contextRef;
    private final ShareInfo shareInfo;
    private final WeakReference<SdkNGShareCompat> sdkNGShareCompatRef;

    /**
     * Stays null when the context was already gone in onPreExecute, which is why it is
     * null-checked before dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Set on the UI thread by the dialog's cancel listener and read in onPostExecute. A user
     * cancel, already reported as a failed share, therefore never launches the intent.
     */
    private boolean canceled = false;

    /**
     * Like any AsyncTask, an instance can be executed only once, so a new handler is needed for
     * each share.
     */
    public MultiImagePathsHandler(Context context, ShareInfo shareInfo, SdkNGShareCompat sdkNGShareCompat) {
        this.contextRef = new WeakReference<>(context);
        this.shareInfo = shareInfo;
        this.sdkNGShareCompatRef = new WeakReference<>(sdkNGShareCompat);
    }

    /**
     * Both conditions must hold: the channel's set must contain the type (an exact, case-sensitive
     * match), and the matching field must contain a ';'. Channel 314 with TYPE_VIDEO and videoUrl
     * "a.mp4;b.mp4" gives true. Channel 313 with TYPE_VIDEO gives false, since that type is not in
     * its set. TYPE_IMAGE with a single path and no ';' gives false, as does any channel missing
     * from the map.
     */
    public static boolean hasMultiImageOrVideoPaths(ShareInfo shareInfo) {
        HashSet<String> typeSet = supportMultiPathMap.get(shareInfo.getShareChannel());
        return !(
                typeSet == null ||
                !typeSet.contains(shareInfo.getType())
        ) && (
                (        // 图片的多路径分享
                        "TYPE_IMAGE".equalsIgnoreCase(shareInfo.getType()) &&
                        (
                                shareInfo.getImage() != null &&
                                shareInfo.getImage().contains(";")
                        )
                 ) || (  // 视频的多路径分享
                        "TYPE_VIDEO".equalsIgnoreCase(shareInfo.getType()) &&
                        (
                                shareInfo.getVideoUrl() != null &&
                                shareInfo.getVideoUrl().contains(";")
                        )
                ));
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. Without a live context no dialog is shown,
        // but the task still runs.
        Context context = contextRef.get();
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            // The back key can still cancel the dialog, since cancelable is left at its default,
            // but a touch outside it cannot.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    UniSdkUtils.w(TAG, "onCancel");
                    canceled = true;
                    // cancel(true) interrupts the background thread. The failure is reported right
                    // here, not in onPostExecute.
                    cancel(true);
                    SdkNGShareCompat sdkNGShareCompat = sdkNGShareCompatRef.get();
                    if(sdkNGShareCompat != null) {
                        sdkNGShareCompat.shareFinished(false);
                    }
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... params) {
        try {
            UniSdkUtils.i(TAG, "doInBackground");
            ArrayList<Uri> fileUris = new ArrayList<>();
            String msgType = shareInfo.getType();
            String[] imagePaths;
            // The type chooses which field holds the paths. Any other type ends the task with
            // null, which onPostExecute reports as a failed share.
            if("TYPE_IMAGE".equalsIgnoreCase(msgType)) { // 图片的多路径
                // String.split drops trailing empty pieces, so "a.png;" yields one path and ";"
                // yields none. ";a.png" yields an empty first path, which then fails the
                // local-file check.
                imagePaths = shareInfo.getImage().split(";");
            } else if("TYPE_VIDEO".equalsIgnoreCase(msgType)) { // 视频的多路径
                imagePaths = shareInfo.getVideoUrl().split(";");
            } else {
                UniSdkUtils.i(TAG, "doInBackground -> invalid type");
                return null;
            }
            Context context = contextRef.get();
            // One failed entry aborts the whole batch by returning null, so either every path
            // becomes a URI or nothing is shared.
            for(String filePath : imagePaths) {
                // Only image paths may be remote; a remote video entry fails the batch.
                if (filePath.startsWith("http") || filePath.startsWith("ftp")) {   // http/ftp
                    if("TYPE_VIDEO".equalsIgnoreCase(msgType)) {
                        UniSdkUtils.e(TAG, "doInBackground -> only local video path allowed");
                        return null;
                    }
                    UniSdkUtils.i(TAG, "doInBackground -> http image, download");
                    File file = null;
                    Bitmap bitmap = null;
                    FileOutputStream outputStream = null;
                    boolean hasError = false;
                    try {
                        file = new File(context.getExternalFilesDir(null), "cached_" + System.currentTimeMillis() + getSuffix(shareInfo.getImage()));
                        UniSdkUtils.d(TAG, "doInBackground -> file path: " + file.getAbsolutePath());
                        URL url = new URL(filePath);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        //设置可以从流中读取数据
                        connection.setDoInput(true);
                        //连接服务器
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        // Whatever the source format, the image is decoded and re-encoded as PNG,
                        // where the quality value of 100 has no effect. If the response is not a
                        // decodable image, decodeStream returns null and compress throws; that is
                        // caught here and fails the batch.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        outputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                    } catch (Exception e) {
                        hasError = true;
                        if (UniSdkUtils.isDebug) {
                            e.printStackTrace();
                        }
                        UniSdkUtils.e(TAG, "execute -> e: " + e.getMessage());
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    if (hasError) {
                        return null;
                    }

                    // The authority is the package name plus ".compat.fileprovider" and must match
                    // a FileProvider declared by the app. getUriForFile throws for a file outside
                    // that provider's configured paths, and the outer catch turns this into null.
                    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".compat.fileprovider", file);
                    fileUris.add(fileUri);
                } else {    // local
                    File file = new File(filePath);
                    // A missing or zero-length local file fails the batch. Valid local files are
                    // shared in place without being copied.
                    if(!file.exists() || file.length() <= 0) {
                        UniSdkUtils.e(TAG, "doInBackground -> " + filePath + " is invalid");
                        return null;
                    }
                    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".compat.fileprovider", file);
                    fileUris.add(fileUri);
                }
            }
            return fileUris;
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "execute -> e: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> arrayList) {
        try {
            if(progressDialog != null) {
                // The dialog is dismissed first so it never outlives the task, whichever branch
                // follows.
                progressDialog.dismiss();
            }
            if (canceled) {
                return;
            }
            SdkNGShareCompat sdkNGShareCompat = sdkNGShareCompatRef.get();
            // A null result from any failure above, or an empty list such as the one a lone ";"
            // produces, is reported as a failed share.
            if (arrayList == null || arrayList.size() == 0) {
                if (sdkNGShareCompat != null) {
                    sdkNGShareCompat.shareFinished(false);
                }
                return;
            }
            Context context = contextRef.get();
            // If the context or the share compat object has been collected, nothing is started and
            // no callback is sent.
            if (context == null || sdkNGShareCompat == null) {
                return;
            }

            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            String title = shareInfo.getTitle();
            intent.putExtra(Intent.EXTRA_TITLE, title);

            String desc = shareInfo.getDesc();
            intent.putExtra(Intent.EXTRA_SUBJECT, desc);
            // FLAG_ACTIVITY_NEW_TASK lets the share target start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 设置mimetype

            String msgType = shareInfo.getType();
            // Only TYPE_IMAGE and TYPE_VIDEO reach this point, because doInBackground returns null
            // for any other type.
            if ("TYPE_IMAGE".equalsIgnoreCase(msgType)) {
                intent.setType("image/*");
            } else if ("TYPE_VIDEO".equalsIgnoreCase(msgType)) {
                intent.setType("video/*");
            }
            // A single URI goes out as ACTION_SEND with one EXTRA_STREAM and plain text. Two or
            // more use ACTION_SEND_MULTIPLE with the URI list, and the text is wrapped in a
            // one-element string list.
            if (arrayList.size() == 1) { // 只有一个多媒体
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, arrayList.get(0));
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo.getText());
            } else { // 有多个多媒体
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
                ArrayList<String> extraTexts = new ArrayList<>(1);
                extraTexts.add(shareInfo.getText());
                intent.putExtra(Intent.EXTRA_TEXT, extraTexts);
            }

            int shareChannel = shareInfo.getShareChannel();
            // PackageTable supplies, per channel, the candidate package names, a display name for
            // the market fallback and an optional activity class name.
            List<String> packageSet = PackageTable.getPackageSet(shareChannel);
            String appName = PackageTable.getAppName(shareChannel);
            String className = PackageTable.getClassName(shareChannel);

            String packageName = null;
            UniSdkUtils.i(TAG, "appName=" + appName + " / className=" +className+" / packageNameList="+packageSet);
            // Candidates are tried in list order. The first installed one becomes the target,
            // through setPackage or, when a class name is given, setClassName, and it gets read
            // permission on every URI so it can open the FileProvider content. The first listed
            // package is kept in packageName for the market fallback.
            if(packageSet != null) {
                // maybe contains multi packages
                boolean targetInstalled = false;
                for (String packageStr : packageSet) {
                    if(packageName == null) {
                        packageName = packageStr;
                    }
                    if (AppPackageUtil.hasPackageInstalled(context, packageStr)) {
                        UniSdkUtils.i(TAG, "has installed");
                        targetInstalled = true;
                        if(TextUtils.isEmpty(className)) {
                            intent.setPackage(packageStr);
                        } else {
                            intent.setClassName(packageStr, className);
                        }
                        if(!"TYPE_LINK".equalsIgnoreCase(shareInfo.getType())) { // 授予链接读取权限
                            for (Uri uri: arrayList) {
                                context.grantUriPermission(packageStr, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        break;
                    }
                }
                // When no listed package is installed, the failure is reported and the market jump
                // is offered for the first listed package. An empty list leaves packageName null,
                // so this step is skipped and the intent goes out with no package restriction.
                if(!targetInstalled && !TextUtils.isEmpty(packageName)) {
                    UniSdkUtils.i(TAG, "app for sharing is not installed?");
                    sdkNGShareCompat.shareFinished(false);
                    MarketJumper.onNoAppInstalledProcess((Activity)context, appName, packageName);
                    return;
                }
            } else if(99 == shareChannel) {
                UniSdkUtils.i(TAG, "no specific package");
            } else {
                UniSdkUtils.e(TAG, "no package list");
                // Any other channel without a package list is pinned to this fixed package name,
                // so only an app with exactly that package can match.
                intent.setPackage("has.no.this.package");
            }

            // getIdentifier returns 0 when the host app defines no app_name string, and the fixed
            // English title is then used.
            int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            String shareDialogTitle;
            if (appNameId == 0) {
                shareDialogTitle = "Share to ...";
            } else {
                shareDialogTitle = context.getString(appNameId);
            }
            try {
                // Without a class name a chooser with that title is shown; with one, the intent is
                // started directly. REQ_CODE_COPY is the request code under which the result
                // returns to the Activity. The context is cast to Activity here and at the market
                // jump, so it must be one.
                if(TextUtils.isEmpty(className)) { // 如无 className, 打开 Chooser
                    ((Activity) context).startActivityForResult(
                            Intent.createChooser(intent, shareDialogTitle),
                            SdkNGShareCompat.REQ_CODE_COPY);
                } else {
                    ((Activity) context).startActivityForResult(intent,
                            SdkNGShareCompat.REQ_CODE_COPY);
                }
                // Set only after the start call returns without throwing. A throw, for example
                // when no activity matches a direct intent, is reported as a failed share instead.
                sdkNGShareCompat.setmShareStarted(true);
            } catch (Throwable e) {
                UniSdkUtils.e(TAG, "" + e.getMessage());
                sdkNGShareCompat.shareFinished(false);
            }
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "onPostExecute -> e: " + e.getMessage());
        }
    }

    /**
     * Returns the extension of the last path segment, dot included, for naming a downloaded file.
     */
    private static String getSuffix(String url) {
        // Null or empty input gives no suffix at all, not ".jpg".
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int index = url.lastIndexOf(".");
        String suffix = ".jpg";
        // The '.' must not be the first character. With no '.' after the last '/' the suffix falls
        // back to ".jpg", e.g. "x/pic.png" gives ".png" and "x.com/pic" gives ".jpg".
        if (index > 0 && index > url.lastIndexOf("/") && index < url.length()) {
            suffix = url.substring(index);
        }
        return suffix;
    }
}
