/*
 * Declares static native calls, most keyed by a cmdPB handle; JSOutputStream passes each write
 * through writeClient on IIS servers.
 */
package seldabex.servletexec;

public class ISAPINativeLib{

  public static native byte writeHeaders( int cmdPB,byte[] data,byte[] status);

  /**
   * JSOutputStream treats any nonzero returned byte as a failed write.
   */
  public static native byte writeClient( int cmdPB,byte[] data,int len,boolean bHeader );

  public static native byte[] readClient( int cmdPB,int len );

  public static native int bytesAvailable( int cmdPB );

  public static native void outputDebugString( byte[] message );

  public static native String getRealPath(int cmdPB, String path);

  public static native void enableIISSecurity();

  public static native void disableIISSecurity();

}
