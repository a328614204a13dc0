package com.brilazo.comms.x25;

import java.io.IOException;

/**
 * X25 socket factory support.
 */
public interface X25Factory
{
  /**
   * System property that names the implementation class X25SocketFactory loads as its default.
   */
  public static final String FACTORY_CLASS_PROPERTY = "com.brilazo.comms.x25.factory.class";

  /**
   *  Creates a new X25 socket.
   */
  public X25Socket getSocket() throws IOException;
}
