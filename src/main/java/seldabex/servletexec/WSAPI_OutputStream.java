/*
 * Writes bytes to one stream of the WebSTAR host through WSNativeLib, naming it by the socket's
 * parameter block and a stream number; close is left to the socket.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.OutputStream;

/** An output stream to the remote server.
  * @see WSAPI_SocketImpl
  * @see java.net.Socket
  */
public class WSAPI_OutputStream extends OutputStream
{
        private WSAPI_SocketImpl socket;
        /**
         * The stream number passed, together with the socket's pb, to every native call made here.
         */
        private int stream;

        WSAPI_OutputStream (WSAPI_SocketImpl WSAPI_socket, int WSAPI_stream)
        {
                socket = WSAPI_socket;
                stream = WSAPI_stream;
        }

        public void write(int b) throws IOException
        {
                // A single byte goes through the array write, so it gets the same closed check and
                // failure handling.
                byte[] buffer = new byte[1];
                buffer[0] = (byte) b;
                write(buffer, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
                // A stream the host reports as CLOSED fails before any data is sent.
                if (WSNativeLib.statusStream(socket.getPb(), stream) == WSAPI_StreamStatus.CLOSED)
                        throw new IOException("stream closed");

                // Only the requested range is copied to a new array, since writeStream takes an
                // array and a length but no offset.
                byte[] data = new byte[len];
                System.arraycopy(b, off, data, 0, len);
                // Any result from writeStream other than 0 counts as a failed write.
                if (WSNativeLib.writeStream(socket.getPb(), stream, data, len) != 0)
                        throw new IOException("write failed");
        }

        public void close() throws IOException
        {
                socket.closeOutputStream();
        }
}
