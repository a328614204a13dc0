import com.brilazo.comms.x25.X25Message;
import com.brilazo.comms.x25.X25Socket;
import com.brilazo.comms.x25.X25SocketFactory;

import java.io.IOException;

/**
 * Echo over X.25, with the driver factory named by the property com.brilazo.comms.x25.factory.class.
 * <p>
 * <code>server NUA</code> accepts calls one after another and sends every message back with its
 * Q and M bits. <code>client NUA WORD...</code> calls the NUA, sends each word as one message and
 * prints each echo.
 */
public class X25Echo
{
  public static void main(String[] args) throws IOException
  {
    // A null supplier makes the factory use the default driver factory; if none is set, getting a
    // socket throws.
    X25SocketFactory factory = new X25SocketFactory(null);
    if (args.length >= 2  &&  args[0].equals("server"))
      serve(factory.getServerSocket(args[1]));
    else if (args.length >= 2  &&  args[0].equals("client"))
      call(factory.getClientSocket(args[1]), args);
    else
      System.err.println("usage: X25Echo server NUA | client NUA WORD...");
  }

  private static void serve(X25Socket server) throws IOException
  {
    // Calls are served one at a time, and this loop never returns.
    while (true)
    {
      X25Socket sock = server.accept();
      System.out.println("call from " + sock.getRemoteAddress());
      // The buffer must be at least the receive buffer size, because a smaller one is refused.
      X25Message msg = new X25Message(new byte[sock.getReceiveBufferSize()]);
      // A return of 0 means the peer cleared the call, and the clear codes can then be read.
      while (sock.recv(msg) > 0)
      {
        // The received message is sent back as it is, so its Q and M bits go back too.
        sock.send(msg);
        // Receiving left the length at the received size, so it is reset to the full buffer.
        msg.setLen(msg.getMsg().length);
      }
      byte[] codes = sock.getClearCodes();
      System.out.println("cleared, cause " + codes[0] + ", diagnostic " + codes[1]);
      sock.close();
    }
  }

  private static void call(X25Socket sock, String[] args) throws IOException
  {
    X25Message echo = new X25Message(new byte[sock.getReceiveBufferSize()]);
    for (int i = 2; i < args.length; i++)
    {
      sock.send(new X25Message(args[i].getBytes()));
      echo.setLen(echo.getMsg().length);
      sock.recv(echo);
      System.out.println("echo: " + new String(echo.getMsg(), 0, echo.getLen()));
    }
    sock.close();
  }
}
