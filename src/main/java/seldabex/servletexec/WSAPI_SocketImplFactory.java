package seldabex.servletexec;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/** Makes the sockets of Socket and ServerSocket go through the WebSTAR server.
  * @see WSAPI_SocketImpl
  */
public class WSAPI_SocketImplFactory implements SocketImplFactory
{
        public WSAPI_SocketImplFactory()
        {
        }

        public SocketImpl createSocketImpl()
        {
                // A new implementation on every call, never shared between sockets.
                return new WSAPI_SocketImpl();
        }
}
