/*
 * Returns a hint message for an invalid login password or name, or null when the value passes.
 */
package edu.dorreria.classroom.android;

import java.nio.charset.StandardCharsets;

/** 输入字段的即时提示，包括密码的已编码字节长度约束。 */
final class InputFeedback {
    private InputFeedback() {
    }

    static String loginPassword(String password) {
        if (password.length() < 8) {
            return "密码应不少于8个字符";
        }
        // Both the character count and the UTF-8 byte length are limited. For example, 30
        // three-byte characters pass the 64-character check but encode to 90 bytes, which exceeds
        // 72.
        if (password.length() > 64 || password.getBytes(StandardCharsets.UTF_8).length > 72) {
            return "密码过长，请减少字符后重试";
        }
        return null;
    }

    static String name(String value, String field, int limit) {
        String trimmed = value.strip();
        if (trimmed.isEmpty()) {
            return field + "应不少于1个字";
        }
        // The length is measured in UTF-16 chars of the stripped value.
        return trimmed.length() > limit ? field + "应不多于" + limit + "个字" : null;
    }
}
