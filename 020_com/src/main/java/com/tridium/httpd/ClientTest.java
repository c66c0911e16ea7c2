/*
 * Connects to port 6969 on the host named by the single argument, writes one test line, waits
 * three seconds, closes, and repeats without end. Only an exception outside the two close calls
 * ends the loop, after its stack trace is printed.
 */
package com.tridium.httpd;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * ClientTest is a program to spam a test server
 */
public class ClientTest
{
  public static void main(String argv[])
  {
    if (argv.length != 1)
    {
      System.out.println("Usage: ClientTest <target address>");
      return;
    }

    try
    {
      String address = argv[0];
      while(true)
      {
        Socket socket = new Socket(address, 6969);
        OutputStream out = socket.getOutputStream();
        PrintWriter pout = new PrintWriter(out);
        pout.println("Testing 1... 2... 3...");
        pout.flush();
        Thread.sleep(3000);
        try
        {
          out.close();
        }
        catch(Exception e)
        {
        }
        try
        {
          socket.close();
        }
        catch(Exception e)
        {
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
