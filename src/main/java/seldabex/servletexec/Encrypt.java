/*
 * Every method returns its argument unchanged and init does nothing, so all encoding and decoding
 * here is the identity.
 */
package seldabex.servletexec;

public final class Encrypt {

	public static void init() {
		// no-op
	}

	public static String encode( String s ) {
		return s;
	}

	public static String encodeSessionID( String s ) {
		return s;
	}

	public static String encodeSerial( String s ) {
		return s;
	}

	public static String decode( String s ) {
		return s;
	}

	public static String decodeSerial( String s ) {
		return s;
	}
}
