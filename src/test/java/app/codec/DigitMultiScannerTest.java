/*
 * Drives a DigitMultiScanner with ascending 8-digit numbers and records each number and value it
 * reports through the sink as "digits:value", then checks the reports and the input checks.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DigitMultiScannerTest {

    private final List<String> reported = new ArrayList<String>();

    private final DigitMultiScanner scanner = new DigitMultiScanner(new int[][] { { 50, 32, 8 }, { 12, 3, 3 } },
            new DigitMultiScanner.DigitSink() {
                @Override
                public void onNumber(byte[] digits, byte value) {
                    reported.add(new String(digits) + ":" + value);
                }
            });

    private void scan(String... numbers) {
        for (String n : numbers) {
            String[] part = n.split(":");
            // Each "digits:value" string is split at the colon and passed as ASCII bytes and an
            // int.
            scanner.addNumber(part[0].getBytes(), Integer.parseInt(part[1]));
        }
    }

    @Test
    public void rangeOfBothChannelsIsFlaggedFourteen() {
        for (int i = 0; i < 34; i++) {
            scan((21000100 + i) + ":4");
        }
        scan("21000900:1", "21005000:1", "21009000:2");
        scanner.advanceChannels();

        // The 37 added numbers plus 8 the scanner reports itself, 21000134 to 21000141, placed
        // before 21000900.
        assertEquals(37 + 8, reported.size());
        // The last added number of the run comes back with its own value.
        assertEquals("21000133:4", reported.get(33));
        // The numbers the scanner adds carry 14 up to 21000136 and 13 from 21000137 on, and the
        // next added number follows at index 42.
        assertEquals(Arrays.asList("21000134:14", "21000135:14", "21000136:14", "21000137:13", "21000141:13",
                "21000900:1"), Arrays.asList(reported.get(34), reported.get(35), reported.get(36), reported.get(37),
                reported.get(41), reported.get(42)));
    }

    @Test
    public void numbersOutOfOrderOrOfOtherLengthAreRefused() {
        // After 21000010, a lower number must throw IllegalStateException and a 7-digit one
        // IllegalArgumentException.
        scan("21000010:5");
        try {
            scan("21000009:5");
            fail("descending number taken");
        } catch (IllegalStateException expected) {
        }
        try {
            scan("2100001:5");
            fail("7 digits taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
