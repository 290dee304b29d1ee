/*
 * Checked exception for cache read failures, so callers must catch or declare it.
 */
package com.valbelio.glasir.build.core

class CacheReadException extends Exception {
    /**
     * Each constructor passes its message and cause unchanged to Exception.
     */
    CacheReadException() {
        super()
    }

    CacheReadException(String message) {
        super(message)
    }

    CacheReadException(String message, Throwable throwable) {
        super(message, throwable)
    }

    CacheReadException(Throwable throwable) {
        super(throwable)
    }
}
