/*
 * Listens on the alarm service's TCP port and keeps up to a fixed number of client sessions in a
 * slot array. start launches one thread that opens the port, retrying until it succeeds, then
 * accepts connections. Each accepted socket gets a session whose id is its slot index. Every
 * change to the slots is copied into the host's current connection count. stop clears the flag,
 * interrupts the thread, stops every session and closes the listening socket.
 */
package com.tridium.ak255.comm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.baja.log.Log;

public class Ak255TcpIpServer
  implements Runnable
{
  private int              port;

  private boolean          isAlive;
  private Thread           thread;

  private ServerSocket     serverSocket;

  private BAk255AlarmService      host;
  /**
   * Sized from maxConnections when the server is built, so a later change to that property needs a
   * new server or removeOldSessions.
   */
  private Ak255TcpIpSession[] sessions;

  public Ak255TcpIpServer(BAk255AlarmService host)
  {
      initFields();
      this.host = host;
   sessions = new Ak255TcpIpSession[host.getMaxConnections()];
  }

  private final void initFields()
  {
    isAlive = false;
  }

  public void start()
  {
      System.out.println("Ak255TcpIpServer.start()");

                  
	  // The count is reset before the running check, so a second start zeroes the count even
	  // though it then throws.
	  host.setCurrentConnections( 0 );
						
   
    if( thread != null )
    {
      throw new IllegalStateException("Server already running");
    }

    // The port is read on each start, so a changed port takes effect on the next start.
    port = host.getAlarmTcpIpPort();
    isAlive = true;
    thread = new Thread( this, "Ak255:AlrmServer" );
    thread.start();
  }

  public void stop()
  {
	  host.setCurrentConnections( 0 );
	  
    if( thread == null )
    {
       
      return;
    }

    isAlive = false;
    // Interrupting the thread wakes it from the retry or full-table sleeps so it can see isAlive
    // is false.
    thread.interrupt();
    stopSessions();

    try
    {
      // Closing the socket makes a blocked accept() throw, which ends acceptSessions through its
      // catch. The catch also absorbs a socket that was never opened.
      serverSocket.close();
    }
    catch( Exception e ){}

    thread = null;
    serverSocket = null;
  }

  public void run()
  {
	    openPort();
	    acceptSessions();

  }

  private final void openPort()
  {
    // Retries every 5 seconds until the port opens or the server is stopped.
    while( isAlive )
    {
      try
      {
        serverSocket = new ServerSocket( port );
        getLog().trace( new StringBuffer( "new serverSocket on port: " ).append( port ).toString() );
        return;

      }
      catch( IOException e )
      {
        getLog().error( new StringBuffer( "Cannot open server port [" ).append( port ).append( "] " ).toString(), e );
      }

      try { Thread.sleep( 5000 ); }
      catch( InterruptedException ex )    {   }
    }
  }

  private final void acceptSessions()
  {
    while( isAlive )
    {
      try
      {
		   // When every slot is taken, no connection is accepted; the loop polls each second until
		   // closeConnection frees a slot.
		   if( getNumberSessions() >= sessions.length )
		   {
		   	Thread.sleep( 1000 );
			continue;
		   }
		   
	  	   getLog().trace( "waiting for socket connection......" );	 	 
	 	   final Socket socket = serverSocket.accept();
		   getLog().trace( new StringBuffer( "HillRomTcpServer acceptSession with: " ).append( socket ).toString() );
	   
		   // create a sessionHandler to process messages.
		   Ak255TcpIpSession session = new Ak255TcpIpSession( socket, host );
		   // The returned slot index becomes the session id that the session later passes to
		   // closeConnection.
		   int id = addSession( session, socket );
   
		   if( id < 0 )
		   {

			   getLog().error( "*** ModbusTcpServer.addSession() returned -1 for some reason.  Should never get here!!!!" );
			   continue;
		   }
   
		   session.setSessionId( id );

		   session.start();
		
		   host.setCurrentConnections( getNumberSessions() );

      }
      catch( Throwable e )
      {
        // While running, any failure is printed and the loop goes on accepting.
        if( isAlive )
        {
          e.printStackTrace();
        }
        else
        {
          // it's normal for accept() to throws an exception
          // when the server is stopping because the socket is closed
          // so ignore it

          return;
        }
      }
    }
  }

	public void closeConnection( int id )
	{
		getLog().trace( new StringBuffer( "closeConnection with sessionId: " ).append( id ).toString() );
						
	  	// Called from a session's receive thread when its socket fails or times out.
	  	removeSession( id );
	 
	 	host.setCurrentConnections( getNumberSessions() );

	}

	private final int addSession( Ak255TcpIpSession session, Socket socket )
	{
	  	getLog().trace( new StringBuffer( "ModbusTcpServer.addSession with: " ).append( socket ).toString() );
			
		// Takes the first free slot, so ids of closed sessions are reused.
		for( int i = 0; i < sessions.length; i++ )
		{
		
		  	if( sessions[i] == null )
		  	{
			
			  getLog().trace( new StringBuffer( "    found slot at: " ).append( i ).toString() );
						  
					sessions[i] = session;
					return i;
		  	}
		}
		return -1;
	}
  
 
	private final void removeSession( int id )
	{
	  	sessions[id] = null;
	}

	private final int getNumberSessions()
	{
	  	int n = 0;
	  	for( int i = 0; i < sessions.length; i++ )
	  	{
			if( sessions[i] != null )
		 	 	n++;
	  	}
	  	return n;
	}

	private final void stopSessions()
	{
    	for( int i = 0; i < sessions.length; i++ )
    	{
    	  if( sessions[i] != null )
    	  {
    	    sessions[i].stop();
    	    sessions[i] = null;
    	  }
    	}
	}
   
	public void  tcpServerDump()
  {
      System.out.println( " tcpSessions:" );
      for( int i = 0; i < sessions.length; i++ )
      	if( sessions[i] != null )
          	System.out.println( "   " + sessions[i].socket );

      System.out.println( "***** Node.dump()end *****" );
  }

  	/**
  	 * Shrinks or grows the table to number slots, keeping sessions at their indexes. For example,
  	 * 5 slots with number 3 keep slots 0 to 2 and stop slots 3 and 4.
  	 */
  	public void removeOldSessions( int number )
  	{
  	    Ak255TcpIpSession[] newSessions = new Ak255TcpIpSession[number];
  		for( int i = 0; i < sessions.length; i++ )
  		{
  	    	if( sessions[i] != null )
  	    	{
  		    	if( i < newSessions.length )	// keep only the first 'number' sessions
  		    	{	
  		    		newSessions[i] = sessions[i];
  		    	}	
	  		    else			// 'trim' the rest
  	    	    {
  	        	    sessions[i].stop();
  	            	sessions[i] = null;
  	    	    }
  	    	}
  	    }
  	    sessions = newSessions;

  	}

	public boolean isStarted()
  {
    return isAlive;
  }
  
  public void sendMessage( String msg )
  {
		 	 	
	for( int i = 0; i < sessions.length; i++ )
  	{
  	  	if( sessions[i] != null )
  	  	{
  	  	  	// Only the lowest-indexed live session receives the message.
  	  	  	sessions[i].sendMessage( msg );	// first session to send to (not broadcast)
  	  		return;
  	  	}
  	}
  	System.out.println( "****** session not found !!!!!!!!!!" );
  }
      
//////////////////////////////////////////////////////////////////////////////


  public Log getLog()
  {
    return host.getLog();
  }

}
