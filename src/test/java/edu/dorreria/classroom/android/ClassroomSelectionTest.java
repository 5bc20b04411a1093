/*
 * Tests a SharedPreferences-backed store that keeps a chosen group and lesson for each account and
 * service pair. It checks the key format, that entries stay apart across pairs, that a bad save
 * throws before anything is written, and that bad stored data or blank arguments load as
 * Selection.EMPTY.
 */
package edu.dorreria.classroom.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import edu.dorreria.classroom.android.ClassroomSelection.Selection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassroomSelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClassroomSelection store = new ClassroomSelection(context);

    @Test
    public void accountKeyKeepsPairsApart() {
        // The key puts the first part's length in front, so "ab"+"c" becomes "2:abc" and "a"+"bc"
        // becomes "1:abc". Without the prefix both pairs would give the same key.
        assertEquals("2:abc", ClassroomSelection.accountKey("ab", "c"));
        assertEquals("1:abc", ClassroomSelection.accountKey("a", "bc"));
        for (String[] bad : new String[][]{{" ", "s"}, {"a", null}}) {
            assertThrows(IllegalArgumentException.class, () -> ClassroomSelection.accountKey(bad[0], bad[1]));
        }
    }

    @Test
    public void savedSelectionIsScopedToAccountAndService() {
        assertEquals(Selection.EMPTY, store.load("ab", "c"));
        store.save("ab", "c", "g1", 9);
        // A lesson of -1 is accepted here, while 0 and -2 are rejected in the next test.
        store.save("a", "bc", "g2", -1);
        assertEquals(new Selection("g1", 9), store.load("ab", "c"));
        assertEquals(new Selection("g2", -1), store.load("a", "bc"));
        // Changing only the service gives a different key, so nothing saved under service "c" is
        // seen.
        assertEquals(Selection.EMPTY, store.load("ab", "d"));
    }

    @Test
    public void invalidSaveThrowsAndWritesNothing() {
        store.save("ab", "c", "g1", 9);
        for (Object[] bad : new Object[][]{{null, -1L}, {"g", 0L}, {"g", -2L}, {" ", 3L}}) {
            assertThrows(IllegalArgumentException.class, () -> store.save("ab", "c", (String) bad[0], (Long) bad[1]));
        }
        assertThrows(IllegalArgumentException.class, () -> store.save(" ", "c", "g", 1));
        // The earlier valid entry survives each rejected save, which shows that validation happens
        // before any write.
        assertEquals(new Selection("g1", 9), store.load("ab", "c"));
    }

    @Test
    public void invalidStoredValuesLoadEmpty() {
        // Writes raw entries to the store's preferences file under the "<key>:group" and
        // "<key>:lesson" names. A blank group, or a lesson stored as a string instead of a long,
        // must each load as EMPTY rather than throw.
        SharedPreferences raw = context.getSharedPreferences("classroom-selection", Context.MODE_PRIVATE);
        raw.edit().putString("2:abc:group", " ").putLong("2:abc:lesson", 4).commit();
        assertEquals(Selection.EMPTY, store.load("ab", "c"));
        raw.edit().putString("1:abc:group", "g").putString("1:abc:lesson", "4").commit();
        assertEquals(Selection.EMPTY, store.load("a", "bc"));
    }

    @Test
    public void blankAccountOrServiceLoadsEmpty() {
        // Loading with a blank account or a null service returns EMPTY, while saving with a blank
        // account throws.
        assertEquals(Selection.EMPTY, store.load(" ", "c"));
        assertEquals(Selection.EMPTY, store.load("ab", null));
    }
}
