/*
 * Implements java.net.SocketImpl on top of native WSAPI stream handles reached through
 * WSNativeLib, each call carrying a pb value taken from ServletExec.getCommandPB(). Outgoing
 * connections resolve the address, open a native stream and check its status. Listening sockets
 * register their port with ServletExec and open a native listener; listenComplete builds an impl
 * for each incoming connection, queues it in clientSockets and wakes a waiting accept, which moves
 * the queued handle into the caller's impl. Stream state is kept in a WSAPI_StreamStatus object,
 * and WSAPI_InputStream polls available() to wait for data.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/** An interface to a native socket implementation.
  * @see java.net.Socket
  */
class WSAPI_SocketImpl extends SocketImpl
{
        /** A SocketImpl interface to sockets via the WSAPI.
          */
        private int stream;
        /**
         * A stream value of 0 means no native stream is open; the stream methods below test for
         * it.
         */
        private boolean inputOpen;
        private boolean outputOpen;
        /**
         * True for streams handed over by listenComplete and accept; close() then drops its
         * reference without closing the native stream.
         */
        private boolean clientStream;
        private WSAPI_StreamStatus streamStatus = new WSAPI_StreamStatus(WSAPI_StreamStatus.CLOSED);
        /**
         * Queue of accepted connections, created by bind(); it must exist before listen, accept or
         * listenComplete use it as a lock.
         */
        private java.util.Vector clientSockets;
        /**
         * Positive only after listen() succeeds; close() then cancels it and unregisters the port.
         */
        private int listener;
        private int pb = ServletExec.getCommandPB();

    public int getPb(){
        return pb;
    }

        public WSAPI_SocketImpl()
        {
        }

        protected int available() throws IOException
        {
                if (stream == 0)
                        throw new IOException("available: WSAPI stream is not open.");

                byte status = WSNativeLib.statusStream(pb, stream);
                streamStatus.setStatus(status);
                if (status == WSAPI_StreamStatus.DATA)
                {
                        // Returns 1 whenever DATA is reported, not a byte count; OPEN yields 0, so
                        // readers keep polling, and CLOSED or UNKNOWN throws.
                        return (1);
                }
                else
                        if (status == WSAPI_StreamStatus.CLOSED)
                                throw new IOException("WSAPI_SocketImpl.available() received closed status");
                        else if (status == WSAPI_StreamStatus.UNKNOWN)
                                throw new IOException("WSAPI_SocketImpl.available() received unknown status");
                return 0;
        }

        protected void close() throws IOException
        {
                if (stream != 0)
                {
                        byte status = WSNativeLib.statusStream(pb, stream);
                        // The native close is issued only for streams this impl opened, and its
                        // status is read again to confirm the stream really closed.
                        if (status != WSAPI_StreamStatus.CLOSED)
                        {
                                if (!clientStream)
                                {
                                        WSNativeLib.closeStream(pb, stream);
                                        status = WSNativeLib.statusStream(pb, stream);
                                                if (status != WSAPI_StreamStatus.CLOSED)
                                                {
                                                        throw new IOException("Error closing WSAPI stream, status = " + status);
                                                }
                                }
                        }
                        // Reset in every case, so a second close() skips the stream branch.
                        stream = 0;
                        inputOpen = false;
                        outputOpen = false;
                        streamStatus.setStatus(WSAPI_StreamStatus.CLOSED);
                }

                if (listener > 0)
                {
                        ServletExec.UnregisterPort(localport);
                        byte status = WSNativeLib.listenCancel(pb, listener);
                        if (status != 0) throw new IOException ("Error cancelling WSAPI listener, status = " +
                                        status);
                }
        }

        protected void connect(String host, int port) throws IOException
        {
                connect(InetAddress.getByName(host), port);
        }

