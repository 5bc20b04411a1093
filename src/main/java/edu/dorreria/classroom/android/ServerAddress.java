package edu.dorreria.classroom.android;

import java.net.URI;

/** Accepts only a bare service origin. */
public final class ServerAddress {
    private ServerAddress() {}

    public static String normalize(String input, boolean allowCleartext) {
        if (input == null || input.isBlank()) throw new IllegalArgumentException("请填写服务地址");
        // Malformed text makes URI.create throw IllegalArgumentException, the same type thrown by
        // the checks below.
        URI address = URI.create(input.trim());
        String scheme = address.getScheme();
        boolean secure = "https".equals(scheme) || (allowCleartext && "http".equals(scheme));
        if (address.getHost() == null || address.getUserInfo() != null || address.getQuery() != null
                || address.getFragment() != null || !secure) {
            throw new IllegalArgumentException("请输入有效的HTTPS服务地址；调试版本允许局域网HTTP");
        }
        if (!address.getRawPath().isEmpty() && !"/".equals(address.getRawPath())) {
            throw new IllegalArgumentException("服务地址只需填写域名和端口，请删除后面的路径，例如 /api");
        }
        if (address.getPort() == 0 || address.getPort() > 65535 || address.getRawAuthority().endsWith(":")) {
            throw new IllegalArgumentException("服务地址的端口应为1至65535，或不填写端口");
        }
        String normalized = input.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }
}
