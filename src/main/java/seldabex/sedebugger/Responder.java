/*
 * Serves one HTTP connection at a time on a pooled worker thread: the thread blocks until Init
 * hands it a socket, reads the request header and any body sized by Content-Length, then routes by
 * request path. Three fixed help paths are answered from classpath resources, servlet paths and
 * aliases go to ServletExec, and other paths are read from the document directory with a generated
 * 200 header or a canned error reply. After each request the socket is closed and the thread moves
 * itself from the debugger's used list back to its free list, so the listener can hand it the next
 * connection.
 */
package seldabex.sedebugger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

import seldabex.servletexec.ServletExec;

public final class Responder extends Thread{
   /**
    * Canned replies are written raw in place of a file; each carries its own status line and blank
    * line, so no generated header is added to them.
    */
   public static final String FNFMsg = "HTTP/1.0 404 OK\r\n\r\nError.  The file was not found.";
   public static final String NCMsg = "HTTP/1.0 204 OK\r\n\r\nError.  The file contains no data.";
   public static final String IEMsg = "HTTP/1.0 500 OK\r\n\r\nError.  The server encountered an unexpected condition which prevented it from fulfilling the request.";


   private Socket resSocket   = null;
   private OutputStream output = null;
   private String docDir;

   /**
    * The thread starts at once and parks in run() until Init supplies a socket.
    */
   public Responder( String docDirParam ){
      docDir = docDirParam;
      start();
   }
   
   // Hands a connection to this pooled thread and wakes it up.
   public synchronized void Init( Socket s ){
      resSocket = s;
      notify();
   }

   public void run(){
      while( true ){
         // Wait until Init() supplies a connection; the socket is checked under the lock that
         // Init() takes, so a connection handed over before the wait is not missed.
         synchronized( this ){
            while( resSocket == null ){
               try{
                  wait();
               }
               catch( InterruptedException e ){}
            }
         }
      
         if( resSocket != null ){
            try{

               InputStream   input = resSocket.getInputStream();

               // getHeader returns null when the peer closes before the blank line. Turning that
               // into an IOException sends it through the shared cleanup below, which closes the
               // socket and returns the thread to the pool.
               String hdr = getHeader( input );
               if( hdr == null )
                  throw new IOException( "connection closed before a request header was received" );
               byte[] postargs = getPostArgs( input, hdr );
               byte[] rsp = null;

               // The path runs from the first '/' to the next space, e.g. "GET /docs/a.html
               // HTTP/1.0" gives "/docs/a.html"; any query string stays part of it.
               int pos = hdr.indexOf( '/' );
               int endpos = hdr.indexOf( ' ', pos );
               if( pos == -1 || endpos == -1 )
                  throw new IOException( "no path in the request line" );
               String url = hdr.substring( pos, endpos );     
               System.out.println( url );
               if( url.equalsIgnoreCase( "/servlet/admin.gif" ) )
                  rsp = getResource( "servletexec_admin.gif" );
               else if( url.equalsIgnoreCase( "/servlet/configure-help.html" ) )
                  rsp = getResource( "configure_help.html" );
               else if( url.equalsIgnoreCase( "/servlet/servers-help.html" ) )
                  rsp = getResource( "servers_help.html" );
               else {
                  // The Host value runs from just after "\nhost:" (six characters) to the next
                  // newline, trimmed, so "Host: localhost:8080\r\n" gives "localhost:8080". It is
                  // null when the header has no Host line, and is passed with the path to
                  // isServletAlias.
                  int hpos = hdr.toLowerCase().indexOf( "\nhost:" );
                  String host = ( hpos == -1 ) ? null : hdr.substring( hpos + 6, hdr.indexOf( '\n', hpos + 1 ) ).trim();
                  if( url.startsWith( "/servlet/" ) || ServletExec.isServletAlias( url, host ) )
                     rsp = processServletRequest( url, hdr, postargs );
                  else {
                     // Any path ending in '/' other than the root serves index.html inside that
                     // directory.
                     if( url.endsWith( "/" ) ){
                        // For the root path with no index.html in the document directory, the
                        // request line is rewritten to "/servlet/admin", keeping the method before
                        // it and the protocol after it, and is passed to ServletExec instead.
                        if( url.equalsIgnoreCase( "/" ) ){
                           File iFile = new File( docDir + ServletExec.FS + "index.html" );
                           if( ! iFile.exists() )
                              rsp = processServletRequest( "/servlet/admin", hdr.substring( 0, pos ) + "/servlet/admin" + hdr.substring( endpos, hdr.length() ), postargs );
                           else{
                              url = url + "index.html";
                              rsp = getFile( new File( docDir + url ) );
                           }
                        }
                        else
                           rsp = getFile( new File( docDir + url + "index.html" ) );
                     }
                     else
                        rsp = getFile( new File( docDir + url ) );
                  }
               }

               // A null reply, such as a missing resource or nothing returned by ServletExec,
               // sends nothing and the socket is just closed.
               if( rsp != null ){
                  output = resSocket.getOutputStream();
                  output.write( rsp );
               }
            }
            catch( IOException e ){
               System.err.println( "Responder.run() caught an IOException 1:" + e.getMessage() );
               System.err.println( "Most likely the user broke the connection by stopping the browser." );
            }
            if( output != null ){
               try{
                  output.close();
               }
               catch( IOException e ){
                  System.err.println( "Responder.run() caught an IOException 2:" + e.getMessage() ); 
               }
            }
            if( resSocket != null ){
               try{
                  resSocket.close();
               }
               catch( IOException e ){
                  System.err.println( "Responder.run() caught an IOException 3:" + e.getMessage() );
               }
            }
            // The fields are cleared before the thread re-enters the pool, so the wait loop blocks
            // again instead of reusing the closed socket.
            resSocket = null;
            output = null;
            // The thread lists itself as free only after cleanup, so the listener cannot hand it a
            // new socket while the old one is still open; each Vector is locked on its own, as the
            // listener does.
            synchronized( ServletExecDebugger.usedResponders ){
               ServletExecDebugger.usedResponders.removeElement( this );
            }
            synchronized( ServletExecDebugger.freeResponders ){
               ServletExecDebugger.freeResponders.addElement( this );
            }
         }
      }
   }
   
   
   // Reads the request header up to the empty line that ends it; null if the stream ends first.
   private String getHeader( InputStream input ) throws IOException{
      int c;
      // gotCR records that the last character other than '\r' was '\n'. '\r' leaves it unchanged,
      // so both "\n\n" and "\r\n\r\n" end the header, and the returned text includes that final
      // '\n'.
      boolean gotCR = false;
      
      StringBuffer buf = new StringBuffer( 1024 );

      while( ( c = input.read() ) != -1 ){
         switch( c ){
            case '\r':
               break;
            case '\n':
               if( gotCR ){
                  buf.append( ( char )c );
                  return buf.toString();
               }
               gotCR = true;
               break;
            default:
               if( c != '\n' )
                  gotCR = false;
         };
         buf.append( ( char )c );
      }
      return null;
   }


