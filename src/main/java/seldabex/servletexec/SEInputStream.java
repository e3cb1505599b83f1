package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class SEInputStream extends ServletInputStream {

   private int    cmdPB;

   private Request request;

   private int    argsRead = 0;

   public SEInputStream(int commandPB, Request req) {
      super();
      cmdPB = commandPB;
      request = req;
   }

   /**
    * Stops after a newline, which is kept in the buffer, or once len bytes are read; returns -1
    * only when nothing was read.
    */
   public int readLine(byte[] b, int off, int len) throws IOException {
      int c, count = 0;
      if (len <= 0)
         return 0;
      while (count < len) {
         c = read();
         if (c == -1)
            break;
         b[off++] = (byte) c;
         count++;
         if (c == '\n')
            break;
      }
      // If a byte was read before end of stream, the count is returned, and the following call
      // returns -1.
      return (count > 0 ? count : -1);
   }

   public int read() throws IOException {
      // Every single-byte read allocates a buffer and goes through the whole read path, so
      // readLine is one native round trip per byte.
      byte[] b = new byte[1];
      int numBytes = this.read(b, 0, 1);
      if (numBytes == 1)
         return b[0] & 0xFF;
      else
         return -1;
   }

   public int read(byte[] incomingData) throws IOException {
      try {

         // we are a class library in a threaded environment, so don't burn CPU.
			// only necessary if the environment is not buffering
         if (ServletExec.bufferResponse == false
               && ServletExec.OS.equalsIgnoreCase("Mac OS")) {
            // Polls every 50 ms and has no timeout; an interrupt is swallowed and the loop goes on
            // waiting.
            while (available() == 0) {
               try {
                  Thread.sleep(50);
               } catch (InterruptedException p) {
               }
            }
         }

         // Asks for the full buffer length; the result may be shorter, and its length is the count
         // returned.
         byte[] data = nativeRead(incomingData.length);
         if (data != null) {
            System.arraycopy(data, 0, incomingData, 0, data.length);
            return data.length;
         } else
            return -1;
      } catch (IOException e) {
	  // if reading fails then the caller just sees eof
         return -1;
      }
   }

   private byte[] nativeRead(int len) throws IOException {
      // POST data is served only up to the content length; argsRead counts what has been handed
      // out so far.
      if (request.readPostGet == false
            && request.getContentLength() != -1
            && (request.getContentLength() - argsRead) > 0) {
         // ...then we have Post args to read
         int remain = (request.getContentLength() - argsRead);
         // Clamps to what is left, for example length 100 with 60 already read allows 40 more.
         if (len > remain)
            len = remain;
         byte[] readBytes = new byte[len];
         // if we are here then we are reading some or all of the Post data
         if ((argsRead + len) > request.PostArgsBytes().length) {
            // this is a multi-packet post (argsRead starts out equal to 0)
            int toRead = len;

            int pos = 0;
            // Sends the already-buffered post bytes first, then reads the rest from the native
            // server. For example, with 10 buffered, argsRead 4 and len 20, 6 bytes come from the
            // buffer and 14 from the server.
            if (argsRead < request.PostArgsBytes().length) {
               int havelen = request.PostArgsBytes().length - argsRead;
               System.arraycopy(request.PostArgsBytes(), argsRead, readBytes,
                     pos, havelen);
               toRead -= havelen;
               pos += havelen;
            }

            while (toRead > 0) {

               byte[] incomingBytes = null;
               // ISAPI, NSAPI or WAI
               if (ServletExec.context.getServerType() == SEServletContext.IIS)
                  incomingBytes = ISAPINativeLib.readClient(cmdPB, toRead);
               else if (ServletExec.context.getServerType() == SEServletContext.NS)
                  incomingBytes = NSAPINativeLib.readClient(cmdPB, toRead);
               else
                  incomingBytes = ((WAIRequest) request).readClient(toRead);
               // read in some POST data from the native server.
               System.arraycopy(incomingBytes, 0, readBytes, pos,
                     incomingBytes.length);
               // Each native read may return fewer bytes than asked, so the loop continues until
               // toRead reaches zero; an empty result would make it loop forever.
               toRead -= incomingBytes.length;
               pos += incomingBytes.length;
            }

         } else {
            System.arraycopy(request.PostArgsBytes(), argsRead, readBytes, 0,
                  len);
         }
         // Advances by the clamped len, which matches what was copied only if the native reads
         // filled the whole array.
         argsRead += len;
         request.readPostInput = true;
         return readBytes;
      } else if (ServletExec.bufferResponse == true) {
         // With buffering on, nothing can be read once the content length is used up.
         throw new IOException("This server can't read data after the post args.");
      } else if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         return WSNativeLib.readHTTPData(cmdPB, len);
      else if (ServletExec.context.getServerType() == SEServletContext.IIS)
         throw new IOException("This server can't read data after the post args.");
      else if (ServletExec.context.getServerType() == SEServletContext.NS)
         throw new IOException("This server can't read data after the post args.");
      else
         throw new IOException("Unrecognized OS/Server: " + ServletExec.OS
               + " / " + ServletExec.context.getServerInfo());
   }
   
   /**
    * Goes through read(byte[]) with a temporary array of len bytes so that read(byte[]) sets the
    * read size; a null b still uses up the bytes.
    */
   public int read(byte[] b, int off, int len) throws IOException {
     // this routine is also used by readLine
      byte[] readArray = new byte[len];
      int numRead = this.read(readArray);
      if (numRead > 0 && b != null)
         System.arraycopy(readArray, 0, b, off, numRead);
      return numRead;
   }

   public void close() throws IOException {
   }

   public int available() throws IOException {
      // Returns the number of unread post bytes; after that, it depends on the platform.
      int avail = 0;
      if ((request.readPostGet == false)
            && (request.getContentLength() != -1)
            && ((request.getContentLength() - argsRead) > 0)) {

         // We are in a Post method invocation

         avail = request.getContentLength() - argsRead;

      } else {

         if (ServletExec.bufferResponse == true) {

            // no args means nothing to read now
            avail = 0;

         } else if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {

            byte status = WSNativeLib.connectionStatus(cmdPB);
            // DATA is reported as one byte available; any other status besides CLOSED and
            // UNKNOWN leaves it at 0.
            if (status == WSAPI_StreamStatus.DATA) {
               // the connection is open; report one byte available
               avail = 1;
            } else if (status == WSAPI_StreamStatus.CLOSED) {
               throw new IOException("available received closed status");
            } else if (status == WSAPI_StreamStatus.UNKNOWN) {
               throw new IOException("available received unknown status");
            }

         } else if (ServletExec.context.getServerType() == SEServletContext.IIS) {

            // nothing beyond the post data is available
            avail = 0;

         } else if (ServletExec.context.getServerType() == SEServletContext.NS
               || ServletExec.context.getServerType() == SEServletContext.NSWAI
               || ServletExec.context.getServerType() == SEServletContext.APACHE
               || ServletExec.context.getServerType() == SEServletContext.OOP) {

            // nothing beyond the post data is available
            avail = 0;

         } else {

            throw new IOException("Unrecognized OS/Server: " + ServletExec.OS
                  + " / " + ServletExec.context.getServerInfo());

         }

      }

      return avail;

   }

}
