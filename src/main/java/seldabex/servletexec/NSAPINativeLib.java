package seldabex.servletexec;

/**
 * Declarations only. The bodies come from a native library that must be loaded before any call, or
 * the call throws UnsatisfiedLinkError.
 */
public class NSAPINativeLib
{
/*****************************************************************************/
/*********************** I P C   C A L L   C O D E ***************************/
/*****************************************************************************/
	public static native byte writeClient(int sessionId, byte[] body, int len, boolean eor);
	// write 'len' number of bytes from 'body'
	// sessionId is the socket to send to; 'body' is the data to 
	// send back to the server; 'len' is the number of 
	// bytes to be transferred; 'eor' is end of request

	public static native byte[] readClient(int sessionId, int len);
	// read 'posted' data from stdin; if stdin does not contain this 
	// much data, we wait until it does.  Exactly 'len' number of
	// bytes must be read.

	public static native int bytesAvailable(int sessionId);
	// returns the number of bytes that are ready to be read

	public static native void outputDebugString(byte[] msg);

} // end of class NSAPINativeLib
