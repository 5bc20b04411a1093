/*
 * Stand-in for the classroom service at https://classroom.example, which can't be had here. A small
 * HTTPS server that answers the app's /api calls from state it keeps in memory (accounts, sessions,
 * classes, lessons and their events, notifications, analysis tasks) and serves app updates from a
 * downloads folder. Accounts, invitation codes and limits come from service.properties.
 * Usage: java [-Dstub.address=127.0.0.1] -cp <android-all.jar>:<classes> edu.dorreria.stubs.ClassroomService
 *            <keystore.p12> <storepass> <settings.properties> <downloadsDir> [port]
 * (Maven starts it so, before the tests and the start; see pom.xml and README.md.)
 */
package edu.dorreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves each request on a pool thread. handle sends /downloads/ paths to download and /api/ paths
 * to api. It turns a thrown Fail into that Fail's status with a message object, JSON or argument
 * errors into 400, and other runtime errors into 500. api reads a size-capped body before taking
 * the lock on this instance, then rewrites each all-digit path segment as # while collecting its
 * value into ids; it matches the result against fixed route strings, first those needing no login
 * and then those needing a Bearer session token. All state sits in in-memory maps, classes,
 * lessons, events and tasks draw ids from one shared nextId counter, and an analysis task stays
 * PENDING until a read passes it through advance.
 */
