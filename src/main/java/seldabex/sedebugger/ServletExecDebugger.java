/*
 * Starts the debugger: it parses -port, -home and -root, derives the preference, servlet and
 * document directories, initializes ServletExec, and fills a fixed pool of Responder threads
 * before listening. The accept loop takes the first free Responder, hands it the socket with Init
 * and lists it as used; each Responder moves itself back to the free list when it finishes. Accept
 * times out every second so the loop can check ServletExec.shutdown, and once that is set the
 * process exits.
 */
package seldabex.sedebugger;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Vector;

import seldabex.servletexec.ServletExec;

public final class ServletExecDebugger extends Thread{
   public static final boolean DEBUG = false;
   
   public static final String serverName = "Example Vendor ServletExec Debugger";
   public static final String copyright  = "    Copyright (c) 1997-1999 Example Vendor Software, LLC.\n" +
                                           "    All rights reserved.";
   public static final String refUrl     = "    http://www.vendor.example/";

   public static final int CONQ_SIZE = 10;
   public static final int DEFAULT_PORT = 8080;
   public static final int SOCKET_TIMEOUT = 1000;
   public static final int SLEEP_TIME = 1000;


   /**
    * This is the pool size. Each Responder serves one connection at a time, so at most this many
    * requests run at once, and connections accepted while none is free are closed.
    */
   public static int maxConnections = CONQ_SIZE;
   public static int port = DEFAULT_PORT;
   
   public static Vector freeResponders = new Vector();
   /**
    * This list is created only after the pool is filled and before the listener starts; both the
    * listener and the Responders lock this Vector and freeResponders before changing them.
    */
   public static Vector usedResponders = null;
   
   private static ServerSocket listenSocket;
   

   public ServletExecDebugger( String[] args ){
      System.out.println( serverName + " 2.2" );
      System.out.println( copyright + refUrl );
      
      final String FS = System.getProperty( "file.separator" );

      String homeDir = System.getProperty( "user.dir" ) + FS;
      String docDir  = null;

      // Each option consumes the argument after it; a -port value that is not a number falls back
      // to 8080.
      for( int i=0; i<args.length; i++ ){
         if( args[i].equals( "-port" ) ){
            try{
               port = Integer.parseInt( args[++i] );
            }
            catch( NumberFormatException e ){
               port = DEFAULT_PORT;
            }
         }
         else if( args[i].equals( "-home" ) )
            homeDir = args[++i];
         else if( args[i].equals( "-root" ) )
            docDir = args[++i];
      }

      if( ! homeDir.endsWith( FS ) )
         homeDir += FS;

      if( docDir == null )
         docDir = homeDir + "public_html";
      else if( ! docDir.endsWith( FS ) )
         docDir += FS;
      
      String prefDir;
      // The preference directory name differs only on Solaris: "ServletExecData" there and
      // "ServletExec Data" elsewhere.
      if( System.getProperty( "os.name" ).equalsIgnoreCase( "SOLARIS" ) )
         prefDir = homeDir + "ServletExec" + "Data";
      else
         prefDir = homeDir + "ServletExec" +  " Data";
      String servletsDir = homeDir + "Servlets";

      ServletExec.Init( serverName + " 2.2", 
         0, 
         null,
         0,
         prefDir, 
         servletsDir );

      // If initialization fails, the constructor returns before any Responder or socket is
      // created, so no thread starts and main simply ends.
      if( ServletExec.getInitStatus() != 0 ){      
         System.out.println( "ServletExec Debugger: failed to initialize." );
         return;
      }

      File f = new File( servletsDir );
      f.mkdirs();
      if( ! f.exists() )
         System.out.println( "Failed to create Servlets directory." );

      f = new File( docDir );
      f.mkdirs();
      if( ! f.exists() )
         System.out.println( "Failed to create public_html directory." );
      
      // Each Responder starts its own thread in its constructor and waits for work; all of them
      // share the same document directory.
      for( int i=0; i<maxConnections; i++ )
         freeResponders.addElement( new Responder( docDir ) );

      usedResponders = new Vector( maxConnections );

      try{
         // The backlog is CONQ_SIZE (10). start() is reached only if the socket binds; otherwise
         // the constructor returns with the Responders still waiting.
         listenSocket = new ServerSocket( port, CONQ_SIZE );
         start();
      }
      catch( IOException e ){
         System.err.println( "Received IOException when creating ServerSocket: " + e.getMessage() );
      }
   }

   public void run(){
      Socket s = null;
      Responder r;

      try{
         System.out.println( "ServletExec ServletExec listening on port " + port );
         while( ! ServletExec.shutdown ){
            try{
               // With a 1000 ms timeout, accept throws an InterruptedIOException after each idle
               // second, which lets the loop re-check the shutdown flag.
               listenSocket.setSoTimeout( SOCKET_TIMEOUT );
               s = listenSocket.accept();
               synchronized( freeResponders ){
                  // firstElement throws NoSuchElementException when the free list is empty, and
                  // the catch below handles that by closing the socket.
                  r = ( Responder )freeResponders.firstElement();
                  freeResponders.removeElementAt( 0 );
               }
               r.Init( s );
               synchronized( usedResponders ){
                  usedResponders.addElement( r );
               }
            }
            // No free responder available: drop the connection.
            catch( NoSuchElementException e ){
               s.close();
            }
            // Accept timed out; loop to re-check the shutdown flag.
            catch( InterruptedIOException e ){}
         }
      }
      catch( IOException e ){
         System.err.println( "ServletExecDebugger.run() received IOException: " + e.getMessage() );
      }
      System.out.println( "ServletExec Debugger stopped." );
      // After a short pause, System.exit ends the process, including the pooled Responder threads
      // still waiting for work.
      try{
         Thread.sleep( SLEEP_TIME );
      }
      catch( Throwable e ){}
      System.exit( 0 );
   }
   
   
   public static void main( String[] args ){
      new ServletExecDebugger( args );
   }
}
