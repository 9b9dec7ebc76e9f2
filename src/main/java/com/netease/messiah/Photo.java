/*
 * Lets native code ask the user for a picture from the camera or the gallery, has it cropped, then
 * shrinks and re-encodes it as a JPEG and reports the saved path and size through a native
 * callback. The constructor stores the activity and the static instance and derives the camera
 * request code. initPath must run after construction and before selectPhoto: it creates the
 * folders and chooses the capture and crop files, and m_enable stays false if it does not succeed.
 * The host activity must forward its results to onActivityResult, which chains the camera or
 * gallery result into a crop activity and the crop result into decoding, scaling, writing the file
 * and the callback.
 */
package com.netease.messiah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import com.netease.hyxd.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照选图
 */
public class Photo {
    // 实例
    public static Photo instance = null;
    // 上下文
    private static Activity m_activity = null;
    // 可选择路径
    private String m_pick_root = null;
    // 照片文件
    private File m_captureFile = null;
    /**
     * Crop output file in the app cache directory; like m_captureFile, only initPath assigns it,
     * and it stays null until initPath succeeds.
     */
    private File m_cropFile = null;
    // 是否可用
    private boolean m_enable = false;
    // 是否正方形
    private boolean m_asSquare = true;
    // 压缩宽度
    private int m_maxWidth = 1024;
    // 压缩高度
    private int m_maxHeight = 1024;

    // 静态初始化
    static {
        // 加载库
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        // The native methods at the end of the class bind to code in these libraries; if any
        // library is missing, System.loadLibrary throws UnsatisfiedLinkError and the class fails
        // to initialize.
        System.loadLibrary("Game");
    }

    /**
     * Each construction overwrites both statics, so the newest Photo and its activity are the ones
     * that initPath, getInstance and the dialog use.
     */
    public Photo(Activity activity) {
        // 当前上下文
        m_activity = activity;
        // 初始化实例
        instance = this;
        // 根据实例的id(Hash值取绝对值)生成请求id
        REQUEST_CAPTURE = Math.abs(hashCode());
        Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", REQUEST_CAPTURE));
        // API24以上关闭检测FileUri暴露
        if (Build.VERSION.SDK_INT >= 24 && 
            m_activity.getApplicationInfo().targetSdkVersion >= 24) {
            detectFileUriExposure();
        }
    }

