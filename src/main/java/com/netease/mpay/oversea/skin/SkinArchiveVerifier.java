/*
 * Reads a skin APK's package name and version name through PackageManager. It accepts the archive
 * only when three checks pass: the manifest is signed by a certificate whose digest, in hex,
 * matches one of two fixed values; that same certificate signs every entry outside META-INF; and
 * the version name equals "2.4.0". Any failure while reading the archive or its signatures counts
 * as a rejection.
 */
package com.netease.mpay.oversea.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.data.codec.ByteCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SkinArchiveVerifier {
    String packageName;
    /**
     * Compared case-insensitively against the hex form of ByteCodec.digest taken over each encoded
     * certificate.
     */
    private static final String[] signatureHashes =
            new String[]{"d88039b97a993573bb6a2eccefbbe205", "e54eb91a3c7e3493bf3fa0d739dd56f3"};
    String versionName;
    /**
     * getPackageArchiveInfo returns null for an archive it cannot parse. The exception that
     * follows leaves both names null, and isValidSkin then fails on the version check.
     */
    public SkinArchiveVerifier(Context ctx, String skinPath) {
        PackageManager pm = ctx.getPackageManager();
        try{
            PackageInfo pi = pm.getPackageArchiveInfo(skinPath, PackageManager.GET_ACTIVITIES);
            this.packageName = pi.packageName;
            this.versionName = pi.versionName;
        }catch (Throwable error){
            Logger.logError(error);
            this.packageName = null;
            this.versionName = null;
        }
        Logger.log("skin version:"
                + this.versionName
                + ", packagename:"
                + this.packageName);
    }

    /**
     * Any exception, including one raised while reading an entry whose contents do not match its
     * signature, lands in the catch and yields false.
     */
    private static boolean hasValidSignature(String skinPath) {
        File apk = new File(skinPath);
        if(!apk.exists()){
            return false;
        }
        try{
            JarFile jarFile = new JarFile(apk);
            JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
            if (jarEntry != null) {
                // The entry is read to its end before getCertificates because JarFile certificates
                // are available only after all of the entry's data has been read.
                byte[] readBuffer = new byte[2048];
                InputStream is = jarFile.getInputStream(jarEntry);
                while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                }
                is.close();
                java.security.cert.Certificate[] certs = jarEntry.getCertificates();
                if (certs != null) {
                    for (java.security.cert.Certificate cert : certs) {
                        byte[] encoded = cert.getEncoded();
                        if (encoded != null) {
                            Logger.log("signature:"
                                    + ByteCodec.toHex(ByteCodec.digest(encoded))
                                    );
                            String sig = ByteCodec.toHex(ByteCodec.digest(encoded));
                            // The first certificate that matches a known hash decides the result;
                            // no later certificate is tried.
                            for(String hash : signatureHashes){
                                if(sig.equalsIgnoreCase(hash)){
                                    return signsEveryEntry(jarFile, cert);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Throwable e){
        }
        return false;
    }

    /**
     * Reads each entry to its end, so that a changed one throws, and requires this signer on each;
     * META-INF holds the signature itself.
     */
    private static boolean signsEveryEntry(JarFile jarFile, java.security.cert.Certificate signer) throws IOException {
        byte[] readBuffer = new byte[2048];
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            InputStream is = jarFile.getInputStream(entry);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            is.close();
            java.security.cert.Certificate[] certs = entry.getCertificates();
            // contains relies on Certificate.equals, which compares encoded forms, so the same
            // signer read from another entry still matches.
            if (certs == null || !Arrays.asList(certs).contains(signer)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public String getVersionName(){
        return versionName;
    }

    /**
     * The signature is checked before the version, and both must pass.
     */
    public boolean isValidSkin(String skinPath){
        return SkinArchiveVerifier.hasValidSignature(skinPath)
                && TextUtils.equals("2.4.0", getVersionName());
    }

    @Nullable
    public String getPackageName(){
        return packageName;
    }


}
