package com.brilazo.comms.x25;

import java.io.IOException;

/**
 * Socket manipulation services.
 * Creates X25 sockets using a driver factory.
 */
public class X25SocketFactory
{
   private static X25Factory dfltImpl = null;
  
  /**
   * Any failure to load or instantiate the class named by the property is ignored. dfltImpl then
   * stays null, and getSocket reports that no factory is available.
   */
  static
  {
    try
    {
      // Load custom default factory class, which needs a public
      // no-arg constructor.
      String factory = System.getProperty(X25Factory.FACTORY_CLASS_PROPERTY);
      if (factory != null)
      {
        Class clazz = Class.forName(factory);
        // Requires a public no-arg constructor. The class must implement X25Factory or the cast
        // fails, and that failure is also ignored.
        dfltImpl = (X25Factory)clazz.newInstance();
      }
    }
    catch (ClassNotFoundException ce)
    {}
    catch (InstantiationException ie)
    {}
    catch (Exception e)
    {}
  }

  /**
   * Install default factory to use when socket factory is created with null
   * implementation.
   */
  public static void setDefaultX25Factory(X25Factory impl)
  {
    // Affects only factories constructed after this call. Existing instances keep the
    // implementation they captured.
    dfltImpl = impl;
  }

  /**
   * Factory used to create sockets.
   */
  protected X25Factory impl;
  
  /**
   * Create a socket factory, using the default factory if <code>impl</code> is null.
   */
  public X25SocketFactory(X25Factory impl)
  {
    // The default is captured at construction time.
    this.impl = (impl != null) ? impl : dfltImpl;
  }
  
  /**
   *  Creates a new X25 socket.
   */
  public X25Socket getSocket() throws IOException
  {
    if (impl == null)
      throw new IOException("no driver factory class available");
    
    return impl.getSocket();
  }

  /**
   * Returns a server socket.
   * @param localAddr An NUA to be used by the server.
   */
  public X25Socket getServerSocket(String localAddr) throws IOException
  { 
    X25Socket sock = getSocket();
    try
    {
      sock.bind(localAddr);
      // Uses a fixed backlog of 3 pending calls.
      sock.listen(3);
    }
    catch (IOException | RuntimeException ex)
    {
      sock.close();
      throw ex;
    }
    return sock;
  }
  

  /**
   * Returns a client socket.
   * @param remoteAddr The NUA to connect to.
   */
  public X25Socket getClientSocket(String remoteAddr) throws IOException
  { 
    X25Socket sock = getSocket();
    // Blocks until the connect succeeds or fails, with no timeout.
    try
    {
      sock.connect(remoteAddr);
    }
    catch (IOException | RuntimeException ex)
    {
      sock.close();
      throw ex;
    }
    return sock;
  }
}
