/*
 * Maps an exception to a short user-facing message: HTTP failures go through httpMessage by status
 * and body, other exceptions are matched by type and by words in their message, and the first
 * match wins.
 */
package edu.dorreria.classroom.android;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/** Converts transport and HTTP failures into Chinese recovery guidance. */
final class ClientFailure {
    private ClientFailure() {
    }

    static String message(Exception exception) {
        if (exception instanceof ApiClient.HttpFailure httpFailure) {
            return httpMessage(httpFailure.status, httpFailure.getMessage());
        }
        String text = exception.getMessage() == null ? "" : exception.getMessage();
        String lower = text.toLowerCase(Locale.ROOT);
        // Checked before the timeout case, so an SSL error whose message mentions timed out still
        // reports an identity failure.
        if (exception instanceof SSLException || lower.contains("hostname") || lower.contains("certificate")) {
            return "服务器身份校验失败，请联系维护者检查服务地址和证书。";
        }
        if (exception instanceof SocketTimeoutException || lower.contains("timeout") || lower.contains("timed out")) {
            return "连接超时，请检查网络后重试。";
        }
        if (exception instanceof UnknownHostException) {
            return "暂时无法连接服务器，请检查网络后重试。";
        }
        if (exception instanceof ConnectException) {
            return "课堂服务暂时无法连接，请稍后重试。";
        }
        if (text.isBlank()) {
            return "请求失败，请稍后重试。";
        }
        // Unmatched messages are shown as they are, cut to 200 characters plus an ellipsis.
        return text.length() > 200 ? text.substring(0, 200) + "…" : text;
    }

    static String httpMessage(int status, String body) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return "账号或密码不正确，请再试一次。";
        }
        if (status == 429) {
            return "操作有些频繁，请稍后再试。";
        }
        if (status >= 500) {
            return "服务暂时忙，请稍后再试。";
        }
        // Empty or JSON-looking bodies are never shown; only 403 gets its own text, and other
        // statuses such as 400 get the generic one.
        if (body == null || body.isBlank() || body.strip().startsWith("{")) {
            return status == HttpURLConnection.HTTP_FORBIDDEN ? "当前账号暂不能进行此操作。" : "操作未完成，请检查输入后重试。";
        }
        if (body.contains("UTF-8") || body.contains("字节")) {
            return "密码长度不符合要求，请重新输入。";
        }
        // Remaining plain-text bodies are shown directly, cut at 160 characters plus an ellipsis.
        return body.length() > 160 ? body.substring(0, 160) + "…" : body;
    }
}
