/*
 * Talks to the classroom server's JSON API through HttpURLConnection and keeps the caller's
 * authentication state. The client starts with Basic credentials; login or restore swaps in a
 * Bearer token, records name, role and the password-change flag, and clears the password. Both
 * json and upload open their requests through connection(), which adds the Authorization header
 * except on a fixed set of auth paths. Both read their results through response(), which caps the
 * body and throws HttpFailure on any non-2xx status. Notification polling runs through a
 * NotificationCursor: beginRead, then received or failed, then complete or release.
 */
package edu.dorreria.classroom.android;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private final String address, username;
    private final NotificationCursor notificationCursor = new NotificationCursor();
    /**
     * A random value generated once per client instance and exposed through notificationSession().
     */
    private final String notificationSession = UUID.randomUUID().toString();
    /**
     * Volatile, so cancelUpload on another thread sees the connection that upload stores here.
     */
    private volatile HttpURLConnection activeUpload;
    private String password, realName, role, token, expiresAt, authorization;
    private boolean passwordChangeRequired;
    boolean passwordChangeRequired() { return passwordChangeRequired; }
    /**
     * Before login or restore, token and expiresAt are still null in the returned session.
     */
    SavedLogin.Session session() {
        return new SavedLogin.Session(address, username, token, expiresAt);
    }

    public ApiClient(String origin, String username, String password) {
        this.address = new ServiceEndpoint(
                false, false, "https://classroom.example", null).requireAllowedOrigin(origin);
        this.username = username;
        this.password = password;
        // NO_WRAP keeps the Base64 text on one line, as a header value requires. This header is
        // sent only until login or restore replaces it, and never on the auth paths excluded in
        // connection().
        authorization = "Basic " + Base64.encodeToString((username + ":" + password)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String realName() { return realName == null ? username : realName; }
    String username() { return username; }
    String role() { return role; }
    String origin() { return address; }
    String notificationSession() { return notificationSession; }
    void rememberNotifications(SharedPreferences preferences) {
        // The cursor is stored under origin plus username, so each account on each server has its
        // own position; -1 is passed when nothing is stored yet. Each cursor value handed to the
        // callback is persisted asynchronously via apply().
        String key = address + "|" + username; notificationCursor.remember(
                preferences.getLong(key, -1), cursor ->
                        preferences.edit().putLong(key, cursor).apply());
    }
    NotificationBatch notifications() throws IOException, JSONException {
        NotificationCursor.Read read = notificationCursor.beginRead();
        // When beginRead yields no read, no request is made and null is returned.
        if (read == null) return null;
        try {
            // Only a teacher reading from ForcedStart adds catchUpPending=true; every other read
            // sends only the after parameter.
            String query = read.after() == NotificationCursor.ForcedStart && "TEACHER".equals(role)
                    ? "&catchUpPending=true" : "";
            JSONObject body = new JSONObject(json(
                    "/teaching/notifications?after=" + read.after() + query, null));
            JSONArray items = body.getJSONArray("items");
            // A page longer than 50 items is treated as malformed rather than partly used.
            if (items.length() > 50) throw new JSONException("课堂通知页超过50条");
            ArrayList<NotificationBatch.Notice> notices = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                notices.add(new NotificationBatch.Notice(item.getLong("sequence"),
                        item.getLong("lessonId"), item.getString("kind"),
                        item.getString("code"), item.getString("classroom")));
            }
            return notificationCursor.received(read, new NotificationBatch(read.after(),
                    body.getLong("cursor"), notices, body.getBoolean("hasNext")));
        } catch (IllegalArgumentException error) {
            throw new JSONException(error.getMessage());
        } finally { notificationCursor.failed(read); }
    }
    boolean completeNotifications(NotificationBatch batch, boolean delivered) {
        return notificationCursor.complete(batch, delivered);
    }
    void releaseNotifications() { notificationCursor.release(); }

    public String login() throws IOException, JSONException { return login(false); }

    /**
     * Credentials go in the JSON body, and connection() adds no Authorization header for this
     * path. Fields are assigned in order, so if a later field such as role is missing, the earlier
     * fields stay updated when JSONException is thrown. realName falls back to username, and
     * passwordChangeRequired defaults to false when absent.
     */
    public String login(boolean rememberMe) throws IOException, JSONException {
        String response = json("/auth/login", new JSONObject()
                .put("username", username).put("password", password).put("rememberMe", rememberMe)
                .toString());
        JSONObject body = new JSONObject(response);
        token = body.getString("token");
        expiresAt = body.getString("expiresAt");
        authorization = "Bearer " + token;
        realName = body.optString("realName", username);
        role = body.getString("role");
        passwordChangeRequired = body.optBoolean("passwordChangeRequired");
        password = null;
        return body.getString("role");
    }

    /**
     * Rebuilds a client from a saved token without a password, then calls /me with that token. A
     * rejected token surfaces as HttpFailure, and a different username in the reply as
     * IOException, so a client is returned only when the server confirms the identity.
     */
    static ApiClient restore(SavedLogin.Session session)
            throws IOException, JSONException {
        ApiClient client = new ApiClient(session.origin(), session.username(), "");
        client.token = session.token(); client.expiresAt = session.expiresAt();
        client.authorization = "Bearer " + client.token; client.password = null;
        JSONObject body = new JSONObject(client.json("/me", null));
        if (!session.username().equals(body.getString("username")))
            throw new IOException("保存的登录身份不一致");
        client.realName = body.optString("realName", session.username());
        client.role = body.getString("role");
        client.passwordChangeRequired = body.optBoolean("passwordChangeRequired");
        return client;
    }

    public String register(String realName, String invitationCode) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("username", username)
                .put("realName", realName).put("password", password);
        if (invitationCode != null) body.put("invitation", invitationCode);
        // A null invitation selects the ordinary registration path; any non-null code selects
        // teacher registration and is sent as "invitation".
        String path = invitationCode == null ? "/auth/register" : "/auth/register-teacher";
        return new JSONObject(json(path, body.toString())).getString("username");
    }

    public String register() throws IOException, JSONException {
        // This overload sends the constructor's username as realName and no username field.
        return new JSONObject(json("/auth/register", new JSONObject()
                .put("realName", username).put("password", password).toString())).getString("username");
    }

    public String registerTeacher(String invitationCode) throws IOException, JSONException {
        return new JSONObject(json("/auth/register-teacher", new JSONObject()
                .put("realName", username).put("password", password)
                .put("invitation", invitationCode).toString())).getString("username");
    }

    public void validateTeacherInvitation(String invitationCode) throws IOException, JSONException {
        // The response body is ignored: success returns normally, and a rejected code arrives as
        // HttpFailure from response().
        json("/auth/validate-teacher-invitation", new JSONObject()
                .put("invitation", invitationCode).toString());
    }

    private HttpURLConnection connection(String path, String method) throws IOException {
        // The request URL is the stored origin plus "/api" plus path, e.g. path "/me" becomes
        // origin + "/api/me".
        URLConnection raw = new URL(address + "/api" + path).openConnection();
        if (!(raw instanceof HttpURLConnection)) {
            throw new IOException("服务地址必须使用HTTP或HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) raw;
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        // Redirects are not followed, so a 3xx reaches response() as a status outside 200–299 and
        // becomes HttpFailure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // These auth endpoints are called without an Authorization header. closure-status is
        // matched by prefix because its path ends in an identifier.
        if (!path.equals("/auth/login") && !path.equals("/auth/register")
                && !path.equals("/auth/register-teacher")
                && !path.equals("/auth/validate-teacher-invitation")
                && !path.equals("/auth/username-availability")
                && !path.startsWith("/auth/closure-status/")) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    public String json(String path, String body) throws IOException {
        // A null body means GET; any body, even an empty string, means POST with JSON content
        // type.
        HttpURLConnection connection = connection(path, body == null ? "GET" : "POST");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return response(connection);
        } finally {
            // The connection is disconnected on every exit, including failures while writing or
            // reading.
            connection.disconnect();
        }
    }

    public interface UploadListener { void onProgress(long sentBytes, long totalBytes); }

    public String upload(long classroomId, InputStream file, String idempotencyKey,
                         long totalBytes, UploadListener listener) throws IOException {
        String boundary = "classroom-" + UUID.randomUUID();
        HttpURLConnection connection = connection(
                "/classrooms/" + classroomId + "/tasks", "POST");
        connection.setDoOutput(true);
        // Chunked streaming sends the body in 64 KiB chunks without buffering it, so the request
        // needs no length up front and totalBytes is not sent to the server.
        connection.setChunkedStreamingMode(64 * 1024);
        connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        // Published before any bytes are written, so cancelUpload can reach the connection during
        // the whole transfer.
        activeUpload = connection;
        try {
            // The caller's stream is closed here on every path, so upload takes ownership of it.
            try (InputStream input = file) {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(("--" + boundary + "\r\nContent-Disposition: form-data; "
                            + "name=\"file\"; filename=\"classroom-media\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    byte[] buffer = new byte[64 * 1024];
                    long sent = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        sent += count;
                        // The running total is checked before the chunk is written. With the limit
                        // at 104,857,600 bytes, the chunk that would cross it is never sent.
                        if (sent > 100L * 1024 * 1024)
                            throw new IOException("文件超过100MB");
                        output.write(buffer, 0, count);
                        // Progress reports bytes actually read next to the caller's totalBytes,
                        // which is never checked against them.
                        if (listener != null) listener.onProgress(sent, totalBytes);
                    }
                    output.write(("\r\n--" + boundary + "--\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            return response(connection);
        } finally {
            // Cleared before disconnecting, so a later cancelUpload does not touch a finished
            // connection.
            activeUpload = null;
            connection.disconnect();
        }
    }

    /**
     * Reads the volatile field once, so the null check and disconnect act on the same connection;
     * with no upload in progress it does nothing.
     */
    public void cancelUpload() {
        HttpURLConnection connection = activeUpload;
        if (connection != null) connection.disconnect();
    }

    private String response(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Statuses below 400 read the normal stream, others the error stream. The error stream can
        // be null, and the loop condition handles that by yielding empty text.
        InputStream source = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text;
        try (InputStream stream = source) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int count;
            while (stream != null && (count = stream.read(bytes)) != -1) {
                // The 2 MiB cap (2,097,152 bytes) is checked before appending, so an oversized
                // response fails without being held in full.
                if (buffer.size() + count > 2 * 1024 * 1024)
                    throw new IOException("响应超过客户端限制");
                buffer.write(bytes, 0, count);
            }
            text = buffer.toString(StandardCharsets.UTF_8.name());
        }
        if (status < 200 || status >= 300) {
            String message = "";
            // A JSON error body supplies its "message"; a non-JSON body leaves the message empty,
            // and ClientFailure.httpMessage receives the status plus that text.
            try { message = new JSONObject(text).optString("message", ""); }
            catch (JSONException ignored) { }
            throw new HttpFailure(status, ClientFailure.httpMessage(status, message));
        }
        return text;
    }

    static final class HttpFailure extends IOException {
        /**
         * The HTTP status, kept so callers can react to specific codes instead of treating every
         * failure alike.
         */
        final int status;

        HttpFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