public final class ClassroomService {
    private static final List<String> FEELINGS = List.of("ENGAGED", "CONFUSED", "BORED"),
            REQUESTS = List.of("REPEAT", "SLOWER", "EXAMPLE", "QUESTION"),
            ANSWERS = List.of("UNDERSTOOD", "PARTIAL", "UNCLEAR"), CHECKS = List.of("UNDERSTANDING", "EXIT"),
            RESPONSES = List.of("AGAIN", "SLOWING", "EXAMPLE_NOW", "EXPLAIN", "LATER", "SEEN", "THANKS", "ANSWER"),
            REQUEST_STATES = List.of("PENDING", "RESPONDED", "WITHDRAWN"),
            TEMPORARY_ROUTES = List.of("GET /me", "POST /auth/logout", "POST /me/password/verify", "POST /me/password");
    private static final Map<String, List<String>> MOVES = Map.of("READY", List.of("LIVE"),
            "LIVE", List.of("PAUSED", "ENDED"), "PAUSED", List.of("LIVE", "ENDED"),
            "ENDED", List.of("ARCHIVED"), "ARCHIVED", List.of());
    private static final String MODEL = "classroom-stand-in-1 (no face detector)", APK = "guanke-\\d{1,9}\\.apk";
    private static final long MAX_UPLOAD = 100L * 1024 * 1024;

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
    static final class Account {
        final String username, role;
        String realName, salt, hash;
        boolean temporary, closed;
        long sequence;
        final List<Notice> notices = new ArrayList<>();
        Account(String username, String role) { this.username = username; this.role = role; }
    }
    record Session(String username, Instant expiresAt) {}
    record Notice(long sequence, long lessonId, String kind, String code, String classroom, long eventId) {}
    static final class Group {
        final long id; final String teacher; String name, joinCode; boolean joiningOpen = true;
        final Set<String> members = new LinkedHashSet<>();
        Group(long id, String teacher, String name) { this.id = id; this.teacher = teacher; this.name = name; }
    }
    static final class Lesson {
        final long id, groupId; final String name; String state = "READY", topic = "";
        final List<Event> events = new ArrayList<>();
        Lesson(long id, long groupId, String name) { this.id = id; this.groupId = groupId; this.name = name; }
    }
    static final class Event {
        final long id, lessonId; final Long parentId; final String author, kind, code, requestKey; String state, note;
        final Instant createdAt = now();
        Event(long id, long lessonId, Long parentId, String author, String kind, String code, String note, String requestKey) {
            this.id = id; this.lessonId = lessonId; this.parentId = parentId; this.author = author; this.kind = kind;
            this.code = code; this.note = note; this.requestKey = requestKey;
            state = switch (kind) { case "REQUEST" -> "PENDING"; case "CHECK" -> "OPEN"; default -> "RECORDED"; };
        }
    }
    static final class Task {
        final long id, lessonId; final String owner, key; final byte[] head; final Instant createdAt = now();
        String status = "PENDING", errorCode; int attempts; JSONObject result;
        Task(long id, long lessonId, String owner, String key, byte[] head) {
            this.id = id; this.lessonId = lessonId; this.owner = owner; this.key = key; this.head = head;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> closures = new HashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Lesson> lessons = new LinkedHashMap<>();
    private final Map<Long, Event> events = new HashMap<>();
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final Set<String> invitations;
    private final Duration session, rememberedSession;
    private final int pageSize;
    private final String aapt;
    private final Path downloads;
    private long nextId = 1;

    ClassroomService(Properties settings, Path downloads) {
        this.downloads = downloads;
        invitations = Arrays.stream(settings.getProperty("teacher.invitations", "").split(","))
                .map(String::strip).filter(code -> !code.isEmpty()).collect(Collectors.toSet());
        session = Duration.ofMinutes(Long.parseLong(settings.getProperty("session.minutes", "720")));
        rememberedSession = Duration.ofDays(Long.parseLong(settings.getProperty("session.rememberDays", "30")));
        pageSize = Integer.parseInt(settings.getProperty("page.size", "20"));
        aapt = settings.getProperty("aapt", "aapt");
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("account.")) continue;
            // account.<username>=<ROLE>|<password>|<real name>[|temporary]
            String[] parts = settings.getProperty(key).split("\\|");
            Account account = new Account(key.substring(8), parts[0].strip());
            account.realName = parts[2].strip();
            account.temporary = parts.length > 3 && "temporary".equals(parts[3].strip());
            setPassword(account, parts[1].strip());
            accounts.put(account.username, account);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: ClassroomService <keystore.p12> <storepass> <settings.properties> <downloadsDir> [port]");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[2]), UTF_8)) { settings.load(reader); }
        ClassroomService service = new ClassroomService(settings, Path.of(args[3]));
        char[] password = args[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[0]))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // -Dstub.address picks another loopback address, so that several builds can run side by side.
        String address = System.getProperty("stub.address", "127.0.0.1");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address),
                args.length > 4 ? Integer.parseInt(args[4]) : 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("classroom service ready on " + address + ":" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            Object body;
            try {
                if (path.startsWith("/downloads/")) { download(exchange, path.substring(11)); return; }
                if (!path.startsWith("/api/")) throw new Fail(404, "接口不存在");
                body = api(exchange, path.substring(4));
            } catch (Fail failure) {
                status = failure.status; body = object("message", failure.getMessage());
            } catch (JSONException | IllegalArgumentException failure) {
                status = 400; body = object("message", "请求格式不正确，请检查后重试");
            } catch (RuntimeException failure) {
                failure.printStackTrace();
                status = 500; body = object("message", "服务暂时忙，请稍后再试");
            }
            if (body instanceof List<?> list) body = new JSONArray(list);
            send(exchange, status, body.toString().getBytes(UTF_8), "application/json; charset=utf-8");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private Object api(HttpExchange exchange, String path) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        StringBuilder built = new StringBuilder(method).append(' ');
        List<Long> ids = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.matches("\\d{1,15}")) { ids.add(Long.parseLong(part)); built.append("/#"); }
            else built.append('/').append(part);
        }
        String route = built.toString();
        boolean upload = route.equals("POST /classrooms/#/tasks");
        long limit = upload ? MAX_UPLOAD + 64 * 1024 : 64 * 1024;
        byte[] raw = exchange.getRequestBody().readNBytes((int) limit + 1);
        if (raw.length > limit) throw new Fail(413, upload ? "文件超过100MB" : "请求内容过长");
        JSONObject in = method.equals("POST") && !upload && raw.length > 0
                ? new JSONObject(new String(raw, UTF_8)) : new JSONObject();
        byte[] file = upload ? filePart(raw, exchange.getRequestHeaders().getFirst("Content-Type")) : null;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        long id = ids.isEmpty() ? 0 : ids.get(0);
        synchronized (this) {
            if (method.equals("GET") && path.startsWith("/auth/closure-status/")) {
                String state = closures.get(path.substring(21));
                if (state == null) throw new Fail(404, "未找到该注销回执");
                return object("id", path.substring(21), "state", state);
            }
            Object anonymous = switch (route) {
                case "POST /auth/login" -> login(in);
                case "POST /auth/username-availability" -> availability(username(in.optString("username")));
                case "POST /auth/validate-teacher-invitation" -> object("valid", invitation(in));
                case "POST /auth/register" -> register(in, "STUDENT");
                case "POST /auth/register-teacher" -> invitation(in) ? register(in, "TEACHER") : null;
                default -> null;
            };
            if (anonymous != null) return anonymous;
            String authorization = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Authorization"), "");
            String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            Account me = authenticate(token);
            if (me.temporary && !TEMPORARY_ROUTES.contains(route)) throw new Fail(403, "请先修改临时密码");
            if (!route.contains(" /me") && !route.contains(" /auth/") && !List.of("STUDENT", "TEACHER").contains(me.role))
                throw new Fail(403, "此账号请使用 Web 管理端登录。");
            return switch (route) {
                case "GET /me" -> profile(me);
                case "POST /auth/logout" -> { sessions.remove(token); yield object(); }
                case "POST /me/password/verify" -> { verify(me, in.optString("currentPassword")); yield object("verified", true); }
                case "POST /me/password" -> changePassword(me, in);
                case "POST /me/closure" -> close(me, in);
                case "GET /teaching/notifications" -> notifications(me, query);
                case "GET /teaching/groups" -> groups.values().stream()
                        .filter(group -> group.teacher.equals(me.username) || group.members.contains(me.username))
                        .map(group -> json(group, me)).toList();
                case "POST /teaching/groups" -> createGroup(me, in);
                case "POST /teaching/join" -> join(me, in.optString("code").strip().toUpperCase(Locale.ROOT));
                case "GET /teaching/groups/#/lessons" -> {
                    Group group = group(id, me, false);
                    yield lessons.values().stream().filter(lesson -> lesson.groupId == group.id)
                            .sorted(Comparator.comparingLong((Lesson lesson) -> lesson.id).reversed()).map(this::json).toList();
                }
                case "POST /teaching/groups/#/lessons" -> createLesson(group(id, me, true), name(in, "课堂名称"));
                case "GET /teaching/groups/#/members" -> group(id, me, true).members.stream()
                        .map(user -> object("username", user, "realName", accounts.get(user).realName)).toList();
                case "POST /teaching/groups/#/joining" -> {
                    Group group = group(id, me, true);
                    if (!(in.opt("open") instanceof Boolean open)) throw new Fail(400, "请说明开启还是关闭加入入口");
                    group.joiningOpen = open;
                    yield json(group, me);
                }
                case "POST /teaching/groups/#/name" -> {
                    Group group = group(id, me, true);
                    group.name = name(in, "班级名称");
                    yield json(group, me);
                }
                case "POST /teaching/groups/#/remove" -> {
                    Group group = group(id, me, true);
                    if (!group.members.remove(in.optString("username"))) throw new Fail(404, "该学生不在班级中");
                    yield json(group, me);
                }
                case "GET /teaching/lessons/#" -> snapshot(me, lesson(id, me, false), query);
                case "GET /teaching/lessons/#/report" -> report(lesson(id, me, true));
                case "POST /teaching/lessons/#/state" -> moveLesson(lesson(id, me, true), in.optString("state"));
                case "POST /teaching/lessons/#/topic" -> {
                    Lesson lesson = lesson(id, me, true);
                    if (List.of("ENDED", "ARCHIVED").contains(lesson.state)) throw new Fail(409, "课堂已结束，不能再标记知识点");
                    lesson.topic = name(in, "知识点");
                    yield json(lesson);
                }
                case "POST /teaching/lessons/#/events" -> addEvent(me, lesson(id, me, false), in);
                case "POST /teaching/lessons/#/events/#/state" ->
                        eventState(me, lesson(id, me, false), ids.get(1), in.optString("state"));
                case "POST /classrooms/#/tasks" ->
                        upload(me, lesson(id, me, true), exchange.getRequestHeaders().getFirst("Idempotency-Key"), file);
                case "GET /classrooms/#/tasks" -> {
                    Lesson lesson = lesson(id, me, true);
                    yield tasks.values().stream().filter(task -> task.lessonId == lesson.id)
                            .sorted(Comparator.comparingLong((Task task) -> task.id).reversed()).map(task -> json(advance(task))).toList();
                }
                case "GET /tasks/#" -> json(advance(task(id, me)));
                case "POST /tasks/#/retry" -> retry(task(id, me));
                default -> throw new Fail(404, "接口不存在");
            };
        }
    }

    // Accounts and sessions.

    private JSONObject login(JSONObject in) {
        String name = in.optString("username").strip().toLowerCase(Locale.ROOT), password = in.optString("password");
        if (name.isEmpty() || password.isEmpty()) throw new Fail(400, "请填写用户名和密码");
        if (password.getBytes(UTF_8).length > 72) throw new Fail(400, "密码不能超过72个UTF-8字节");
        Account account = accounts.get(name);
        if (account == null || !hash(account.salt, password).equals(account.hash)) throw new Fail(401, "账号或密码不正确");
        if (account.closed) throw new Fail(403, "该账号已注销");
        Instant expires = Instant.now().plus(in.optBoolean("rememberMe") ? rememberedSession : session)
                .truncatedTo(ChronoUnit.SECONDS);
        String token = token(32);
        sessions.put(token, new Session(name, expires));
        return profile(account, "token", token, "expiresAt", expires);
    }

    private Account authenticate(String token) {
        Session found = sessions.get(token);
        if (found == null || found.expiresAt().isBefore(Instant.now())) {
            sessions.remove(token);
            throw new Fail(401, "登录已失效，请重新登录");
        }
        return accounts.get(found.username());
    }

    private JSONObject profile(Account account, Object... more) {
        List<Object> values = new ArrayList<>(List.of("username", account.username, "realName", account.realName,
                "role", account.role, "passwordChangeRequired", account.temporary));
        values.addAll(List.of(more));
        return object(values.toArray());
    }

    private static String username(String value) {
        if (!value.matches("[a-z0-9][a-z0-9_.-]{2,39}")) throw new Fail(400, "用户名需为 3–40 位小写字母、数字或 ._-");
        return value;
    }

    private JSONObject availability(String name) {
        List<String> suggestions = new ArrayList<>();
        for (int number = 1; accounts.containsKey(name) && suggestions.size() < 3; number++) {
            String suffix = Integer.toString(number);
            String candidate = name.substring(0, Math.min(name.length(), 40 - suffix.length())) + suffix;
            if (!accounts.containsKey(candidate)) suggestions.add(candidate);
        }
        return object("available", !accounts.containsKey(name), "suggestions", suggestions);
    }

    private boolean invitation(JSONObject in) {
        if (!invitations.contains(in.optString("invitation").strip())) throw new Fail(403, "邀请码无效或已停用");
        return true;
    }

    private JSONObject register(JSONObject in, String role) {
        String name = username(in.optString("username")), realName = in.optString("realName").strip();
        if (realName.isEmpty() || realName.length() > 50) throw new Fail(400, "请填写真实姓名（不超过50个字）");
        String password = in.optString("password"), problem = passwordProblem(password, name);
        if (problem != null) throw new Fail(400, problem);
        if (accounts.containsKey(name)) throw new Fail(409, "用户名已被使用");
        Account account = new Account(name, role);
        account.realName = realName;
        setPassword(account, password);
        accounts.put(name, account);
        return profile(account);
    }

    private static String passwordProblem(String value, String username) {
        if (value.length() < 8) return "密码应不少于8个字符";
        if (value.length() > 16) return "密码应不多于16个字符";
        long classes = Stream.<IntPredicate>of(Character::isLetter, Character::isDigit,
                point -> !Character.isLetterOrDigit(point)).filter(test -> value.codePoints().anyMatch(test)).count();
        if (classes < 2) return "密码需包含字母、数字、符号中的至少两类";
        if (value.equalsIgnoreCase(username) || value.chars().distinct().count() < 2) return "密码过于简单，请换一个密码";
        return null;
    }

    private void verify(Account account, String password) {
        if (!hash(account.salt, password).equals(account.hash)) throw new Fail(400, "当前密码不正确");
    }

    private JSONObject changePassword(Account me, JSONObject in) {
        String current = in.optString("oldPassword"), next = in.optString("newPassword");
        verify(me, current);
        String problem = next.equals(current) ? "新密码不能与当前密码相同" : passwordProblem(next, me.username);
        if (problem != null) throw new Fail(400, problem);
        setPassword(me, next);
        me.temporary = false;
        sessions.values().removeIf(found -> found.username().equals(me.username));
        return object();
    }

    private JSONObject close(Account me, JSONObject in) {
        verify(me, in.optString("password"));
        if (!in.optBoolean("confirmed")) throw new Fail(400, "请先确认注销规则");
        me.closed = true;
        me.realName = "已注销用户";
        sessions.values().removeIf(found -> found.username().equals(me.username));
        groups.values().forEach(group -> group.members.remove(me.username));
        events.values().stream().filter(event -> event.author.equals(me.username)).forEach(event -> event.note = "");
        tasks.values().removeIf(task -> task.owner.equals(me.username));
        // A teacher's classes stay for their students, so handing them over needs an administrator.
        String receipt = token(16), state = groups.values().stream()
                .anyMatch(group -> group.teacher.equals(me.username)) ? "NEEDS_ATTENTION" : "DONE";
        closures.put(receipt, state);
        return object("id", receipt, "state", state);
    }

    private void setPassword(Account account, String password) {
        account.salt = token(16);
        account.hash = hash(account.salt, password);
    }

    private static String hash(String salt, String password) { return sha256((salt + password).getBytes(UTF_8)); }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // Notifications: per user, rising sequence numbers.

    private void notify(String username, Lesson lesson, Event event) {
        Account account = accounts.get(username);
        if (account == null || account.closed) return;
        account.notices.add(new Notice(++account.sequence, lesson.id, event.kind, event.code, lesson.name, event.id));
    }

    private JSONObject notifications(Account me, Map<String, String> query) {
        long after = Long.parseLong(query.getOrDefault("after", ""));
        if (after < -1) throw new Fail(400, "通知游标不正确");
        // A forced start (-1) skips what came before; a teacher catching up gets the requests still pending.
        boolean catchUp = "TEACHER".equals(me.role) && "true".equals(query.get("catchUpPending"));
        List<Notice> source = me.notices.stream().filter(notice -> after == -1
                ? catchUp && "PENDING".equals(events.get(notice.eventId()).state) : notice.sequence() > after).toList();
        List<Notice> page = source.subList(0, Math.min(50, source.size()));
        long cursor = !page.isEmpty() ? page.get(page.size() - 1).sequence() : after == -1 ? me.sequence : after;
        return object("items", page.stream().map(notice -> object("sequence", notice.sequence(), "lessonId", notice.lessonId(),
                "kind", notice.kind(), "code", notice.code(), "classroom", notice.classroom())).toList(),
                "cursor", cursor, "hasNext", source.size() > 50);
    }

    // Classes and lessons.

    private Group group(long id, Account me, boolean teacherOnly) {
        Group group = groups.get(id);
        if (group == null) throw new Fail(404, "班级不存在");
        if (!group.teacher.equals(me.username) && (teacherOnly || !group.members.contains(me.username)))
            throw new Fail(403, teacherOnly ? "只有本班教师可以进行此操作" : "你不是该班级的成员");
        return group;
    }

    private Lesson lesson(long id, Account me, boolean teacherOnly) {
        Lesson lesson = lessons.get(id);
        if (lesson == null) throw new Fail(404, "课堂不存在");
        group(lesson.groupId, me, teacherOnly);
        return lesson;
    }

    private boolean owns(Account me, Lesson lesson) { return groups.get(lesson.groupId).teacher.equals(me.username); }

    private static String name(JSONObject in, String label) {
        String value = in.optString("name").strip();
        if (value.isEmpty()) throw new Fail(400, label + "应不少于1个字");
        if (value.length() > 100) throw new Fail(400, label + "应不多于100个字");
        return value;
    }

    private JSONObject createGroup(Account me, JSONObject in) {
        if (!"TEACHER".equals(me.role)) throw new Fail(403, "只有教师可以创建班级");
        Group group = new Group(nextId++, me.username, name(in, "班级名称"));
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do group.joinCode = random.ints(12, 0, alphabet.length()).mapToObj(alphabet::charAt)
                .map(String::valueOf).collect(Collectors.joining());
        while (groups.values().stream().anyMatch(other -> other.joinCode.equals(group.joinCode)));
        groups.put(group.id, group);
        return json(group, me);
    }

    private JSONObject join(Account me, String code) {
        if (!"STUDENT".equals(me.role)) throw new Fail(403, "只有学生可以加入班级");
        if (code.length() != 12) throw new Fail(400, "加入码应为12位");
        Group group = groups.values().stream().filter(found -> found.joinCode.equals(code)).findFirst()
                .orElseThrow(() -> new Fail(404, "加入码无效，请向教师核对"));
        if (!group.joiningOpen && !group.members.contains(me.username)) throw new Fail(403, "该班级已关闭加入入口");
        group.members.add(me.username);
        return json(group, me);
    }

    private JSONObject createLesson(Group group, String name) {
        Lesson lesson = new Lesson(nextId++, group.id, name);
        lessons.put(lesson.id, lesson);
        return json(lesson);
    }

    private JSONObject moveLesson(Lesson lesson, String target) {
        if (!MOVES.containsKey(target)) throw new Fail(400, "未知的课堂状态");
        if (!target.equals(lesson.state) && !MOVES.get(lesson.state).contains(target))
            throw new Fail(409, "课堂当前状态不能进行此切换");
        lesson.state = target;
        return json(lesson);
    }

    // Lesson events.

    private JSONObject addEvent(Account me, Lesson lesson, JSONObject in) {
        String key = in.optString("requestKey").strip(), kind = in.optString("kind"), code = in.optString("code"),
                note = in.optString("note").strip();
        if (key.isEmpty() || key.length() > 100) throw new Fail(400, "缺少请求标识");
        for (Event event : lesson.events) if (event.author.equals(me.username) && key.equals(event.requestKey)) return json(event);
        List<String> codes = switch (kind) {
            case "FEELING" -> FEELINGS;
            case "REQUEST" -> REQUESTS;
            case "ANSWER" -> ANSWERS;
            case "CHECK" -> CHECKS;
            case "RESPONSE" -> RESPONSES;
            default -> throw new Fail(400, "未知的互动类型");
        };
        boolean teacher = owns(me, lesson), answer = kind.equals("ANSWER");
        if (teacher != List.of("CHECK", "RESPONSE").contains(kind))
            throw new Fail(403, teacher ? "教师不能发送学生反馈" : "只有教师可以发起提问或回应");
        if (!codes.contains(code)) throw new Fail(400, "未知的互动内容");
        if (note.length() > 500) throw new Fail(400, "内容应不多于500个字");
        if (!lesson.state.equals("LIVE") && !(kind.equals("RESPONSE") && lesson.state.equals("ENDED")))
            throw new Fail(403, "课堂当前未在收集反馈");
        if (note.isEmpty() && kind.equals("REQUEST")) throw new Fail(400, "请填写具体内容或知识点");
        if (note.isEmpty() && kind.equals("CHECK")) throw new Fail(400, "请填写本轮问题");
        Event parent = answer || kind.equals("RESPONSE") ? events.get(in.optLong("parentId")) : null;
        if (answer || kind.equals("RESPONSE")) {
            if (parent == null || parent.lessonId != lesson.id || !parent.kind.equals(answer ? "CHECK" : "REQUEST"))
                throw new Fail(404, "要回复的内容不存在");
            if (answer && lesson.events.stream().anyMatch(event -> event.kind.equals("ANSWER")
                    && event.author.equals(me.username) && Objects.equals(event.parentId, parent.id)))
                throw new Fail(409, "你已回复本轮检查");
            if (!List.of("OPEN", "PENDING").contains(parent.state))
                throw new Fail(409, answer ? "本轮检查已结束" : "该请求已回应或已撤回");
        }
        Event event = new Event(nextId++, lesson.id, parent == null ? null : parent.id, me.username, kind, code, note, key);
        lesson.events.add(event);
        events.put(event.id, event);
        if (kind.equals("REQUEST")) notify(groups.get(lesson.groupId).teacher, lesson, event);
        if (kind.equals("RESPONSE")) { parent.state = "RESPONDED"; notify(parent.author, lesson, event); }
        return json(event);
    }

    private JSONObject eventState(Account me, Lesson lesson, long id, String target) {
        Event event = events.get(id);
        if (event == null || event.lessonId != lesson.id) throw new Fail(404, "互动记录不存在");
        if (target.equals("WITHDRAWN")) {
            if (!event.kind.equals("REQUEST") || !event.author.equals(me.username)) throw new Fail(403, "只能撤回自己的请求");
            if (lesson.state.equals("ARCHIVED")) throw new Fail(403, "课堂已归档，不能撤回");
        } else if (target.equals("CLOSED")) {
            if (!event.kind.equals("CHECK") || !owns(me, lesson)) throw new Fail(403, "只有本班教师可以结束提问");
        } else throw new Fail(400, "不支持的状态");
        if (!event.state.equals(target) && !List.of("OPEN", "PENDING").contains(event.state))
            throw new Fail(409, "该请求已回应，不能撤回");
        event.state = target;
        return json(event);
    }

    private JSONObject snapshot(Account me, Lesson lesson, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        if (page < 0) throw new Fail(400, "页码不正确");
        String user = me.username;
        boolean teacher = owns(me, lesson);
        // Students see their own events, the questions asked and the answers to their own requests.
        Predicate<Event> visible = event -> teacher || event.author.equals(user) || event.kind.equals("CHECK")
                || event.kind.equals("RESPONSE") && events.get(event.parentId).author.equals(user);
        Predicate<Event> view = switch (query.getOrDefault("view", "ALL")) {
            case "ALL" -> event -> true;
            case "HISTORY" -> event -> event.author.equals(user);
            case "SELF_FEELINGS" -> event -> event.author.equals(user) && event.kind.equals("FEELING");
            case "REQUESTS" -> event -> event.kind.equals("REQUEST");
            case "SELF_REQUESTS" -> event -> event.author.equals(user) && event.kind.equals("REQUEST");
            default -> throw new Fail(400, "未知的课堂视图");
        };
        List<Event> newest = new ArrayList<>(lesson.events);
        Collections.reverse(newest);
        List<Event> listed = newest.stream().filter(visible.and(view)).toList();
        List<Event> shown = listed.stream().skip((long) page * pageSize).limit(pageSize).toList();
        List<Event> pending = newest.stream().filter(visible).filter(event -> event.state.equals("PENDING")).toList();
        Map<String, Object> responses = new HashMap<>(), names = new HashMap<>();
        for (Event event : lesson.events)
            if (event.kind.equals("RESPONSE") && visible.test(event)) responses.put(event.parentId.toString(), json(event));
        Stream.concat(shown.stream(), pending.stream()).forEach(event -> names.put(event.author, accounts.get(event.author).realName));
        return object("lesson", json(lesson), "events", shown.stream().map(this::json).toList(),
                "hasNext", listed.size() > (page + 1) * pageSize,
                "openChecks", newest.stream().filter(event -> event.state.equals("OPEN")).map(this::json).toList(),
                "pendingRequests", pending.stream().limit(5).map(this::json).toList(), "pendingTotal", pending.size(),
                "responses", responses, "displayNames", names,
                "requestCounts", counts(listed.stream().filter(event -> event.kind.equals("REQUEST")).map(event -> event.state), REQUEST_STATES),
                "repliedChecks", newest.stream().filter(event -> event.author.equals(user) && event.kind.equals("ANSWER"))
                        .map(event -> event.parentId).toList());
    }

    private JSONObject report(Lesson lesson) {
        Instant now = Instant.now(), firstMinute = now.truncatedTo(ChronoUnit.MINUTES).minus(59, ChronoUnit.MINUTES);
        List<Event> feelings = lesson.events.stream().filter(event -> event.kind.equals("FEELING")).toList();
        // Each person counts once in the last 5 minutes, with their latest feeling.
        Map<String, String> latest = new HashMap<>();
        feelings.stream().filter(event -> event.createdAt.isAfter(now.minus(5, ChronoUnit.MINUTES)))
                .forEach(event -> latest.put(event.author, event.code));
        TreeMap<Instant, Map<String, Long>> minutes = feelings.stream().filter(event -> !event.createdAt.isBefore(firstMinute))
                .collect(Collectors.groupingBy(event -> event.createdAt.truncatedTo(ChronoUnit.MINUTES), TreeMap::new,
                        Collectors.groupingBy(event -> event.code, Collectors.counting())));
        List<JSONObject> trend = minutes.entrySet().stream().flatMap(minute -> FEELINGS.stream()
                .filter(minute.getValue()::containsKey)
                .map(code -> object("minute", minute.getKey(), "code", code, "count", minute.getValue().get(code)))).toList();
        List<JSONObject> checks = lesson.events.stream().filter(event -> event.kind.equals("CHECK")).map(check -> {
            List<Event> answers = lesson.events.stream().filter(event -> event.kind.equals("ANSWER")
                    && Objects.equals(event.parentId, check.id)).toList();
            return object("check", json(check), "participants", answers.size(),
                    "answers", counts(answers.stream().map(event -> event.code), ANSWERS));
        }).toList();
        return object("members", groups.get(lesson.groupId).members.size(),
                "feelings", counts(latest.values().stream(), FEELINGS),
                "requests", counts(lesson.events.stream().filter(event -> event.kind.equals("REQUEST")).map(event -> event.state), REQUEST_STATES),
                "trend", trend, "checks", checks);
    }

    private static List<JSONObject> counts(Stream<String> codes, List<String> order) {
        Map<String, Long> tally = codes.collect(Collectors.groupingBy(code -> code, Collectors.counting()));
        return order.stream().filter(tally::containsKey).map(code -> object("code", code, "count", tally.get(code))).toList();
    }

    // Analysis tasks. The "model" only checks the media type: it has no face detector.

    private static byte[] filePart(byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(Objects.requireNonNullElse(contentType, ""));
        if (!boundary.find()) throw new Fail(400, "请以 multipart/form-data 上传素材");
        String text = new String(body, ISO_8859_1);
        int start = text.indexOf("\r\n\r\n"), end = text.lastIndexOf("\r\n--" + boundary.group(1));
        if (start < 0 || end < start + 4) throw new Fail(400, "没有收到素材文件");
        return Arrays.copyOfRange(body, start + 4, end);
    }

    private JSONObject upload(Account me, Lesson lesson, String key, byte[] file) {
        if (key == null || key.isBlank() || key.length() > 200) throw new Fail(400, "缺少 Idempotency-Key");
        for (Task task : tasks.values())
            if (task.owner.equals(me.username) && task.lessonId == lesson.id && task.key.equals(key)) return json(task);
        Task task = new Task(nextId++, lesson.id, me.username, key, Arrays.copyOf(file, Math.min(12, file.length)));
        tasks.put(task.id, task);
        return json(task);
    }

    private Task task(long id, Account me) {
        Task task = tasks.get(id);
        if (task == null) throw new Fail(404, "任务不存在");
        lesson(task.lessonId, me, true);
        return task;
    }

    /** A queued task is analysed on its next read. */
    private Task advance(Task task) {
        if (!task.status.equals("PENDING")) return task;
        task.attempts++;
        String head = new String(task.head, ISO_8859_1);
        boolean media = head.startsWith("\u00ff\u00d8\u00ff") || head.startsWith("\u0089PNG\r\n\u001a\n")
                || head.length() >= 8 && head.startsWith("ftyp", 4);
        task.status = media ? "SUCCEEDED" : "FAILED";
        task.errorCode = media ? null : "UNSUPPORTED_MEDIA";
        task.result = media ? object("three_class_analysis", object("model_version", MODEL, "summary", object(
                "counts", object("engaged", 0, "confused", 0, "bored", 0, "unknown", 0),
                "total_tracks", 0, "classified_tracks", 0, "coverage", null))) : null;
        return task;
    }

    private JSONObject retry(Task task) {
        if (!task.status.equals("FAILED")) throw new Fail(409, "只有分析失败的任务可以重试");
        if (task.attempts >= 3) throw new Fail(409, "重试次数已用完");
        task.status = "PENDING";
        task.errorCode = null;
        return json(task);
    }

    // App updates.

    private void download(HttpExchange exchange, String name) throws IOException {
        Path apk = name.matches(APK) ? downloads.resolve(name) : name.equals("guanke-update.json") ? newestApk() : null;
        if (apk == null || !Files.isRegularFile(apk)) throw new Fail(404, "暂无可用更新");
        if (name.endsWith(".apk")) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, Files.size(apk));
            Files.copy(apk, exchange.getResponseBody());
            return;
        }
        Process process = new ProcessBuilder(aapt, "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String badging = new String(process.getInputStream().readAllBytes(), UTF_8);
        Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        try {
            if (process.waitFor() != 0 || !version.find()) throw new Fail(500, "无法读取安装包版本");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException(interrupted);
        }
        send(exchange, 200, object("versionCode", Long.parseLong(version.group(1)), "versionName", version.group(2),
                "sizeBytes", Files.size(apk), "sha256", sha256(Files.readAllBytes(apk))).toString().getBytes(UTF_8),
                "application/json; charset=utf-8");
    }

    private Path newestApk() throws IOException {
        if (!Files.isDirectory(downloads)) return null;
        try (Stream<Path> files = Files.list(downloads)) {
            return files.filter(file -> file.getFileName().toString().matches(APK)).max(Comparator.comparingLong(
                    file -> Long.parseLong(file.getFileName().toString().replaceAll("\\D", "")))).orElse(null);
        }
    }

    // JSON and small helpers.

    private JSONObject json(Group group, Account me) {
        JSONObject value = object("id", group.id, "name", group.name + "（" + accounts.get(group.teacher).realName + "）",
                "rawName", group.name, "joiningOpen", group.joiningOpen, "joinCode", group.joinCode);
        if (!group.teacher.equals(me.username)) value.remove("joinCode");
        return value;
    }

    private JSONObject json(Lesson lesson) {
        return object("id", lesson.id, "groupId", lesson.groupId, "name", lesson.name, "state", lesson.state,
                "topic", lesson.topic);
    }

    private JSONObject json(Event event) {
        return object("id", event.id, "author", event.author, "kind", event.kind, "code", event.code,
                "state", event.state, "note", event.note, "parentId", event.parentId, "createdAt", event.createdAt);
    }

    private static JSONObject json(Task task) {
        return object("id", task.id, "status", task.status, "attempts", task.attempts, "errorCode", task.errorCode,
                "createdAt", task.createdAt, "result", task.result);
    }

    /** Keys and values alternate; null becomes JSON null, lists and maps nest, instants become ISO text. */
    private static JSONObject object(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            Object value = values[index + 1];
            map.put((String) values[index], value instanceof Instant ? value.toString() : value);
        }
        return new JSONObject(map);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return values;
    }

    private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
