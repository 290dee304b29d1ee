/*
 * Checks that a release accounting entry survives a round trip through its one-line file form, and
 * how parse treats comment lines, blank lines and broken lines.
 */
package com.valbelio.ant.core

import org.apache.tools.ant.BuildException
import org.junit.Test

import static org.junit.Assert.assertThrows

class ReleaseAccountingEntryTest {

    @Test
    void aFileLineReadsBackAsTheSameEntry() {
        Date date = new java.text.SimpleDateFormat('yyyyMMdd-HHmmss').parse('20261223-000501')
        String line = new ReleaseAccountingEntry(12, 'shop-1.0', date).toFileLine()
        // The index field is padded, and the fields are joined with padded colons.
        assert line == '12       :  shop-1.0  :  20261223-240501'

        ReleaseAccountingEntry entry = ReleaseAccountingEntry.parse(line)
        assert entry.index == 12 && entry.releaseStamp == 'shop-1.0' && entry.date == date
        // Equality ignores both the index (12 against 1) and the date. Only the release stamp has
        // to match.
        assert entry == new ReleaseAccountingEntry(1, 'shop-1.0', new Date())
    }

    @Test
    void commentsAndBlankLinesAreSkippedAndBrokenLinesFail() {
        // Lines starting with # and lines holding only blanks parse to null rather than failing.
        assert ReleaseAccountingEntry.parse('# index : stamp : date') == null
        assert ReleaseAccountingEntry.parse('   ') == null
        // A line with only two fields, or with a date the format cannot read, raises
        // BuildException.
        assertThrows(BuildException) { ReleaseAccountingEntry.parse('1 : shop-1.0') }
        assertThrows(BuildException) { ReleaseAccountingEntry.parse('1 : shop-1.0 : yesterday') }
    }
}
