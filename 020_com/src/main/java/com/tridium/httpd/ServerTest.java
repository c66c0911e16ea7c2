package com.tridium.httpd;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ServerTest is used for testing socket communication.
 */
public class ServerTest
{
  public static void main(String[] args)
  {
    try
    {
      InetAddress bindAddress = null;
      
      //listen on port 6969
      //create the server socket
      ServerSocket srv = new ServerSocket(6969, 10, bindAddress);

      //begin accepting socket connections
      while(true)
      {
        System.out.println("\nWaiting for new connection.");
        Socket conn = srv.accept();
        //create thread to handle the new connection
        new ServiceThread(conn).start();
      } //while
    }
    catch (Exception e)
    {
      System.out.println("!!! main loop broken !!!");
      e.printStackTrace();
    }

  }//main
  public static class ServiceThread extends Thread
  {
    public void run()
    {
      try
      {
        System.out.print("Receiving: ");
        //adjust timeout so functions don't block forever
        conn.setSoTimeout(2000);
        
        boolean isConnected = true;
        //get input stream from connection
        InputStream in = conn.getInputStream();
        // The loop body always sets isConnected false, so it runs once per connection.
        while(isConnected)
        {
          //read up to 50 bytes at a time
          byte[] b = new byte[50];
          int cnt = 0;
          try
          {
            // Bytes are printed as they arrive until the client closes the stream or the read
            // times out.
            while ((cnt=in.read(b)) != -1)
            {
              //print to console
              System.out.print(new String(b, 0, cnt));
            } //while
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        
          //close connection
          isConnected = false;
          
          //cleanup
          try
          {
            // Stream and socket are closed separately so a failure closing one still lets the
            // other close.
            in.close();
          }
          catch (Exception e) {}
          
          try
          {
            conn.close();
          }
          catch (Exception e) {}
        } //while
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
    }//run
    public ServiceThread(Socket conn)
    {
      this.conn = conn;
    }
    
    //attributes
    Socket conn; //connection being serviced
  }//ServiceThread
}
