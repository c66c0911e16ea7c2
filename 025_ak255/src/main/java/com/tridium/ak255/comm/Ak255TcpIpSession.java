/*
 * One client connection of the alarm server. start applies the service's socket timeout, takes the
 * streams and starts a receive thread. The thread reads one XML document at a time and turns each
 * alarm element's children into a name-to-string map for the alarm source info. It then answers
 * with an ack carrying the alarm's ref. Any read, parse or handling failure closes the socket and
 * frees the session's slot in the server.
 */
package com.tridium.ak255.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import javax.baja.sys.BString;
import javax.baja.util.ByteArrayUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class Ak255TcpIpSession
{
	private BAk255AlarmService almService;
	private boolean           done;  
	public Socket            socket;
	private InputStream       inStream;
	private OutputStream      outStream;
	private ReceiveDriver     rcvDriver;
	private Thread            rcvThread;
	private int              sessionId;


	public Ak255TcpIpSession( Socket socket, BAk255AlarmService h )
	{
		initFields();
		this.socket = socket;
		almService = h;
	}

	private final void initFields()
	{
		// done stays true until both streams are obtained, which keeps the receive loop from
		// running without streams.
		done = true;
		sessionId = -1;
	}

	public boolean start()
	{
	
		try
		{
			// A read that waits longer than this timeout throws, which ends the session through
			// the receive loop's catch.
			socket.setSoTimeout( almService.getSocketTimeoutInMillis() );
		
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			done = false;
		}
		catch( Exception e )
		{
			done = true;
			String msg = "HillRom Unable to get Socket input or output stream to client ";
			almService.getLog().error( msg, e );
			// The failure is logged and rethrown, so the accept loop's catch handles it.
			throw new RuntimeException( msg );
		}

		rcvDriver = new ReceiveDriver( this );
		rcvThread = new Thread( rcvDriver, "ModTcpSlave:RcvSess" );
		rcvThread.start();
		rcvThread.setPriority( Thread.NORM_PRIORITY );
		return true;
	}

	public synchronized void stop()
	{
		try
		{
			done = true;
			if( rcvDriver != null )
			{
				rcvThread.interrupt();
			}
			rcvDriver = null;
		}
		catch( Exception e )
		{
			almService.getLog().error( "Ak255TcpIpSession.stop() rcvThread.interrupt() caught exception", e );
		}

		if( socket != null )
		{
			try
			{
				// Closing the socket unblocks a receive thread waiting in a read.
				socket.close();
			}
			catch( Exception e )	{}
		}

		inStream = null;
		outStream = null;
	}

	public void setSessionId( int id )
	{
		sessionId = id;
	}

	public synchronized void sendMessage( String msg )
	{
		try
		{
			almService.getLog().trace( msg );
						
			output( msg );
		}
		catch( Exception e )
		{
			almService.getLog().error( "Ak255TcpIpSession.sendMessage() caught exception ", e );
		}
	}

 	private final void output( String msg )
  	{
  	  	System.out.println( "Ak255TcpIpSession.output(); outStream==nul = " + ( outStream == null ? true : false ) );
		
  	  	// After stop the streams are null, so a late send is silently dropped.
  	  	if( outStream == null )
  	  		return;
	
  	  	// Locking the stream keeps acks from the receive thread and sendMessage writes from
  	  	// interleaving. getBytes() uses the platform default charset.
  	  	synchronized( outStream )
  	 	{
			try
			{
			almService.getLog().trace( new StringBuffer( "msg  sent: " ).append( msg ).toString() );
  	  
			outStream.write( msg.getBytes() );
			outStream.flush();
			}
  	  	  	catch( Exception e )
  	  	  	{
  	  	 	 	almService.getLog().error( "Exception in Ak255TcpIpSession", e );
  	   
  	  	  	}
			
  	  	}

  	}
	  
/**
* ReceiveDriver - separate thread that reads incoming XML alarm messages
* and acknowledges them.
*/
	class ReceiveDriver
	  implements Runnable
	{
	  	Ak255TcpIpSession tcpSession;
  

	  	ReceiveDriver( Ak255TcpIpSession s )
	  	{
			initFields();
			tcpSession = s;
	  	}

	  	private final void initFields()
	  	{
			tcpSession = null;
	  	}
	  	public void run()
	  	{	
			while( !done )
			{
				try
				{
				  	// A new parser is made for each document read from the same stream.
				  	XParser parser = XParser.make( inStream );

		 
				  	XElem xtop = parser.parse( false );

		  	// only alarm messages are processed

		  	if( xtop.name().equals("alarm") )
		  	{
			  	almService.getLog().trace( "alarm received" );
		  
			  	XElem[] attrs = xtop.elems();
			  	HashMap map = new HashMap();
			  	for( int i = 0; i < attrs.length; i++ )
			  	{
				 	String val = null;
				 	try
			 	 	{  //attrs[i].content(0) will throw an exception on an empty element.   Therefore, just ignore it.
						//will cover situation when you have: <custom name="LastReasonCode"/>"
				 	
		  	  		 	val = attrs[i].content(0).toString();
			 	 	}
				 	catch( Exception e ){}
				 
				 	// Children with no content are skipped, so <alarm><ref>12</ref><custom
				 	// name="x"/></alarm> yields only ref=12.
				 	if( val != null )
				 	   map.put( attrs[i].name(), BString.make( val) );
			  	}
		 	 	 System.out.println(map);

			  // The map's keys are the child element names, not their name attributes.
			  almService.getAlarmSourceInfo().addAlarm( map );
			  

			  
			  //send acknowledge message
			  BString bs = (BString) map.get( "ref" );
			  // An alarm with no ref child makes bs null, and the exception here ends the session.
			  String s = bs.getString();
			  String sss = "<ack ref=\"" +s + "\"/>";
			
						
			  almService.getLog().trace( "ackMsg = " + sss);

			  // For ref 12 the reply is <ack ref="12"/>.
			  output( sss );
  
		  	}
 	  	}
	  	catch( Exception e )
	  	{
			e.printStackTrace();
			try
			{
			  	socket.close();
			}
			catch( Exception ee ){ee.printStackTrace();}
			// Frees this session's slot and updates the connection count.
			almService.getServer().closeConnection( sessionId );
			return;
	  	}
		}   // while
	  }


	  
	private final void messageComplete( byte[] frame, int len )
	{
		if( almService.getLog().isTraceOn() )
		{
    		System.out.println( "**** HillRom Received Bytes: ****" );
			ByteArrayUtil.hexDump( frame );
    		System.out.println( "****************************************" );
		}

	}
	}

}