        protected void connect(InetAddress address, int port) throws IOException
        {
                this.address = address;
                this.port = port;

                // ipNameToAddr returns -1 on failure, which is checked before any stream is
                // opened.
                int ip_addr = WSNativeLib.ipNameToAddr(pb, address.getHostAddress());
                if (ip_addr == -1)
                        throw new IOException("Failed to create WSAPI IP address for " + address.getHostAddress());

                // The cast keeps the low 16 bits, so port 40000 is passed as the short -25536 with
                // the same bit pattern.
                stream = WSNativeLib.openStream(pb, ip_addr, (short) port);
                if (stream == 0)
                        throw new IOException("Failed to open WSAPI stream, stream = 0");
                byte status = WSNativeLib.statusStream(pb, stream);
                if (status == WSAPI_StreamStatus.OPEN || status == WSAPI_StreamStatus.DATA)
                {
                        streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));
                        if (streamStatus.status() == WSAPI_StreamStatus.OPEN ||
                              streamStatus.status() == WSAPI_StreamStatus.DATA)
                        {
                               clientStream = false;
                        }
                        else
                                throw new IOException("Failed to open WSAPI stream, status = " + streamStatus.status());
                }
                else
                                throw new IOException("Failed to open WSAPI stream, status = " + status);
        }

        protected void create(boolean stream) throws IOException
        {
                // Only stream sockets can be created; a datagram request fails at once.
                if (!stream)
                        throw new IOException("Datagram service not supported by WSAPI Sockets");
        }

        protected InputStream getInputStream() throws IOException
        {
                if (stream == 0)
                        throw new IOException("getInputStream: WSAPI stream is not open.");
                byte status = WSNativeLib.statusStream(pb, stream);
                if (status == WSAPI_StreamStatus.CLOSED)
                        throw new IOException("WSAPI input stream not open.");

                streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));
                if (streamStatus.status() == WSAPI_StreamStatus.CLOSED)
                        throw new IOException("WSAPI input stream not open.");

                // The returned stream shares this impl's handle, so closing this impl ends reads
                // through it.
                inputOpen = true;
                return new WSAPI_InputStream(this, stream);
        }

        void closeInputStream() throws IOException
        {
                // Clears only the open flags; the native stream stays open until close() runs.
                inputOpen = false;
                outputOpen = false;
                if (false)
                        close();
        }

        protected OutputStream getOutputStream() throws IOException
        {
                if (stream == 0)
                    throw new IOException("getOutputStream: WSAPI stream is not open.");
                byte status = WSNativeLib.statusStream(pb, stream);
                if (status == WSAPI_StreamStatus.CLOSED)
                        throw new IOException("WSAPI output stream not open.");

                streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));
                if (streamStatus.status() == WSAPI_StreamStatus.CLOSED)
                        throw new IOException("WSAPI output stream not open.");

                outputOpen = true;
                return new WSAPI_OutputStream(this, stream);
        }

        void closeOutputStream() throws IOException
        {
                outputOpen = false;
                inputOpen = false;
                if (false)
                        close();
        }

        protected void finalize() throws IOException
        {
                // Lets garbage collection release any native stream or listener still held.
                close();
        }

        protected void bind(InetAddress host, int port) throws IOException
        {
                if (address != null)
                {
                        // Rebinding to a different address or port first closes whatever this impl
                        // currently holds.
                        if (!address.equals(host) || (localport != port))
                                close();
                }
                address = host;
                localport = port;
                clientSockets = new java.util.Vector();
        }

        protected void listen(int backlog) throws IOException
        {
                // Registered before the native listener is created, and unregistered again if the
                // listener cannot be made, so no port stays registered without a listener.
                ServletExec.RegisterPort(localport, this);
                // Uses the current command pb from ServletExec rather than the pb field.
                listener = WSNativeLib.listenStream(ServletExec.getCommandPB(),
                                                                                localport, backlog);
                if (listener < 0)
                {
                        ServletExec.UnregisterPort(localport);
                        throw new IOException("ServletExec failed to create WSAPI listener.");
                }
        }

        protected void accept(SocketImpl s) throws IOException
        {
                // listenComplete adds and notifies under the same lock, so no connection is missed
                synchronized (clientSockets)
                {
                        while (clientSockets.isEmpty())
                        {
                                try
                                {
                                        clientSockets.wait();
                                }
                                catch (InterruptedException e)
                                {
                                }
                        }
                }

                // Connections are taken in arrival order, oldest first.
                WSAPI_SocketImpl clientSocket = (WSAPI_SocketImpl) clientSockets.firstElement();
                clientSockets.removeElement(clientSocket);

                ((WSAPI_SocketImpl) s).stream = clientSocket.stream;
                ((WSAPI_SocketImpl) s).port = clientSocket.port;
                ((WSAPI_SocketImpl) s).address = clientSocket.address;
                ((WSAPI_SocketImpl) s).streamStatus = clientSocket.streamStatus;
                ((WSAPI_SocketImpl) s).pb = clientSocket.pb;
                ((WSAPI_SocketImpl) s).clientStream = true;

                // Emptying the holder makes its own close(), run from finalize, skip the stream
                // branch and leave the handle to s.
                clientSocket.stream = 0;
                clientSocket.port = 0;
                clientSocket.address = null;
                clientSocket.streamStatus = null;
                clientSocket.pb = 0;
        }

        WSAPI_StreamStatus listenComplete(int pb, int stream, int port, int remoteAddr, int status)
        {
                WSAPI_SocketImpl clientSocket = new WSAPI_SocketImpl();
                clientSocket.pb = pb;
                clientSocket.stream = stream;
                clientSocket.port = port;
                clientSocket.clientStream = true;
                // The status arrives as an int and is narrowed to a byte.
                clientSocket.streamStatus.setStatus((byte) status);

                try
                {
                        String clientName = WSNativeLib.ipAddrToName(pb, remoteAddr);
                        if (clientName == null)
                                throw new UnknownHostException("WSAPI address " + remoteAddr);
                        clientSocket.address = InetAddress.getByName(clientName);
                }
                catch (UnknownHostException e)
                {
                        // An address that cannot be resolved is only logged; the connection is
                        // still queued with a null address.
                        System.out.println("WSAPI_SocketImpl unknown host: " + e);
                }

                synchronized (clientSockets)
                {
                        clientSockets.addElement(clientSocket);
                        clientSockets.notify();
                }

                // The same status object is later given to the accepting impl by accept, so
                // updates through either reference are seen by both.
                return (clientSocket.streamStatus);
        }

        /**
         * Socket options are ignored, and getOption always answers null.
         */
        public void setOption(int optID, Object option)
        {
        }

        public Object getOption(int optID)
        {
                return null;
        }

    protected void connect(SocketAddress remoteAddress,
                      int remotePort)
    {
        // Connecting through a SocketAddress is not supported and always throws
        // AbstractMethodError.
        throw new AbstractMethodError();
    }

    protected void sendUrgentData (int data)
    {
        // Urgent data is not supported and always throws AbstractMethodError.
        throw new AbstractMethodError();
    }

}
