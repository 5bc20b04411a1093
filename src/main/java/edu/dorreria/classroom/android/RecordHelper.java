/*
 * Builds record-style hash codes and strings for hand-written value classes. Each hash overload
 * folds its fields from left to right with multiplier 31, using the wrapper hashCode for
 * primitives and Objects.hashCode for references. recordToString prints the form
 * ClassName[name=value, ...]. Java picks the overload at compile time from the argument types, so
 * field order and types must match what the caller means.
 */
package edu.dorreria.classroom.android;

import java.util.Objects;
import java.util.Set;

public final class RecordHelper {
    public static int hash(int firstField, int secondField, int thirdField, int fourthField, int fifthField, int sixthField, Object seventhField) {
        // Int arithmetic wraps silently on overflow, which is accepted for hash codes.
        return (((((firstField * 31 + secondField) * 31 + thirdField) * 31 + fourthField) * 31 + fifthField) * 31 + sixthField) * 31 + Objects.hashCode(seventhField);
    }

    public static int hash(int firstField, long secondField, Object thirdField) {
        // Long.hashCode folds the high 32 bits into the low ones; for example, hash(1, 2L, null) =
        // (31 + 2) * 31 + 0 = 1023.
        return (firstField * 31 + Long.hashCode(secondField)) * 31 + Objects.hashCode(thirdField);
    }

    public static int hash(int firstField, long secondField, Object thirdField, Object fourthField) {
        return (((firstField * 31 + Long.hashCode(secondField)) * 31 + Objects.hashCode(thirdField)) * 31 + Objects.hashCode(fourthField));
    }

    public static int hash(long firstField, long secondField, Object thirdField, Object fourthField, Object fifthField) {
        return ((((Long.hashCode(firstField) * 31 + Long.hashCode(secondField)) * 31 + Objects.hashCode(thirdField)) * 31 + Objects.hashCode(fourthField)) * 31 + Objects.hashCode(fifthField));
    }

    public static int hash(long firstField, Object secondField) {
        return Long.hashCode(firstField) * 31 + Objects.hashCode(secondField);
    }

    public static int hash(long firstField, Object secondField, Object thirdField) {
        return (Long.hashCode(firstField) * 31 + Objects.hashCode(secondField)) * 31 + Objects.hashCode(thirdField);
    }

    public static int hash(Object firstField, Object secondField) {
        // Null hashes to 0, so hash("a", null) = 97 * 31 + 0 = 3007.
        return (Objects.hashCode(firstField) * 31 + Objects.hashCode(secondField));
    }

    public static int hash(Object firstField, Object secondField, Object thirdField) {
        return (Objects.hashCode(firstField) * 31 + Objects.hashCode(secondField)) * 31 + Objects.hashCode(thirdField);
    }

    public static int hash(Object firstField, Object secondField, Object thirdField, Object fourthField) {
        return (((Objects.hashCode(firstField) * 31 + Objects.hashCode(secondField)) * 31 + Objects.hashCode(thirdField)) * 31 + Objects.hashCode(fourthField));
    }

    public static int hash(boolean firstField, float secondField) {
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return Boolean.hashCode(firstField) * 31 + Float.hashCode(secondField);
    }

    public static int hash(boolean firstField, long secondField, long thirdField, Object fourthField) {
        return ((Boolean.hashCode(firstField) * 31 + Long.hashCode(secondField)) * 31 + Long.hashCode(thirdField)) * 31 + Objects.hashCode(fourthField);
    }

    public static String recordToString(Object[] values, Class recordClass, String names) {
        // Empty names yield no fields and output like "Name[]". values must have at least as many
        // entries as there are names; extra values are ignored.
        String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder result = new StringBuilder().append(recordClass.getSimpleName()).append("[");
        for (int index = 0; index < fieldNames.length; index++) {
            // Appending an Object goes through String.valueOf, so a null value prints as "null".
            result.append(fieldNames[index]).append("=").append(values[index]);
            if (index != fieldNames.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }

    public static Set setOf(Object firstElement, Object secondElement, Object thirdElement, Object fourthElement, Object fifthElement, Object sixthElement, Object seventhElement) {
        // Set.of throws when any element is null or when two elements are equal.
        return Set.of(firstElement, secondElement, thirdElement, fourthElement, fifthElement, sixthElement, seventhElement);
    }
}
