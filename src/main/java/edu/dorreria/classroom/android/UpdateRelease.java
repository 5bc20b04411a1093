/*
 * Represents an app update release described by a version code, version name, APK size and SHA-256
 * digest. validate() takes loosely typed values, rejects any out of range and builds the immutable
 * instance. apkPath() and newerThan() derive the download path and the upgrade decision from the
 * version code.
 */
package edu.dorreria.classroom.android;

import java.io.IOException;
import java.util.Objects;

final class UpdateRelease {
    static final String MANIFEST = "/downloads/guanke-update.json";
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    static final long MAX_APK_BYTES = 64L * 1024 * 1024;

    private final int versionCode;
    private final String versionName;
    private final long sizeBytes;
    private final String sha256;

    UpdateRelease(int versionCode, String versionName, long sizeBytes, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
    }

    /**
     * Any failed check throws the same IOException. The version name needs 2 to 4 dot-separated
     * numeric parts of at most 30 characters, so "1.2.3" passes while "1" and "1.2.3.4.5" fail.
     * The digest must be 64 lowercase hex characters.
     */
    static UpdateRelease validate(
            Object versionCode,
            Object versionName,
            Object sizeBytes,
            Object sha256) throws IOException {
        long code = asLong(versionCode);
        long size = asLong(sizeBytes);
        // Capping the code at Integer.MAX_VALUE keeps the int cast below from overflowing.
        if (code <= 0 || code > Integer.MAX_VALUE
                || size <= 0 || size > MAX_APK_BYTES
                || !(versionName instanceof String)
                || !((String) versionName).matches("[0-9]+(?:\\.[0-9]+){1,3}")
                || ((String) versionName).length() > 30
                || !(sha256 instanceof String)
                || !((String) sha256).matches("[0-9a-f]{64}")) {
            throw new IOException("版本信息不正确");
        }
        return new UpdateRelease(
            (int) code,
            (String) versionName,
            size,
            (String) sha256);
    }

    public int versionCode() {
        return versionCode;
    }

    public String versionName() {
        return versionName;
    }

    public long sizeBytes() {
        return sizeBytes;
    }

    public String sha256() {
        return sha256;
    }

    String apkPath() {
        // For example, version code 42 gives /downloads/guanke-42.apk.
        return "/downloads/guanke-" + versionCode + ".apk";
    }

    boolean newerThan(int installedVersionCode) {
        // The comparison is strict, so the same version code is not treated as newer.
        return versionCode > installedVersionCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UpdateRelease)) return false;
        UpdateRelease other = (UpdateRelease) o;
        return versionCode == other.versionCode && sizeBytes == other.sizeBytes
            && Objects.equals(versionName, other.versionName) && Objects.equals(sha256, other.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(versionCode, sizeBytes, versionName, sha256);
    }

    @Override
    public String toString() {
        return "UpdateRelease[versionCode=" + versionCode + ", versionName=" + versionName
            + ", sizeBytes=" + sizeBytes + ", sha256=" + sha256 + "]";
    }

    /**
     * Only Integer and Long are accepted. A Double 3.0 or the String "3" maps to -1, which
     * validate() rejects.
     */
    private static long asLong(Object value) {
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        return -1;
    }
}
