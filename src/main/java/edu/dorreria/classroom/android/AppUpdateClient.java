/*
 * Checks for and installs-ready app updates fetched over HTTPS from a normalized origin. latest()
 * downloads a JSON manifest of at most 8 KiB and passes its four fields to UpdateRelease.validate.
 * download() streams the APK into a temporary file under the cache "updates" directory while
 * hashing it. It then compares the SHA-256 hex with the release, checks package name, version and
 * signer set against the installed app, and atomically moves the file to a fixed name. Both
 * methods fetch through receive(), which refuses redirects and non-200 answers and enforces size,
 * an overall deadline and thread interruption.
 */
package edu.dorreria.classroom.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdateClient {
    private static final int MAX_MANIFEST_BYTES = 8 * 1024;
    private static final String DIGITS = "0123456789abcdef";
    private final Context context;
    private final String origin;

    AppUpdateClient(Context context, String origin) {
        this.context = context.getApplicationContext();
        this.origin = ServerAddress.normalize(origin, false);
    }

    UpdateRelease latest() throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            receive(UpdateRelease.MANIFEST, output, MAX_MANIFEST_BYTES,
                    -1, 20_000, null);
            JSONObject body = new JSONObject(new String(output.toByteArray(),
                    StandardCharsets.UTF_8));
            // get() throws JSONException for a missing key, which is rethrown as IOException, so
            // callers only see IOException.
            return UpdateRelease.validate(body.get("versionCode"), body.get("versionName"),
                    body.get("sizeBytes"), body.get("sha256"));
        } catch (JSONException failure) {
            throw new IOException("版本信息不正确", failure);
        }
    }

    File download(UpdateRelease release) throws IOException {
        File directory = new File(context.getCacheDir(), "updates");
        Files.createDirectories(directory.toPath());
        // createTempFile picks a unique name, so a staged file never overwrites the previously
        // accepted APK before verification.
        File staged = File.createTempFile("staged-", ".apk", directory);
        boolean moved = false;
        try {
            MessageDigest digest = sha256();
            try (OutputStream output = Files.newOutputStream(staged.toPath())) {
                // The release size serves as both the byte cap and the exact length required, with
                // a 180-second deadline for the whole download.
                receive(release.apkPath(), output, release.sizeBytes(),
                        release.sizeBytes(), 180_000, digest);
            }
            // hex() emits lowercase digits and equals is case-sensitive, so the release's sha256
            // only matches when it is lowercase too.
            if (!release.sha256().equals(hex(digest.digest())))
                throw new IOException("安装包校验未通过");
            verifyPackage(staged, release);
            Path expected = new File(directory, "guanke-update.apk").toPath();
            // The move stays within one directory, so ATOMIC_MOVE can replace the previous file in
            // one step. If the move throws, moved stays false and the staged file is deleted.
            Files.move(staged.toPath(), expected,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            moved = true;
            return expected.toFile();
        } finally {
            if (!moved) Files.deleteIfExists(staged.toPath());
        }
    }

    private void receive(String path, OutputStream output, long limit, long exactLength,
                         int timeoutMillis, MessageDigest digest) throws IOException {
        // The cast requires an https origin; any other scheme fails with ClassCastException before
        // a request is made.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        // Asking for identity encoding keeps the counted and hashed bytes equal to the file as
        // served, and Content-Length refers to those same bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // The read timeout limits each single read, while this deadline on the monotonic
        // elapsedRealtime clock limits the whole transfer.
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("更新服务暂不可用");
            long length = connection.getHeaderFieldLong("Content-Length", -1);
            // A missing header (-1) passes this check and is enforced by the byte count instead.
            // With an exact length of 5,000,000, a header of 4,999,999 is rejected here.
            if (length > limit || (exactLength >= 0 && length >= 0 && length != exactLength))
                throw new IOException("更新文件大小不正确");
            long received = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    received += count;
                    // Checked before writing, so bytes past the limit never reach output or the
                    // digest.
                    if (received > limit)
                        throw new IOException("更新文件大小不正确");
                    // Interruption is polled once per chunk and is not cleared, so the caller's
                    // thread still sees it afterwards.
                    if (Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() > deadline)
                        throw new IOException("下载超时，请重试");
                    output.write(chunk, 0, count);
                    if (digest != null) digest.update(chunk, 0, count);
                }
            }
            // Catches a stream that ended early even when the header was absent or matched.
            if (exactLength >= 0 && received != exactLength)
                throw new IOException("安装包下载不完整");
        } finally {
            connection.disconnect();
        }
    }

    private void verifyPackage(File file, UpdateRelease release) throws IOException {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The archive must carry this app's package name and exactly the release's version name
        // and code, and the release must be newer than the running build.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || !release.versionName().equals(archive.versionName)
                || versionCode(archive) != release.versionCode()
                || !release.newerThan(BuildConfig.VERSION_CODE))
            throw new IOException("安装包版本不正确");
        try {
            Signature[] installed = signers(manager.getPackageInfo(context.getPackageName(), flags));
            Signature[] update = signers(archive);
            // Signers are compared as sets, ignoring order and duplicates. An empty installed set
            // is rejected so that two empty sets cannot count as a match.
            if (installed.length == 0
                    || !new HashSet<>(Arrays.asList(installed))
                    .equals(new HashSet<>(Arrays.asList(update))))
                throw new IOException("安装包签名不正确");
        } catch (PackageManager.NameNotFoundException failure) {
            throw new IOException("无法核对安装包签名", failure);
        }
    }

    private static long versionCode(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    private static Signature[] signers(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing signingInfo yields an empty array, which later fails the signer
            // comparison.
            if (packageInfo.signingInfo == null) return new Signature[0];
            return packageInfo.signingInfo.getApkContentsSigners();
        }
        return packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder value = new StringBuilder(digest.length * 2);
        for (byte part : digest) {
            // Masking with 0xFF stops sign extension: byte -89 becomes 167, whose high nibble 10
            // gives 'a' and low nibble 7 gives '7', producing "a7".
            value.append(DIGITS.charAt((part & 0xFF) >>> 4));
            value.append(DIGITS.charAt(part & 0x0F));
        }
        return value.toString();
    }
}
