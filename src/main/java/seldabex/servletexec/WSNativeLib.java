/*
 * Declares the static native calls into the WebSTAR host; every call except init takes a parameter
 * block int, named cmdPB or pb.
 */
package seldabex.servletexec;

/**
 * Native calls into the WebSTAR server. Stream and connection status values
 * are the WSAPI_StreamStatus codes.
 */
public class WSNativeLib{

  public static native void init( int wsCallbacks );

  public static native byte[] readHTTPData( int cmdPB,int len );

  public static native byte connectionStatus( int cmdPB );

  public static native byte statusStream( int pb,int stream );

  public static native byte closeStream( int pb,int stream );

  public static native byte listenCancel( int pb,int listener );

  public static native int ipNameToAddr( int pb,String address );

  public static native int openStream( int pb,int ipAddr,short port );

  public static native int listenStream( int pb,int localPort,int backlog );

  public static native String ipAddrToName( int pb,int ipAddr );

  public static native byte[] readStream( int pb,int stream,int maxLen );

  /**
   * WSAPI_OutputStream treats any result other than 0 as a failed write.
   */
  public static native byte writeStream( int pb,int stream,byte[] data,int len );

}
