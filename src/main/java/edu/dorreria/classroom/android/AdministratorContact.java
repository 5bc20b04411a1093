/*
 * Holds an optional administrator email and builds a mailto link for a password reset request
 * whose subject and body are percent-encoded. A null or blank value leaves the contact
 * unavailable, and draftUri refuses to run in that state.
 */
package edu.dorreria.classroom.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class AdministratorContact {
    private final String email;

    AdministratorContact(String value) {
        email = value == null ? "" : value.strip();
        if (!email.isEmpty() && (email.length() > 254
                || !email.matches("[A-Za-z0-9._+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+")))
            throw new IllegalArgumentException("管理员联系邮箱格式不正确");
    }

    boolean available() {
        return !email.isEmpty();
    }

    String email() {
        return email;
    }

    String draftUri(String realName) {
        if (!available()) throw new IllegalStateException("管理员联系邮箱尚未配置");
        String name = realName == null ? "" : realName.strip();
        return "mailto:" + email + "?subject=" + encode("观课：密码重置申请")
                + "&body=" + encode("用户名：" + name + "\n\n请协助核对身份并重置密码。");
    }

    private static String encode(String value) {
        try {
            // URLEncoder produces form encoding, where a space becomes "+". A literal "+" in the
            // input is already "%2B", so this replace only turns spaces into "%20", which mailto
            // readers decode as a space.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException("UTF-8 unavailable", error);
        }
    }
}
