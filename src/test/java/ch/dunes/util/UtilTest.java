/*
 * Unit tests pin down the expected behaviour of small helpers: parsing byte sizes with decimal and
 * binary unit suffixes, checking and normalising item names, and the refresh rule of a timed
 * cached value. The last test drives a subclass that returns scripted values and can age its own
 * timestamp, so expiry is tested without waiting.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void bytesWithUnits() {
        assertEquals(10, ByteConvertor.toBytes("10"));
        // A plain K multiplies by 1000, while Ki multiplies by 1024, and a space between number
        // and unit is accepted.
        assertEquals(10000, ByteConvertor.toBytes("10K"));
        assertEquals(10240, ByteConvertor.toBytes("10Ki"));
        assertEquals(2L * 1024 * 1024, ByteConvertor.toBytes("2 Mi"));
        // Blank input yields zero rather than an exception; only an unparsable number throws.
        assertEquals(0, ByteConvertor.toBytes(" "));
        assertThrows(NumberFormatException.class, () -> ByteConvertor.toBytes("ten K"));
    }

    @Test
    void itemNames() {
        assertTrue(NameUtils.isItemNameValid("My item: ✓"));
        // A slash, a backslash, the empty string and null are all rejected.
        for (String invalid : new String[] { "a/b", "a\\b", "", null }) {
            assertFalse(NameUtils.isItemNameValid(invalid));
        }
        assertEquals("a_b_c", NameUtils.normalizeName("a/b\\c"));
        assertEquals("a-b-c", NameUtils.normalizePackageName("a/b\\c"));
        assertEquals("name_42", NameUtils.renameElement("name", "42"));
        assertNull(NameUtils.normalizeName(null));
        assertEquals("The workflow name contains invalid characters (\\, /).", NameUtils.getInvalidItemNameMessage("Workflow"));
    }

    /** Hands out the given values in turn and records what newValue received. */
    static class Variable extends CleanableTemporalVariable<String> {
        /**
         * Scripted results, used front to back; poll gives null once they run out.
         */
        final LinkedList<String> values;
        final List<String> received = new ArrayList<>();

        Variable(String... values) {
            super(60000);
            this.values = new LinkedList<>(Arrays.asList(values));
        }

        @Override
        protected String newValue(String currentValue) {
            received.add(currentValue);
            return values.poll();
        }

        void expire() {
            // Moves the last refresh one unit past the 60000 timeout set in the constructor, so
            // the next get treats the value as stale.
            lastNewValueReturnedAt -= 60001;
        }
    }

    @Test
    void temporalVariableRefreshesAfterTheTimeout() {
        Variable variable = new Variable("first", "second", null);
        assertEquals("first", variable.get());
        assertEquals("first", variable.get());
        variable.expire();
        assertEquals("second", variable.get());
        variable.expire();
        // The third scripted result is null, and get is expected to keep the previous value rather
        // than return null.
        assertEquals("second", variable.get());
        // newValue sees null on the first load, then the value it is replacing at each expiry.
        assertEquals(Arrays.asList(null, "first", "second"), variable.received);
        // The no-argument form of newValue is expected to throw.
        assertThrows(RuntimeException.class, variable::newValue);
    }
}
