/*
 * Builds fixed, made-up classroom data as org.json objects: one group, one live lesson, three
 * members, a snapshot of events and a summary report. Every timestamp is derived from the minute
 * at which the instance was created, so times stay consistent across calls. The teacher flag only
 * adds two more classmates' feelings to the snapshot events.
 */
package edu.dorreria.classroom.android;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Synthetic, explicitly local teaching data used for the preview. */
final class PreviewLesson {
    /**
     * Declared before the event fields because field initializers run in textual order and event()
     * reads this value. Moving it below them would make those calls fail on a null minute.
     */
    private final Instant minute = Instant.now().truncatedTo(ChronoUnit.MINUTES);
    private final JSONObject lesson = TeachingScreen.object(
            "id", -2, "name", "课堂 · 接口与实现", "state", "LIVE", "topic", "DAO 与业务逻辑的边界");
    /**
     * This one object serves as a snapshot event, as the only open check and as the report's
     * check, so every view refers to the same check.
     */
    private final JSONObject check = event(
            "check", "示例教师", "CHECK", "UNDERSTANDING", "OPEN", "现在能区分 DAO 和业务逻辑了吗？", null, 2);
    private final boolean teacher;
    /**
     * Its parentId points at the request event, and the snapshot's responses object maps "request"
     * to it.
     */
    private final JSONObject response = event(
            "response", "示例教师", "RESPONSE", "AGAIN", "RECORDED", "", "request", 0);

    PreviewLesson(boolean teacher) { this.teacher = teacher; }

    JSONArray groups() {
        return rows(TeachingScreen.object("id", "preview-group", "name", "26秋软件工程实践（李华）",
                "joinCode", "DEMOONLY0001", "joiningOpen", true));
    }
    JSONArray lessons() { return rows(lesson); }
    JSONArray members() {
        return rows(TeachingScreen.object("username", "示例学生"),
                TeachingScreen.object("username", "示例同学B"), TeachingScreen.object("username", "示例同学C"));
    }
    /**
     * Rebuilt on each call, so the teacher branch adds to a fresh array and repeated calls never
     * collect duplicate feelings.
     */
    JSONObject snapshot() {
        JSONObject answer = event("answer", "示例学生", "ANSWER", "PARTIAL", "RECORDED",
                "接口的职责理解了，实现部分还想听一个例子。", "check", 1);
        JSONArray events = rows(response, answer, check,
                event("request", "示例学生", "REQUEST", "REPEAT", "RESPONDED", "请再讲一次接口和实现的关系。", null, 2),
                event("feeling", "示例学生", "FEELING", "CONFUSED", "RECORDED", "", null, 3));
        if (teacher) {
            events.put(event("feeling-b", "示例同学B", "FEELING", "ENGAGED", "RECORDED", "", null, 3));
            events.put(event("feeling-c", "示例同学C", "FEELING", "BORED", "RECORDED", "", null, 3));
        }
        return TeachingScreen.object("lesson", lesson, "events", events,
                "openChecks", rows(check), "pendingRequests", rows(), "pendingTotal", 0,
                "responses", TeachingScreen.object("request", response));
    }
    JSONObject report() {
        // The counts match the snapshot: three members, one of each feeling, one responded request
        // and one partial answer. Each trend point is stamped three minutes before the base
        // minute.
        return TeachingScreen.object(
                "members", 3,
                "feelings", rows(count("ENGAGED", 1), count("CONFUSED", 1), count("BORED", 1)),
                "requests", rows(count("RESPONDED", 1)),
                "trend", new JSONArray(java.util.stream.Stream.of("ENGAGED", "CONFUSED", "BORED").map(code ->
                        TeachingScreen.object("minute", minute.minusSeconds(180).toString(), "code", code, "count", 1)).toList()),
                "checks", rows(TeachingScreen.object("check", check, "participants", 1,
                        "answers", rows(count("PARTIAL", 1)))),
                "actions", rows(response),
                "semantics", "合成示例：3名成员、3条感受、1个已回应请求、1人回答。仅用于界面演示，不是实际课堂或AI结果。");
    }

    private JSONObject event(String id, String author, String kind, String code, String state,
                             String note, String parentId, int minutesAgo) {
        // A null parentId is written as JSONObject.NULL, so the key is always present. createdAt
        // is the base minute minus minutesAgo in ISO-8601 form; for example, 2 gives a time 120
        // seconds earlier.
        return TeachingScreen.object("id", id, "author", author, "kind", kind, "code", code,
                "state", state, "note", note, "parentId", parentId == null ? JSONObject.NULL : parentId,
                "createdAt", minute.minusSeconds(minutesAgo * 60L).toString());
    }
    private static JSONObject count(String code, int count) {
        return TeachingScreen.object("code", code, "count", count);
    }
    /**
     * Called with no arguments it returns an empty array, as used for pendingRequests.
     */
    private static JSONArray rows(JSONObject... objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects) array.put(object);
        return array;
    }
}
