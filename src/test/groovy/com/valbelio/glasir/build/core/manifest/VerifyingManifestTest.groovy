/*
 * Feeds manifest texts to VerifyingManifest and checks that valid ones pass and that each fault is
 * named along with its line number.
 */
package com.valbelio.glasir.build.core.manifest

import org.junit.Test

class VerifyingManifestTest {

    /**
     * Returns null when the text is accepted, so one helper serves both kinds of test.
     */
    private static ManifestReadError fault(String text) {
        try {
            new VerifyingManifest(new ByteArrayInputStream(text.getBytes('UTF-8')))
            null
        } catch (ManifestReadError e) {
            e
        }
    }

    @Test
    void acceptsHeadersContinuationLinesAndSections() {
        // A continuation line, a blank line between sections and an underscore in a header name
        // are all accepted.
        assert fault('Manifest-Version: 1.0\nATG-Class-Path: a.jar\n  b.jar\n\nName: x\nFoo_Bar: 1\n') == null
    }

    @Test
    void namesTheFaultAndItsLine() {
        [
                'A: 1\n\n b\n'  : ['continuation line with no header', 3],
                'A: 1\nfoo\n'   : ['neither a header', 2],
                'A: 1\n: x\n'   : ['header has no name', 2],
                'A: 1\nA B: 1\n': ["invalid header name 'A B'", 2],
                'A: 1\nB: 2'    : ['no line break', 2],
        ].each { String text, List expected ->
            ManifestReadError e = fault(text)
            assert e.message.contains(expected[0]) && e.line == expected[1]
        }
    }
}