    // 获取实例
    public static Photo getInstance() {
        Log.d("Messiah Photo", "getInstance");
        // Before any Photo is constructed this returns null and only logs it, so callers must
        // check the result.
        if (instance == null) {
            Log.d("Messiah Photo", "instance is null");
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public void detectFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VmPolicy built from a fresh builder, replacing the process-wide VM policy.
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    // 初始化
    public void initialize() {
        // 注册Native回调
        NativeRegisterClass();
    }

    // 初始化路径
    public static void initPath(String path) {
        // Static, but it dereferences instance, so a Photo must already exist. It sets enabled
        // first and clears the flag if either directory cannot be created.
        instance.m_enable = true;
        // 根目录
        instance.m_pick_root = path + "/LocalData/capture_img";
        Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", instance.m_pick_root));
        // 根文件夹
        File dirFile = new File(instance.m_pick_root);
        // The result of mkdirs is ignored; existence is checked again afterwards to decide
        // success.
        if (!dirFile.exists()) {
            // 创建文件夹
            dirFile.mkdirs();
            if (!dirFile.exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", dirFile.getPath()));
            }
        }
        // The cache directory holds the crop output, so it must exist as well for the feature to
        // be enabled.
        if (!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
            if (!m_activity.getCacheDir().exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", m_activity.getCacheDir().getPath()));
            }
        }
        // 目标文件
        if (instance.m_enable) {
            // The file names are fixed, so each new request reuses and overwrites the same two
            // files.
            instance.m_captureFile = new File(dirFile, "messiah_capture.jpg");
            instance.m_cropFile = new File(m_activity.getCacheDir(), "cropped");
        }
    }

    // 设置裁剪最大尺寸
    public void setMaxClipSize(int width, int height) {
        // Non-positive sizes are ignored and the previous limits are kept, 1024 by 1024 unless
        // changed.
        if (width > 0 && height > 0) {
            m_maxWidth = width;
            m_maxHeight = height;
        }
    }

    // 请求照片
    public void selectPhoto(boolean asSquare) {
        Log.d("Messiah Photo", String.format("Photo selectPhoto"));
        // 本地相册根目录不存在
        if (!m_enable) { 
            // When initPath failed or was never run, the native side gets an empty path and zero
            // sizes at once, and no dialog is shown.
            OnGetPhotoPathCallback("", 0, 0);
            return;
        }
        // 是否为正方形
        m_asSquare = asSquare;
        // 选择对话框
        final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
            .setTitle(R.string.messiah_pick_image)
            .setIcon(R.drawable.ic_launcher)
            .setCancelable(false)
            .setPositiveButton(R.string.messiah_pick_from_camera, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The camera app writes the full image into m_captureFile through
                    // EXTRA_OUTPUT, and its result returns with REQUEST_CAPTURE.
                    if (!m_captureFile.exists()) {
                        m_captureFile.getParentFile().mkdirs();
                    }
                    Uri saveUri = Uri.fromFile(m_captureFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
                    Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
                    m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
                }
            })
            .setNeutralButton(R.string.messiah_pick_from_library, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
                    // Opens a gallery picker whose result arrives with Crop.REQUEST_PICK and
                    // carries the chosen image Uri.
                    Crop.pickImage(m_activity);
                }
            })
            .setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
                // Cancelling makes no native callback, so the caller receives no result at all in
                // this case.
                public void onClick(DialogInterface dialog, int which) {
                    // 默认直接Dismiss
                }
            });
        // Showing the dialog is posted to the UI thread. Old crop and capture files are deleted
        // first, so the exists() checks in onActivityResult refer only to files from this attempt.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_cropFile.exists()) {
                    m_cropFile.delete();
                }
                if (m_captureFile.exists()) {
                    m_captureFile.delete();
                }
                builder.create().show();
            }
        });
    }

    // 计算图片解压采样大小
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Worked case: a 4000x3000 image with a request of 1024x1024 gives halves of 2000 and
        // 1500. A factor of 2 still leaves 1000 and 750 in that comparison... no: 1500/1 and
        // 2000/1 pass, so the factor becomes 2, then 750 fails, so 2 is returned and the decode is
        // about 2000x1500.
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Sampling happens only when both sides exceed the request; if only one side is larger,
        // the factor stays 1.
        if (height > reqHeight && width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("Messiah Photo", String.format("inSampleSize: %d", inSampleSize));
        return inSampleSize;
    }

    // 自适应长宽比
    public static Crop cropWithAspect(final Context context, final Uri sourceUri,
            Crop crop) throws IOException {
        // Decode bitmap options only.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
        // allocates no pixels. The crop box then keeps the image's own aspect ratio.
        InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        crop = crop.withAspect(options.outWidth, options.outHeight);
        return crop;
    }

    // 解压并采样处理图片
    public static Bitmap decodeSampledBitmapFromUri(Context context, final Uri sourceUri, 
            final int reqWidth, final int reqHeight) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The stream is opened twice because the bounds pass consumes the first one.
        final InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final InputStream inputStream2 = context.getContentResolver().openInputStream(sourceUri);
        // This may return null for data that cannot be decoded; the crop branch checks for that.
        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
        inputStream2.close();
        return bitmap;
    }

    /**
     * Field initializers run before the constructor body, so the constructor's hash-based value
     * always replaces this 1.
     */
    private int REQUEST_CAPTURE = 1;

    // 选择结果
    public boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Returns true for each of the three handled request codes, whatever the result code, so
        // the host knows the result was consumed.
        boolean result = false;
        if (requestCode == REQUEST_CAPTURE) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Start a Crop Activity
                Log.d("Messiah Photo", String.format("Photo CAPTURE: " + 
                    m_captureFile.getAbsolutePath() + "; " +
                    m_cropFile.getAbsolutePath()));
                try {
                    // The camera result intent is not used; the image is read from the file the
                    // camera wrote.
                    if (m_captureFile.exists() && m_cropFile != null) {
                        Uri sourceUri = Uri.fromFile(m_captureFile);
                        Uri destinationUri = Uri.fromFile(m_cropFile);
                        if (sourceUri != null && destinationUri != null) {
                            Crop crop = new Crop(sourceUri).output(destinationUri);
                            if (crop != null) {
                                // A square box is used if requested; otherwise the box follows the
                                // source image's width to height ratio.
                                if (m_asSquare) {
                                    crop = crop.asSquare();
                                } else {
                                    crop = cropWithAspect(m_activity, sourceUri, crop);
                                }
                            }
                            if (crop != null) {
                                // Starts the crop activity, which writes to m_cropFile and reports
                                // back with Crop.REQUEST_CROP.
                                crop.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures here are only printed; no native callback follows, so the caller
                    // gets no result.
                    e.printStackTrace();
                }
            }
            result = true;
        } else if (requestCode == Crop.REQUEST_PICK) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == android.app.Activity.RESULT_OK) {
                Log.d("Messiah Photo", String.format("Photo PICK: " + m_cropFile.getAbsolutePath()));
                // 点击确定
                try {
                    if (m_cropFile != null && data != null) {
                        // The picker returns the chosen image as a Uri in the intent data, read
                        // through the content resolver.
                        Uri sourceUri = data.getData();
                        Uri destinationUri = Uri.fromFile(m_cropFile);
                        if (sourceUri != null && destinationUri != null) {
                            Crop crop = new Crop(sourceUri).output(destinationUri);
                            if (crop != null) {
                                if (m_asSquare) {
                                    crop = crop.asSquare();
                                } else {
                                    crop = cropWithAspect(m_activity, sourceUri, crop);
                                }
                            }
                            if (crop != null) {
                                crop.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = true;
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == android.app.Activity.RESULT_OK) {
                // 返回路径
                try {
                    // The crop output Uri points at m_cropFile, the destination set when cropping
                    // started.
                    Uri outputUri = Crop.getOutput(data);
                    // 获取结果
                    Bitmap bitmap = decodeSampledBitmapFromUri(m_activity,
                                            outputUri, m_maxWidth, m_maxHeight);
                    if (bitmap == null) {
                        // An image that cannot be decoded ends here without a native callback.
                        return true;
                    }
                    // 文件
                    File outputFile = new File(m_pick_root, "photo.jpg");
                    // 存在则删除
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    // 路径
                    String path = outputFile.getAbsolutePath();
                    int originWidth = bitmap.getWidth();
                    int originHeight = bitmap.getHeight();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d", originWidth, originHeight, 
                        Build.VERSION.SDK_INT < 12 ? 
                            bitmap.getRowBytes() * bitmap.getHeight() :
                            bitmap.getByteCount()));
                    // Both sides are scaled by one factor, so an image larger than a limit is
                    // shrunk to fit within the max width and height with its aspect ratio kept.
                    double ratio = Math.min(1.0, Math.min((double)m_maxWidth / originWidth, (double)m_maxHeight / originHeight));
                    // Worked case: a 2000x1500 bitmap with 1024x1024 limits gives ratio min(0.512,
                    // 0.683) = 0.512 and an output of 1024x768. An 800x600 bitmap has ratio 1.0
                    // and stays 800x600. The max with 1 keeps both sizes positive for
                    // createScaledBitmap.
                    int scaleWidth = Math.max(1, (int)Math.round(originWidth * ratio));
                    int scaleHeight = Math.max(1, (int)Math.round(originHeight * ratio));
                    int quality = 100;
                    // Quality falls linearly from 100 at 256*256 pixels to 70 at
                    // maxWidth*maxHeight pixels and is clamped to 70..100. For 1024x768 within
                    // 1024x1024 the factor is 1 - 0.3 * 720896 / 983040, about 0.78, giving a
                    // quality near 78. Limits of 256 or less keep 100 and avoid a zero divisor.
                    if (m_maxWidth > 256 && m_maxHeight > 256) {
                        int maxSize = m_maxWidth * m_maxHeight;
                        double scaleRate = 0.3 / (double)(maxSize - 256 * 256);
                        double currentSize = (double)scaleWidth * (double)scaleHeight;
                        quality = (int)(Math.min(1.0, Math.max(0.7, (256 * 256 - currentSize) * scaleRate + 1.0)) * 100.0);
                    }
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                    // 释放
                    if (bitmap != null && !bitmap.equals(scaledBitmap) && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // 输出流
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    // 释放
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }
                    // log
                    Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d",
                            path, scaleWidth, scaleHeight, quality,
                            fos.getChannel().size()));                    
                    // 关闭文件
                    fos.close();
                    // 回调原生函数
                    OnGetPhotoPathCallback(path, scaleWidth, scaleHeight);
                    // 删除文件
                    if (m_captureFile.exists()) {
                        // The temporary files are removed only after a successful save.
                        m_captureFile.delete();
                    }
                    if (m_cropFile.exists()) {
                        m_cropFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // A crop error is logged with no callback to native code.
                Log.d("Messiah Photo", String.format("Photo Crop Error: " + 
                                        Crop.getError(data).getMessage()));
            }
            result = true;
        }
        return result;
    }

    // 获取路径回调
    public static native void OnGetPhotoPathCallback(String path, int width, int height);

    // 初始化native回调
    public static native void NativeRegisterClass();
}
