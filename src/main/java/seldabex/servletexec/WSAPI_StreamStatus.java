package seldabex.servletexec;

/** A container for status on WSAPI streams. Status is one of:
  * <ul>
  * <li> CLOSED - the stream is closed.
  * <li> OPEN - the stream is open but has no data.
  * <li> DATA - the stream is open, new data has arrived.
  * <li> UNKNOWN - status unknown.
  * </ul>
  */
class WSAPI_StreamStatus
{
        /**
         * These values are compared directly with the bytes that WSNativeLib.statusStream returns.
         */
        public static final byte CLOSED = 0;
        public static final byte OPEN = 1;
        public static final byte DATA = 2;
        public static final byte UNKNOWN = 3;

        /**
         * After accept(), one holder can be shared, so a status change here is seen by every
         * socket that refers to it.
         */
        private byte status;

        byte status()
        {
                return status;
        }

        void setStatus(byte newStatus)
        {
                status = newStatus;
        }

        WSAPI_StreamStatus(byte initialStatus)
        {
                status = initialStatus;
        }
}
