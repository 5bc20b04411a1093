/*
 * Decides which service origin the app may use, based on the build flags. A debug build takes the
 * debug origin, falling back to production, and accepts any address that ServerAddress allows. A
 * preview-only release has an empty origin and refuses every request, while a normal release is
 * fixed to the HTTPS production origin. Origins match when scheme, host (ignoring case) and
 * effective port are equal.
 */
package edu.dorreria.classroom.android;

import java.net.URI;

/** Single release policy for the only service origin a normal build may contact. */
final class ServiceEndpoint {
    private final boolean debug, previewOnly;
    private final String origin;

    ServiceEndpoint(boolean debug, boolean previewOnly, String production, String debugOrigin) {
        this.debug = debug;
        // Preview mode is honoured only in non-debug builds.
        this.previewOnly = !debug && previewOnly;
        if (debug) {
            origin = debugOrigin == null ? emptyIfNull(production) : debugOrigin;
        } else if (this.previewOnly) {
            origin = "";
        } else {
            if (production == null || production.isBlank()) {
                throw new IllegalArgumentException("课堂服务尚未开放，请等待正式版本。");
            }
            origin = ServerAddress.normalize(production, false);
        }
    }

    String origin() { return origin; }
    boolean previewOnly() { return previewOnly; }

    String requireAllowedOrigin(String requested) {
        if (previewOnly) throw new IllegalArgumentException("当前版本仅提供示例预览，课堂服务尚未开放。");
        String normalized = ServerAddress.normalize(requested, debug);
        if (!debug && !sameOrigin(origin, normalized)) {
            throw new IllegalArgumentException("此版本只连接已配置的课堂服务。");
        }
        return debug ? normalized : origin;
    }

    boolean canRestoreSession(String savedOrigin) {
        if (previewOnly || origin.isBlank() || savedOrigin == null || savedOrigin.isBlank()) return false;
        try {
            // Both sides are normalized first, and an address that fails normalization counts as a
            // mismatch.
            return sameOrigin(ServerAddress.normalize(origin, debug), ServerAddress.normalize(savedOrigin, debug));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean sameOrigin(String left, String right) {
        URI a = URI.create(left), b = URI.create(right);
        return a.getScheme().equals(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    private static String emptyIfNull(String value) { return value == null ? "" : value; }
}
