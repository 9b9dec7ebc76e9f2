/*
 * Builds real skin APKs with aapt, optionally signs them with a freshly made key using keytool and
 * jarsigner, and hands them to `SkinManager` through `api.setSkinPath` or to `SkinArchiveVerifier`
 * directly. Because every generated key is new, none matches the verifier's static
 * `signatureHashes`, so skins are refused and resource ids map to themselves. The one exception is
 * a test that writes its own certificate's hash into that array by reflection and puts the old
 * value back afterwards. The tests need aapt, the framework resource APK at the fixed path and the
 * JDK's bin tools.
 */
package com.netease.mpay.oversea.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.ui.ScreenTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

/**
 * Skin archives that the test builds with aapt: none passes the signer whitelist unless a test puts
 * its own key there, so the pages keep asking for, and getting, the host's own resources.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinTest extends ScreenTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Merging stderr and reading all output before `waitFor` keeps the process from stalling on a
     * full pipe, and the output becomes the failure message when the exit code is not 0.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    /** A skin archive of this version, signed with a key of the test's own when asked. */
    private String skin(String version, boolean signed) throws Exception {
        // A new folder for each call lets several archives in one test keep separate manifests,
        // APKs and keystores.
        File manifest = new File(dir.newFolder(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.skin\" android:versionName=\"" + version + "\">"
                + permissions() + "</manifest>").getBytes());
        File apk = new File(manifest.getParentFile(), "skin.apk");
        // Linking against the framework resources lets the android: attributes in the manifest
        // resolve.
        run("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        if (signed) {
            String keys = new File(manifest.getParentFile(), "keys.p12").getPath();
            String bin = System.getProperty("java.home") + "/bin/";
            // A new key pair for each signed archive means its certificate is never on the
            // verifier's list unless a test puts it there.
            run(bin + "keytool", "-genkeypair", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "secret1",
                    "-alias", "skin", "-keyalg", "RSA", "-dname", "CN=Not on the whitelist", "-validity", "1");
            // jarsigner signs the APK in place under the alias "skin", which the whitelist test
            // reads back from the same keystore.
            run(bin + "jarsigner", "-keystore", keys, "-storepass", "secret1", apk.getPath(), "skin");
        }
        return apk.getPath();
    }

    /** A manifest of a usual size: its compiled entry is larger than 2048 bytes. */
    private static String permissions() {
        StringBuilder uses = new StringBuilder();
        // Sixty permissions with distinct names are enough to push the compiled manifest past the
        // size in the comment above.
        for (int i = 0; i < 60; i++) {
            uses.append("<uses-permission android:name=\"com.example.skin.permission.P").append(i).append("\"/>");
        }
        return uses.toString();
    }

    @Test
    public void aSkinFromAnotherSignerIsRefusedAndTheLoginHomeKeepsTheHostIds() throws Exception {
        // Three channels are given so the test can wait until all three login items are built
        // before checking the mapping.
        start("g-skin", "guest", "facebook", "nintendo");
        api.setSkinPath(skin("2.4.0", true));
        api.login(callback);
        Activity stub = next(loginPage());
        // The refusal is checked only after loading finishes, so an unfinished load is not
        // mistaken for a rejected one.
        waitFor(() -> SkinManager.getInstance().isLoadFinished());
        waitFor(() -> stub.findViewById(R.id.netease_mpay_oversea__channel_login_items) != null
                && ((ViewGroup) stub.findViewById(R.id.netease_mpay_oversea__channel_login_items)).getChildCount() == 3);
        SkinManager skins = SkinManager.getInstance();
        assertFalse(skins.isSkinActive());
        // With no active skin, `mapResourceId` returns the host id unchanged.
        assertEquals(R.id.netease_mpay_oversea__channel_login_items, skins.mapResourceId(R.id.netease_mpay_oversea__channel_login_items));
    }

    @Test
    public void theVerifierReadsTheVersionButRefusesUnsignedAndForeignArchives() throws Exception {
        start("g-skin-verify");
        // Both the unsigned and the foreign-signed archive still give their package and version,
        // yet neither is accepted.
        for (boolean signed : new boolean[]{false, true}) {
            String path = skin("2.4.0", signed);
            SkinArchiveVerifier verifier = new SkinArchiveVerifier(game, path);
            assertEquals("com.example.skin", verifier.getPackageName());
            assertEquals("2.4.0", verifier.getVersionName());
            assertFalse(verifier.isValidSkin(path));
        }
    }

    @Test
    public void aWhitelistedSignerPassesOnlyWhileEveryEntryIsSignedByIt() throws Exception {
        start("g-skin-signer");
        String path = skin("2.4.0", true);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(path).getParent() + "/keys.p12")) {
            keys.load(in, "secret1".toCharArray());
        }
        // The static whitelist is reached by reflection, and slot 0 is swapped for the hex digest
        // of this test's certificate.
        Field field = SkinArchiveVerifier.class.getDeclaredField("signatureHashes");
        field.setAccessible(true);
        String[] hashes = (String[]) field.get(null);
        String kept = hashes[0];
        hashes[0] = ByteCodec.toHex(ByteCodec.digest(keys.getCertificate("skin").getEncoded()));
        try {
            SkinArchiveVerifier verifier = new SkinArchiveVerifier(game, path);
            assertTrue(verifier.isValidSkin(path));
            // Opening the APK as a zip file system adds an unsigned entry, so not every entry is
            // signed any more and the same verifier now refuses the archive.
            try (FileSystem apk = FileSystems.newFileSystem(Paths.get(path))) {
                Files.write(apk.getPath("added.xml"), "<added/>".getBytes());
            }
            assertFalse(verifier.isValidSkin(path));
        } finally {
            // Restoring slot 0 in `finally` keeps the changed whitelist from leaking into other
            // tests, even when an assertion fails.
            hashes[0] = kept;
        }
    }
}
