package com.valbelio.glasir.build.core.manifest

/**
 * Reads a manifest and checks it against the manifest syntax: sections of 'Name: value' headers
 * split by blank lines, where a line starting with one space continues the header above it, and
 * every line ends with a line break (java.util.jar.Manifest silently drops a last line without one).
 * The first fault raises a ManifestReadError naming the fault and the line.
 */
class VerifyingManifest {

    private static final String HEADER_NAME = /[A-Za-z0-9][A-Za-z0-9_-]*/

    VerifyingManifest(InputStream is) throws IOException, ManifestReadError {
        String text = is.getText('UTF-8')
        List<String> lines = text.readLines()
        boolean inHeader = false
        lines.eachWithIndex { String line, int index ->
            long lineNumber = index + 1
            if (line.isEmpty()) {
                inHeader = false
            } else if (line.startsWith(' ')) {
                if (!inHeader) {
                    fail("continuation line with no header above it", line, lineNumber)
                }
            } else {
                int separator = line.indexOf(': ')
                if (separator < 0) {
                    fail("line is neither a header ('Name: value') nor a continuation line", line, lineNumber)
                }
                if (separator == 0) {
                    fail("header has no name", line, lineNumber)
                }
                if (!(line.substring(0, separator) ==~ HEADER_NAME)) {
                    fail("invalid header name '${line.substring(0, separator)}'", line, lineNumber)
                }
                inHeader = true
            }
        }
        if (text && !(text.endsWith('\n') || text.endsWith('\r'))) {
            fail("last line has no line break, so it is not read", lines[-1], lines.size())
        }
    }

    private static void fail(String fault, String line, long lineNumber) throws ManifestReadError {
        throw new ManifestReadError("${fault}, at line ${lineNumber}: '${line}'", lineNumber)
    }
}