   /**
    * Returns null when the header has no Content-Length, or its value is not a number or is zero
    * or less. If the stream ends early, the read loop stops and the array keeps its full length
    * with zeros in the unread part.
    */
   private byte[] getPostArgs( InputStream input, String hdr ) throws IOException{
      if( hdr == null )
         return null;

      String lenStr = null;
      
      // Splitting on ':', CR and LF puts each header name and its value in separate tokens, e.g.
      // "Content-Length: 12" yields "Content-Length" then " 12", which is trimmed to "12".
      StringTokenizer st = new StringTokenizer( hdr, ":\r\n" );
      while( st.hasMoreTokens() ){
         String next = st.nextToken().trim();
         if( next.equalsIgnoreCase( "content-length" ) && st.hasMoreTokens() ){
            lenStr = st.nextToken().trim();
            break;
         }
      }
      
      if( lenStr == null )
         return null;
         
      int len;
      try{
         len = Integer.parseInt( lenStr );
      }
      catch( NumberFormatException e ){
         return null;
      }
      if( len <= 0 )
         return null;
      
      byte[] postargs = new byte[ len ];
      
      int num = 0;
      int left = len;
   
      while( left > 0 ){
         num = input.read( postargs, len - left, left );
         if( num == -1 )
            break;
         left -= num;
      }
      return postargs;
   }


   /**
    * Builds a complete reply from a classpath resource: a header with no Content-length, because 0
    * is passed, followed by the resource bytes. Returns null if the resource is missing or reading
    * fails.
    */
   private byte[] getResource( String r ){
      byte[] rsp = null;
      try{
         InputStream in;
         if( ( in = ClassLoader.getSystemResourceAsStream( r ) ) == null){
            System.err.println( "ServletExec could not get resource: " + r );
            return null;
         }
         String ext = r.substring( r.lastIndexOf( '.' ) + 1 );
         byte[] hdr = getResponseHeaders( ext, 0 );
         
         rsp = new byte[ 4096 ];
         System.arraycopy( hdr, 0, rsp, 0, hdr.length );
         int len = hdr.length;
         int bytesRead;
         DataInputStream data = new DataInputStream( in );
         // Each read is attempted only while available() reports buffered bytes; otherwise -1 ends
         // the loop. A read returning 0 or -1 also ends it.
         while( ( bytesRead = ( data.available() > 0 ? data.read( rsp, len, rsp.length - len ) : -1 ) ) > 0 ){
            len += bytesRead;
            // The buffer doubles whenever it is exactly full, so the next read always has room,
            // e.g. a 100-byte header plus 3996 body bytes fills 4096 and grows it to 8192. The
            // final copy trims it to the exact length.
            if( len == rsp.length ){
               byte[] temp = new byte[ rsp.length * 2 ];
               System.arraycopy( rsp, 0, temp, 0, rsp.length );
               rsp = temp;
            }
         }   
         data.close();
         byte[] temp = new byte[ len ];
         System.arraycopy( rsp, 0, temp, 0, len );
         rsp = temp;
      }
      catch( IOException e ){
         System.err.println( "Responder.getResource() exception:" + e.getMessage() );
         System.err.println( "  resource = " + r );
         rsp = null;
      }
      return rsp;
   }
   
   

