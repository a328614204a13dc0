package com.brilazo.comms.driver.farsite;

import com.brilazo.comms.x25.X25Factory;
import com.brilazo.comms.x25.X25Socket;

import java.io.IOException;

/**
 * FarSite X25 factory implementation.
 *
 */
public class X25FactoryImpl implements X25Factory
{
  public static final String LIBNAME_PROPERTY = "com.brilazo.comms.driver.farsite.libname";
  public static boolean libLoaded = false;

  /**
   * Runs once when the class is first loaded. If loading fails, libLoaded stays false and the
   * socket classes in this package cannot be used.
   */
  static
  {
    try
    {
      // Load native library.  Other classes in this package cannot be used
      // unless it is loaded successfully.

      String libName = System.getProperty(LIBNAME_PROPERTY);
      // The system property can name a different native library. Without it, the library "farsite"
      // is loaded from the library path.
      if (libName != null)
        System.loadLibrary(libName);
      else
        System.loadLibrary("farsite");

      // This is set only after loadLibrary returns without throwing.
      libLoaded  = true;
    }
    catch (Throwable ex)
    {
      System.err.println("Exception loading FarSite JNI library: " + ex);
      ex.printStackTrace();
    }
  }

  /**
   *  Creates a new X25 socket.
   */
  public X25Socket getSocket() throws IOException
  {
    return new X25SocketImpl();
  }
}
