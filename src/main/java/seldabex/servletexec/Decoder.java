/*
 * Parses x-www-form-urlencoded text such as "a=1&b=2" into NVPair objects, one per getNVPair call,
 * in input order. The tokenizer is the only cursor: each call consumes tokens, null means no pairs
 * remain, and reset starts over. Names and values go through decode, which turns '+' into a space
 * and %XY hex escapes into characters.
 */
package seldabex.servletexec;

import java.util.StringTokenizer;

/*
 *		Decoder.java - decode and parse name-value pairs.
 */

public final class Decoder {
	private String args;
	private StringTokenizer st;

			// Constructor - Decoder( String s )
	public Decoder( String s ) {
		args = s;
	 	// Delimiters come back as tokens, so getNVPair can tell an empty value from a present one.
	 	st   = new StringTokenizer( args, "=&", true );
	 	 	}

			// reset() - reset the StringTokenizer so it can be used again
	public void reset() {
		// Rebuilding from the stored args restarts at the first pair.
		st = new StringTokenizer( args, "=&", true );
			 }

			// getNVPair() - returns next available name-value pair, if any
	public NVPair getNVPair() {
		String name = null;
		String value = null;

	   	if ( st.hasMoreTokens() ) {			// get name of name-value pair
			name = st.nextToken();
			name = decode( name );
	   		// The token after the name is consumed even when it is not "=", so for "a&b" the '&'
	   		// is dropped and the next call starts at "b".
	   		if ( st.hasMoreTokens() && st.nextToken().equals( "=" ) && st.hasMoreTokens() ) {
				value = st.nextToken();
				// In "a=&b=2" the token after "=" is '&', meaning an empty value.
				if ( !value.equals( "&" ) ) {
					value = decode( value );
           			if ( st.hasMoreTokens() )	// skip the '&' separator
                    	st.nextToken();			// that follows the value
					}
				else
					value = null;
			}
		}

		if ( name != null )
			if ( value != null )
				return new NVPair( name, value );
			else
				return new NVPair( name, "" );
		else
			return null;
				}

			/*
			 *		decode() - Decodes x-www-urlencoded format strings
			 */
	public static String decode( String strIn ) {
		int len = strIn.length();
		StringBuffer strOut = new StringBuffer( len );

		for ( int i=0; i < len; i++ )
			switch ( strIn.charAt(i) ) {
				case '+':
					strOut.append( ' ' );
					break;
				case '%':
					// Needs two characters after '%'; a shorter tail is copied as is.
					if ( ( i+2 ) < len ) {
						char highChar = strIn.charAt( i+1 );
						char lowChar = strIn.charAt( i+2 );
						char AsciiChar;

						if ( ( highChar >= 'A' ) && ( highChar <= 'F' ) )
							AsciiChar=(char)((highChar - 'A') + 10);
						else
							if ( ( highChar >= 'a' ) && ( highChar <= 'f' ) )
								 AsciiChar=(char)((highChar - 'a') + 10);
							else
								if ( ( highChar >= '0' ) && ( highChar <= '9' ) )
									AsciiChar=(char)(highChar - '0');
								else {
									// This break leaves only the switch, so just the '%' is kept
									// and the following characters are scanned as plain text.
									strOut.append( strIn.charAt(i) );
									break;
								}

						// For "%4a": 4 becomes 64, plus 10 for 'a' gives 74, 'J', and i skips both
						// digits.
						AsciiChar *= 16;

						if ((lowChar >= 'A') && (lowChar <= 'F'))
                    		AsciiChar += (lowChar - 'A') + 10;
                		else
							if ( ( lowChar >= 'a' ) && ( lowChar <= 'f' ) )
                   				AsciiChar += (lowChar - 'a') + 10;
							else
								if ( ( lowChar >= '0' ) && ( lowChar <= '9' ) )
									AsciiChar += (lowChar - '0');
								else {
									strOut.append( strIn.charAt(i) );
									break;
								}

						if ( ( AsciiChar >= 0 ) && ( AsciiChar < 256 ) ) {
               				strOut.append( AsciiChar );
							i += 2;
							}
						else
							strOut.append( strIn.charAt(i) );
					}
					else
						strOut.append( strIn.charAt(i) );
					break;
				default:
					strOut.append( strIn.charAt(i) );
					break;
			}

		return strOut.toString();
	}
}
