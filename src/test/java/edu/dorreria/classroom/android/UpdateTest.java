/*
 * Covers the whole update path: an up-to-date check, finding a newer release, refusing a corrupted
 * download, requesting the install-unknown-apps permission, and handing the verified APK to the
 * system installer. The test builds and signs a real newer APK into the downloads directory. A
 * Robolectric shadow then reads the archive's signers from its JAR signature, and the installed
 * package is given that same signer so the two can be compared.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.*;
import java.nio.file.*;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.jar.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.SignedArchives.class)
public class UpdateTest {
    static final String PACKAGE = "edu.dorreria.classroom.android";

    /** The device part Robolectric lacks: an archive's signers, from its verified JAR signature. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The parent lookup runs without flags; signers are added here only when the caller
            // asks for them.
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            Set<Signature> signers = new HashSet<>();
            try (JarFile jar = new JarFile(path, true)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    // Directories and META-INF files, which hold the manifest and signature
                    // blocks, are skipped, because only content entries carry code signers.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    // An entry must be read to its end before JarFile has verified it and can
                    // report its signers.
                    jar.getInputStream(entry).readAllBytes();
                    // A single unsigned entry makes the whole archive come back as null, the same
                    // as a failed verification.
                    if (entry.getCodeSigners() == null) return null;
                    for (CodeSigner signer : entry.getCodeSigners())
                        signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            } catch (IOException | GeneralSecurityException | SecurityException unverified) { return null; }
            info.signingInfo = signing(signers.toArray(new Signature[0]));
            return info;
        }
    }

    static SigningInfo signing(Signature... signers) {
        // SigningInfo is created and filled through its Robolectric shadow.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    static Properties config() throws IOException {
        Properties config = new Properties();
        // Reads the test configuration on the classpath for the merged-manifest and resource-APK
        // paths.
        try (InputStream in = UpdateTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) { config.load(in); }
        return config;
    }

    static Path downloads() throws IOException {
        // Uses the downloads directory that sits next to the resource APK.
        return Path.of(config().getProperty("android_resource_apk")).resolveSibling("downloads");
    }

    static void run(Path dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test, with the tool's combined output as the message.
        assertEquals(output, 0, process.waitFor());
    }

    /** Builds guanke-44.apk (0.4.37) from the app's manifest with aapt, signs it and returns its signer. */
    static Signature newerApk(Path into) throws Exception {
        // The working directory goes two levels above the target file, outside the downloads
        // directory.
        Path dir = Files.createTempDirectory(into.getParent().getParent(), "apk"), bin = Path.of(System.getProperty("java.home"), "bin");
        Files.writeString(dir.resolve("AndroidManifest.xml"), Files.readString(Path.of(config().getProperty("android_merged_manifest")))
                .replace("\"43\"", "\"44\"").replace("\"0.4.36\"", "\"0.4.37\"")
                .replaceAll("\\s+android:(\\w+=\"@[^\"]*\"|enableOnBackInvokedCallback=\"\\w+\")|\\s*<meta-data[^>]*/>", ""));
        run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "out.apk");
        // A throwaway RSA key valid for two days signs the APK through jarsigner, and its
        // certificate is read back from the keystore as the expected signer.
        run(dir, bin.resolve("keytool").toString(), "-genkeypair", "-keystore", "key.p12", "-storepass", "changeit", "-alias", "guanke",
                "-keyalg", "RSA", "-dname", "CN=guanke", "-validity", "2");
        run(dir, bin.resolve("jarsigner").toString(), "-keystore", "key.p12", "-storepass", "changeit", "out.apk", "guanke");
        Files.copy(dir.resolve("out.apk"), into, StandardCopyOption.REPLACE_EXISTING);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("key.p12"))) { store.load(in, "changeit".toCharArray()); }
        return new Signature(store.getCertificate("guanke").getEncoded());
    }

    static void toast(App app, String text) {
        app.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void checksDownloadsVerifiesAndHandsTheUpdateToTheInstaller() throws Exception {
        toast(App.launch().tap("检查更新"), "当前已是最新版本");
        Path apk = downloads().resolve("guanke-44.apk");
        try {
            Signature signer = newerApk(apk);
            App app = App.launch();
            app.controller.windowFocusChanged(true);
            PackageManager pm = app.activity.getPackageManager();
            // The installed app is given the new APK's signer, so the update's signer matches the
            // installed one.
            shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).signingInfo = signing(signer);
            SharedPreferences settings = app.activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
            // A day after the last check the automatic check is due again.
            settings.edit().putLong("last-check", System.currentTimeMillis() - 86_400_000L).commit();
            app.login("student.wang", "Learn#2024").tap("暂不开启").tap("我的").tap("自动检查更新");
            // The first tap turns automatic checks off and the second turns them back on; the
            // stored flag follows each tap.
            assertFalse(settings.getBoolean("auto-check", true));
            app.tap("自动检查更新");
            assertTrue(settings.getBoolean("auto-check", false));
            // Two seconds of virtual time let the due automatic check run and show the newer
            // version.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            app.see("发现新版本 0.4.37");

            byte[] good = Files.readAllBytes(apk), bad = good.clone();
            // Flipping one bit in the middle keeps the size but breaks the digest, so the download
            // fails. The good bytes are then restored for the next attempt.
            bad[bad.length / 2] ^= 1;
            Files.write(apk, bad);
            app.tap("下载更新");
            toast(app, "更新下载失败，请稍后重试");
            Files.write(apk, good);
            // Without the install permission, the app asks for it and opens the unknown-sources
            // settings page for this package.
            app.tap("检查更新").tap("下载更新").see("允许观课安装更新").tap("打开设置");
            IntentForResult allow = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());
            assertEquals("package:" + PACKAGE, allow.intent.getDataString());
            shadowOf(pm).setCanRequestPackageInstalls(true);
            ResolveInfo installer = new ResolveInfo();
            installer.activityInfo = new ActivityInfo();
            installer.activityInfo.packageName = "com.android.packageinstaller";
            installer.activityInfo.name = "com.android.packageinstaller.InstallStart";
            installer.activityInfo.applicationInfo = new ApplicationInfo();
            installer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            Uri file = Uri.parse("content://" + PACKAGE + ".files/updates/guanke-update.apk");
            // Registers a system package installer that resolves the APK's content URI.
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(file,
                    "application/vnd.android.package-archive"), installer);
            // The settings page returns CANCELED, yet installation goes ahead because the
            // permission is now granted.
            shadowOf(app.activity).receiveResult(allow.intent, Activity.RESULT_CANCELED, null);
            Intent install = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(file, install.getData());
            assertEquals("com.android.packageinstaller.InstallStart", install.getComponent().getClassName());
            // The installer gets read access to the URI, and reading through it yields exactly the
            // good APK.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = app.activity.getContentResolver().openInputStream(file)) {
                assertArrayEquals(good, in.readAllBytes());
            }
        } finally {
            // Removing the APK keeps later checks, like this test's first one, reporting no newer
            // version.
            Files.deleteIfExists(apk);
        }
    }
}
