/*
 * Gives a java.io input stream over one WSAPI stream handle owned by a WSAPI_SocketImpl. Every
 * read goes through read(byte[]), which polls the socket's available() every 50 ms until data is
 * reported and then fetches up to the buffer's length via WSNativeLib.readStream. Closing only
 * tells the owning socket that its input side is done.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.InputStream;

/** An input stream to the remote server.
  * @see WSAPI_SocketImpl
  * @see java.net.Socket
  */
public class WSAPI_InputStream extends InputStream
{
        private WSAPI_SocketImpl socket;
        private int stream;

        WSAPI_InputStream (WSAPI_SocketImpl WSAPI_socket, int WSAPI_stream)
        {
                socket = WSAPI_socket;
                stream = WSAPI_stream;
        }

        public int read() throws IOException
        {
                byte[] buffer = new byte[1];
                int numBytes = read(buffer, 0, 1);
                if (numBytes == 1)
                {
                        // Masking gives the 0 to 255 range InputStream.read() requires, with -1
                        // kept for end of stream.
                        return (buffer[0] & 0xFF);
                }
                return -1;
        }

        public int read(byte[] b) throws IOException
        {
                try
                {
                        // wait until there is an answer
                        while (available() == 0)
                        {                                
                                try { Thread.sleep(50);
                                } catch (InterruptedException e) {}
                        }

                        // Reads at most b.length bytes; the native call may return fewer, and the
                        // count actually copied is returned.
                        byte[] data = WSNativeLib.readStream(socket.getPb(), stream, b.length);
                        if (data != null)
                        {
                                System.arraycopy(data, 0, b, 0, data.length);
                                return data.length;
                        }
                        else
                                return -1;
                }
                catch(IOException e)
                {
                        return -1;
                }
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
          // Reads into a fresh array of len bytes and then copies the result to b at off, because
          // read(byte[]) always fills from index 0.
          byte[] data = new byte[len];

          int numBytes = read(data);

          if ( numBytes > 0 && b != null)
          {
                System.arraycopy(data, 0, b, off, numBytes);
          }

          return (numBytes);
        }

        public int available() throws IOException
        {
                return (socket.available());
        }

        public void close() throws IOException
        {
                socket.closeInputStream();
        }
}
