package com.valbelio.glasir.build.core.manifest;

/**
 * Exception thrown when errors reading manifest file happens.
 *
 * This exception holds the line number where reading error occurred.
 */
public class ManifestReadError extends Exception {

    /**
     * Package-private with no getter here, so only code in this package can read the line; it is
     * set once by every constructor.
     */
    long line;

    public ManifestReadError(long line) {
        this.line = line;
    }

    public ManifestReadError(String message, long line) {
        super(message);
        this.line = line;
    }

    /**
     * Keeps the underlying exception as the cause so its stack trace is preserved alongside the
     * manifest line.
     */
    public ManifestReadError(String message, Throwable cause, long line) {
        super(message, cause);
        this.line = line;
    }

    public ManifestReadError(Throwable cause, long line) {
        super(cause);
        this.line = line;
    }
}
