/*
 * Checked exception for failures reading ATG manifest data; every constructor hands its message
 * and cause straight to Exception.
 */
package com.valbelio.glasir.build.core

/**
 * Signals that an error occurred while trying to access data in an atg manifest.
 * 
 */
class AtgManifestAccessException extends Exception {

	AtgManifestAccessException () {
		super ()
	}

	AtgManifestAccessException (String message) {
		super (message)
	}
	
	/**
	 * Keeps the underlying failure as the cause.
	 */
	AtgManifestAccessException (String message, Throwable cause) {
		super (message, cause)
	}
	
	AtgManifestAccessException (Throwable cause) {
		super (cause)
	}
	
}
