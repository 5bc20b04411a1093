/*
 * Unit tests for rules that need no UI or server. They cover password limits counted in characters
 * and in bytes, and name trimming and bounds. They also cover how ClientFailure turns transport
 * exceptions and HTTP status/body pairs into user-facing messages, and how AdministratorContact
 * validates an address and builds a mailto draft.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLException;
import org.junit.Test;

public class InputRulesTest {
    /**
     * Checks only the prefix, so the assertions hold whatever follows in each message. The actual
     * text is used as the failure message.
     */
    private static void starts(String prefix, String actual) {
        assertTrue(actual, actual.startsWith(prefix));
    }

    private static String m(Exception e) {
        return ClientFailure.message(e);
    }

    private static String h(int status, String body) {
        return ClientFailure.httpMessage(status, body);
    }

    @Test
    public void passwordCharAndByteLimits() {
        // Seven characters fall below the minimum of eight, and eight pass.
        starts("密码应不少于8", InputFeedback.loginPassword("1234567"));
        assertNull(InputFeedback.loginPassword("12345678"));
        assertNull(InputFeedback.loginPassword("a".repeat(64)));
        // Two limits apply here. A password fails at 65 ASCII characters, and also above 72 UTF-8
        // bytes.
        starts("密码过长", InputFeedback.loginPassword("a".repeat(65)));
        // Each "课" takes 3 UTF-8 bytes. So 24 of them make 72 bytes and pass, while 25 make 75
        // bytes and fail even though 25 characters is well under 64.
        assertNull(InputFeedback.loginPassword("课".repeat(24)));
        starts("密码过长", InputFeedback.loginPassword("课".repeat(25)));
    }

    @Test
    public void nameIsStrippedThenBounded() {
        // Whitespace-only input strips to nothing and fails the minimum of 1. The last argument,
        // 2, is the maximum, which a three-character name exceeds.
        assertEquals("姓名应不少于1个字", InputFeedback.name(" \t", "姓名", 2));
        assertNull(InputFeedback.name("  张三 ", "姓名", 2));
        assertEquals("姓名应不多于2个字", InputFeedback.name("张三丰", "姓名", 2));
    }

    @Test
    public void transportFailuresMatchTypeThenWords() {
        // An SSLException maps to the server-identity message even though its text says "timed
        // out". This shows the exception type is checked before the message words.
        starts("服务器身份", m(new SSLException("Read timed out")));
        // Without a matching type, the words "not verified" and "certificate" (in any case) still
        // select the identity message.
        starts("服务器身份", m(new IOException("Hostname a not verified")));
        starts("服务器身份", m(new IOException("bad CERTIFICATE")));
        starts("连接超时", m(new SocketTimeoutException()));
        starts("连接超时", m(new IOException("connect timed out")));
        starts("连接超时", m(new IOException("Timeout")));
        starts("暂时无法连接服务器", m(new UnknownHostException("a")));
        starts("课堂服务暂时无法连接", m(new ConnectException("refused")));
        // A blank message falls back to the generic failure text. Any other unrecognised message
        // is shown unchanged, but cut to 200 characters plus an ellipsis when longer.
        starts("请求失败", m(new IOException(" ")));
        assertEquals("磁盘已满", m(new IOException("磁盘已满")));
        assertEquals("x".repeat(200) + "…", m(new IOException("x".repeat(201))));
        // An HttpFailure is classified by its status, so the body "timeout" does not turn a 401
        // into a timeout message.
        starts("账号或密码不正确", m(new ApiClient.HttpFailure(401, "timeout")));
    }

    @Test
    public void httpFailuresMatchStatusThenBody() {
        // For 401, 429 and 500 the status alone picks the message, and the body is ignored.
        starts("账号或密码不正确", h(401, "无权"));
        starts("操作有些频繁", h(429, "慢点"));
        starts("服务暂时忙", h(500, "x"));
        // A body that looks like JSON is not shown, so the 403 falls back to its standard text.
        starts("当前账号暂不能", h(403, " {\"e\":1}"));
        // A null or blank body gives the generic "not completed" message.
        starts("操作未完成", h(400, null));
        starts("操作未完成", h(404, " "));
        // Bodies that mention the byte limit or UTF-8 map to the password-length message.
        starts("密码长度不符合", h(400, "超过72字节"));
        starts("密码长度不符合", h(400, "not UTF-8"));
        // A plain-text body is shown as is, but cut to 160 characters plus an ellipsis when
        // longer.
        assertEquals("课堂已结束", h(403, "课堂已结束"));
        assertEquals("y".repeat(160) + "…", h(409, "y".repeat(161)));
    }

    @Test
    public void contactIsOptionalButMustBeAnEmail() {
        // A blank or null address means no contact is available, and drafting a message then
        // throws IllegalStateException.
        AdministratorContact none = new AdministratorContact("  ");
        assertFalse(none.available());
        assertFalse(new AdministratorContact(null).available());
        assertThrows(IllegalStateException.class, () -> none.draftUri("Li"));
        // 244 letters plus "@s.example" (10 characters) make 254 characters, which is accepted.
        // The same address with one more letter (255) is rejected below.
        String local = "a".repeat(244);
        assertTrue(new AdministratorContact(local + "@s.example").available());
        for (String bad : new String[]{"admin", "a@b", "a b@s.example", "a@s..example", "a" + local + "@s.example"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new AdministratorContact(bad));
        }
    }

    @Test
    public void draftUriEncodesSpacesAsPercent20() {
        // Spaces around both the address and the user name are trimmed, and the '+' in the address
        // stays literal.
        String uri = new AdministratorContact(" it+cls@s.example ").draftUri(" Li Lei+1 ");
        String prefix = "mailto:it+cls@s.example?subject=";
        starts(prefix, uri);
        String[] parts = uri.substring(prefix.length()).split("&body=");
        // The body carries no raw '+'. That lets URLDecoder, which reads '+' as a space, return
        // both the spaces and the literal "+1" unchanged.
        assertFalse(uri, parts[1].contains("+"));
        assertEquals("观课：密码重置申请", URLDecoder.decode(parts[0], StandardCharsets.UTF_8));
        assertEquals("用户名：Li Lei+1\n\n请协助核对身份并重置密码。", URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }
}