   /**
    * A file that resolves outside the document directory or does not exist gets the 404 text, a
    * failure resolving or reading it gets the 500 text, and an empty file gets the 204 text.
    * Otherwise the result is one array holding the header with Content-length and then the file
    * bytes.
    */
   private byte[] getFile( File f ){
      byte[] file = null;

      try{
         if( ! isInDocDir( f ) )
            return FNFMsg.getBytes();
      }
      catch( IOException e ){
         return IEMsg.getBytes();
      }

      if( ! f.exists() )
         return FNFMsg.getBytes();

      try{
         if( f.length() > 0 ){
            String ext = f.getName().substring( f.getName().lastIndexOf( '.' ) + 1 );
            byte[] hdr = getResponseHeaders( ext, ( int ) f.length() );
            int len = ( int )f.length() + hdr.length;
            InputStream in  = new FileInputStream( f );
            file = new byte[ len ];
            System.arraycopy( hdr, 0, file, 0, hdr.length );
            int num;
            int left= len - hdr.length;

            num = hdr.length;
            // Reads continue after the header until the file's length is filled or the stream
            // ends.
            while( left > 0 ){
               num = in.read( file, len-left, left );
               if( num == -1 )
                  break;
               left -= num;
            }
            in.close();
         }
         else
            return NCMsg.getBytes();
      }
      catch( FileNotFoundException e ){
         return FNFMsg.getBytes();
      }
      catch( IOException e ){
         return IEMsg.getBytes();
      }
      return file;
   }


   /**
    * Canonical paths resolve ".." segments and symbolic links before comparing, e.g. with a base
    * of "/srv/docs", "/srv/docs/../secret" becomes "/srv/secret" and fails. Comparing against the
    * base plus a separator keeps "/srv/docsx" from matching.
    */
   private boolean isInDocDir( File f ) throws IOException{
      String base = new File( docDir ).getCanonicalPath();
      String path = f.getCanonicalPath();
      String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
      return path.equals( base ) || path.startsWith( prefix );
   }


   /**
    * Gathers the client's address and host name and the local host name, using "unknown" when an
    * address is null. It passes them, with the listener's port and the document directory, to
    * ServletExec.ProcessRequest and returns its bytes unchanged. rspHeader and remUser stay null,
    * and getHostName may do a reverse DNS lookup.
    */
   private byte[] processServletRequest( String url, String hdr, byte[] postargs ){
      String rspHeader = null;
      String remUser = null;
      byte[] rsp;
      InetAddress remote = resSocket.getInetAddress();
      InetAddress local  = resSocket.getLocalAddress();
      
      String remAddr, remHost, serverName;
      
      if( remote != null ){
         remAddr = remote.getHostAddress();
         remHost = remote.getHostName();
      }
      else
         remAddr = remHost = "unknown";
      if( local != null )
         serverName = local.getHostName();
      else
         serverName = "unknown";
         
      rsp = ServletExec.ProcessRequest( hdr, postargs, remAddr, remHost, serverName,
         ServletExecDebugger.port, 0, docDir, false, rspHeader, remUser );
      return rsp;
   }


   /**
    * Builds a 200 header ending in a blank line. The content type comes from the extension,
    * ignoring case, and defaults to text/plain, e.g. "JPG" gives image/jpeg. Content-length is
    * added only when len is above zero.
    */
   private byte[] getResponseHeaders( String ext, int len ){
      StringBuffer hdr = new StringBuffer();
      hdr.append( "HTTP/1.0 200 OK\r\n" );
      Date d = new Date();
      hdr.append( "Date: " + d.toGMTString() + "\r\n" );
      hdr.append( "Server: ServletExec Debugger/2.2\r\n" );
      hdr.append( "MIME-Version: 1.0\r\n" );
      String contentType = "text/plain";
      if( ext.equalsIgnoreCase( "html" ) ||
          ext.equalsIgnoreCase( "htm" ) ){
         contentType = "text/html";
      }
      else if( ext.equalsIgnoreCase( "gif" ) )
         contentType = "image/gif";
      else if( ext.equalsIgnoreCase( "jpeg" ) ||
               ext.equalsIgnoreCase( "jpg" ) )
         contentType = "image/jpeg";
      else if( ext.equalsIgnoreCase( "class" ) )
         contentType = "application/java-vm";
      else if( ext.equalsIgnoreCase( "jar" ) )
         contentType = "application/java-archive";
      hdr.append( "Content-type: " + contentType + "\r\n" );
      if( len > 0 )
         hdr.append( "Content-length: " + len + "\r\n" );
      hdr.append( "\r\n" );
      return hdr.toString().getBytes();
   }

}
