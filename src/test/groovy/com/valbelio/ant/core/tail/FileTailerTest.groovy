/*
 * Runs a FileTailer thread on a temporary log file and collects each line it hands to a listener.
 * The listener ends the tail through the shared KeepTailingGuard. The tests cover starting at the
 * end or at the beginning of the file, a listener breaking off a line with StopTailingException,
 * and the timeout when the file never appears. Log keeps the messages the tailer logs, so the last
 * one can be asserted.
 */
package com.valbelio.ant.core.tail

import com.valbelio.ant.core.AntLogger
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileTailerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static class Log implements AntLogger {
        List<String> messages = []
        void log(String message) { messages << message }
        void log(String message, int level) { messages << message }
        void log(Throwable exception, int level) { messages << exception.message }
        void log(String message, Throwable exception, int level) { messages << message }
    }

    /** Collects the lines, breaks off at breakOffAt and stops the tail at a line reading DONE. */
    static class Lines implements FileTailerListener, Comparable<Lines> {
        KeepTailingGuard guard
        String breakOffAt
        List<String> lines = []
        void newFileLine(File file, String line) throws StopTailingException {
            lines << line
            // More than 10 lines stops the tail with ERROR_ENCOUNTERED. A tailer that kept
            // rereading lines therefore cannot run on forever.
            if (lines.size() > 10) guard.stopTailing(StopTailingReason.ERROR_ENCOUNTERED)
            // Throwing here breaks off the handling of this one line only. The guard is not
            // touched.
            if (line == breakOffAt) throw new StopTailingException()
            if (line == 'DONE') guard.stopTailing(StopTailingReason.EXIT_ON_REGEX_ENCOUNTERED)
        }
        int compareTo(Lines other) { hashCode() <=> other.hashCode() }
    }

    /**
     * Starts the tailer, runs whileTailing on the test thread while the tailer runs, then waits at
     * most 10 s for the tailer thread to end. A tail that never stops cannot hang the test.
     */
    private static Lines tail(File file, boolean startAtBeginning, long timeOut, Log log, Closure whileTailing = {}, String breakOffAt = null) {
        def guard = new KeepTailingGuard()
        def lines = new Lines(guard: guard, breakOffAt: breakOffAt)
        def tailer = new FileTailer(file, 20, timeOut, startAtBeginning, log, guard)
        tailer.addFileTailerListener(lines)
        tailer.start()
        whileTailing()
        tailer.join(10000)
        lines
    }

    @Test
    void passesNewLinesToTheListenersUntilTheGuardStops() {
        File file = tmp.newFile('server.log')
        file.text = 'old\n'
        // Starting at the end, the existing line 'old' is skipped. The 200 ms sleep lets the
        // tailer reach the end before the new lines are appended.
        Lines lines = tail(file, false, 10000, new Log()) {
            sleep 200
            file << 'started\nDONE\n'
        }
        assert lines.lines == ['started', 'DONE']
        assert lines.guard.stopReason == StopTailingReason.EXIT_ON_REGEX_ENCOUNTERED

        // A second tail from the beginning reads all three lines and stops at DONE.
        assert tail(file, true, 10000, new Log()).lines == ['old', 'started', 'DONE']
    }

    @Test
    void aLineThatAListenerBreaksOffIsNotReadAgain() {
        File file = tmp.newFile('server.log')
        file.text = 'skip\nDONE\n'
        // Breaking off at 'skip' does not end the tail. 'skip' is still delivered exactly once
        // before DONE.
        assert tail(file, true, 1000, new Log(), {}, 'skip').lines == ['skip', 'DONE']
    }

    @Test
    void stopsWhenTheFileNeverAppears() {
        Log log = new Log()
        // The file is never created, so after the 100 ms timeout the guard records
        // TIMED_OUT_FILE_EXISTS.
        Lines lines = tail(new File(tmp.root, 'missing.log'), true, 100, log)
        assert lines.guard.stopReason == StopTailingReason.TIMED_OUT_FILE_EXISTS
        assert log.messages.last() == 'Tail timed out, waited 100ms for file to appear.'
    }
}
