/*
 * Stores one group id and lesson id per account and service pair in a private preferences file,
 * under accountKey keys with ":group" and ":lesson" suffixes; load and save both validate through
 * Selection.
 */
package edu.dorreria.classroom.android;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the classroom selection for each account and service. */
final class ClassroomSelection {
    private final SharedPreferences preferences;

    ClassroomSelection(Context context) {
        preferences = context.getSharedPreferences("classroom-selection", Context.MODE_PRIVATE);
    }

    /**
     * A blank account or service, invalid stored values, or a key holding another type all make
     * this return EMPTY instead of throwing.
     */
    Selection load(String account, String service) {
        try {
            String key = accountKey(account, service);
            return new Selection(
                    preferences.getString(key + ":group", ""),
                    preferences.getLong(key + ":lesson", -1));
        } catch (IllegalArgumentException | ClassCastException invalid) {
            return Selection.EMPTY;
        }
    }

    void save(String account, String service, String groupId, long lessonId) {
        // Built first so invalid values throw before anything is written.
        Selection selection = new Selection(groupId, lessonId);
        String key = accountKey(account, service);
        preferences.edit()
                .putString(key + ":group", selection.groupId())
                .putLong(key + ":lesson", selection.lessonId())
                .apply();
    }

    /**
     * The length prefix keeps pairs apart: account "ab" with service "c" gives "2:abc", while "a"
     * with "bc" gives "1:abc".
     */
    static String accountKey(String account, String service) {
        if (account == null || account.isBlank() || service == null || service.isBlank()) {
            throw new IllegalArgumentException("课堂选择必须属于明确账号与服务");
        }
        return account.length() + ":" + account + service;
    }

    record Selection(String groupId, long lessonId) {
        static final Selection EMPTY = new Selection("", -1);

        /**
         * -1 means no lesson; 0 and values below -1 are rejected, and a lesson needs a non-blank
         * group, while a group without a lesson is allowed.
         */
        Selection {
            if (groupId == null || lessonId < -1 || lessonId == 0
                    || (groupId.isBlank() && lessonId != -1)) {
                throw new IllegalArgumentException("课堂选择无效");
            }
        }
    }
}
