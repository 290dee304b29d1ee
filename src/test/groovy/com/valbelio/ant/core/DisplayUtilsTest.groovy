/*
 * Checks how DisplayUtils formats byte counts and millisecond durations and pads text to a width.
 */
package com.valbelio.ant.core

import org.junit.Test

import static com.valbelio.ant.core.DisplayUtils.*

class DisplayUtilsTest {

    @Test
    void sizesTakeTheLargestWholeUnit() {
        assert byteCountToDisplaySize(1023) == '1023 bytes'
        // 1536 bytes is 1.5 kB, yet kB is shown as a whole number. MB and GB are shown with two
        // decimals.
        assert byteCountToDisplaySize(1536) == '1 kB, 1536 bytes'
        assert byteCountToDisplaySize(3 * ONE_MB) == '3.00 MB, 3145728 bytes'
        assert byteCountToShortDisplaySize(3 * ONE_GB / 2 as long) == '1.50 GB'
        assert byteCountToShortDisplaySize(1536) == '1 kB'
    }

    @Test
    void durationsBreakDownIntoUnits() {
        assert millisecondsToDuration(45000) == '45 seconds'
        // 3723 s breaks down as 3600 s + 120 s + 3 s, which gives 1h2m3s.
        assert millisecondsToDuration(3723000) == '1h2m3s'
        assert millisecondsToDuration((ONE_YEAR + ONE_WEEK + ONE_DAY + 5) * 1000L) == '1y1w1d5s'
        // Anything under one second gives an empty string.
        assert millisecondsToDuration(999) == ''
    }

    @Test
    void paddingFillsToTheWidthAndNeverCuts() {
        assert padLeft('ab', 4) == '  ab' && padRight('ab', 4) == 'ab  '
        // Text already wider than the width is returned unchanged.
        assert padLeft('abcde', 4) == 'abcde'
    }
}
