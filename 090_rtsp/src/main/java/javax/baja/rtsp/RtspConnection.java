/*
 * Implements an RTSP client that sends OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN and
 * SET_PARAMETER as text requests over a TCP control socket and feeds received RTP packets into the
 * RtpStream returned by getInputStream. Callers go through the constructor, optionally
 * setAuthorization, then connect (control socket, OPTIONS, DESCRIBE) and play (SETUP, PLAY,
 * keep-alive timer, UDP reader), and later pause or stop. In UDP mode responses are read line by
 * line from the control socket and RTP arrives through UdpDataReader. In TCP mode a
 * TcpInputStreamReader thread splits '$'-framed RTP from RTSP responses and hands responses to
 * sendRtspCommand through a shared queue. Requests start with Basic credentials and switch to a
 * computed Digest header after a 401 challenge, and the shared CSeq counter advances after
 * successful reads and on each digest computation.
 */
package javax.baja.rtsp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.baja.nre.util.Base64;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.nre.util.Array;
import javax.baja.util.Queue;
import javax.baja.nre.util.TextUtil;

/**
 * RtspConnection provides the client side of the RTSP protocol.
 * To instantiate it, a few parameters are passed into the constructor.
 */
public class RtspConnection
{
	//State Constants
	static final int init = 0;
	/**
	 * connect moves the state from init to describe and then initsetup, play moves it to setup and
	 * then play, pause moves it to paused, and stop returns it to init; the is* methods compare
	 * against these values by equality.
	 */
	static final int describe = 1;
	static final int initsetup = 2;
	static final int setup = 3;
	static final int ready = 4;
	static final int play = 5;
	static final int paused = 6;

	//extractData constants
	static final int WAIT_MEDIA_VIDEO   = 0;
	/**
	 * Steps of the small state machine in the UDP branch of readDescribe that picks the trackID of
	 * the first video media section out of the SDP.
	 */
	static final int WAIT_VIDEO_TRACKID = 1;
	static final int GOT_VIDEO_TRACKID  = 2;

	//Times
	static int MAX_WAIT_TIME = 5000;

	/**
	 * Consecutive SocketTimeoutExceptions a reader thread tolerates before it gives up; the count
	 * is reset only after an RTP packet is handed on.
	 */
	private static final int MAX_READ_RETRIES = 20;
	/**
	 * After adding a packet, a reader waits on the RtpStream monitor for up to this long; if the
	 * full wait elapses without a notification, the reader loop ends and the reader tears the
	 * session down.
	 */
	private static final int PACKET_DEQUEUE_TIMEOUT = 3000; //millis

	//Control socket variables
	protected Socket controlSocket;

	/**
	 * Replaced every time setupControlSocket opens a new socket.
	 */
	protected OutputStream controlOut;

	/**
	 * Read directly, one byte at a time, by readResponseLine; in TCP mode it is also wrapped by
	 * buffIn for the reader thread.
	 */
	protected InputStream controlInput;

	//General variables
	protected int state;

	/**
	 * Written into each request; read* methods increment it after a 200 response and
	 * getAuthorization increments it too. In TCP mode readStatus accepts a queued response only
	 * when its CSeq equals this value.
	 */
	protected int CSeq;

	protected int present_session;

	/**
	 * Extracted from a DESCRIBE a=control line and appended to rtspUri as "trackID=..." in SETUP;
	 * defaults to "0".
	 */
	protected String trackid;

	/**
	 * Status code of the last non-200 response that was read.
	 */
	protected int lastError;

	protected String lastCcommand;

	/**
	 * These flags come from the Public header of the OPTIONS reply; connect, play, pause and stop
	 * skip their command without error when the matching flag is false.
	 */
	private boolean is_describe;

	private boolean is_setup;

	private boolean is_play;

	private boolean is_pause;

	private boolean is_teardown;

	private boolean is_get_parameter;

	private boolean is_set_parameter;

	private boolean is_announce;

	private boolean is_record;

	private boolean is_redirect;

	//Connection variables
	protected String hostname;

	protected String username;

	protected String password;

	/**
	 * The server's RTSP port, which goes into rtspUri and into the keep-alive request URI.
	 */
	protected int controlPort;

	/**
	 * First of two adjacent client UDP ports, sent as client_port=dataPort-(dataPort+1);
	 * setupControlSocket moves it up by 2 when binding fails.
	 */
	protected int dataPort;

	protected String rtspUri;

	/**
	 * Sent as the Blocksize header of SETUP.
	 */
	public int chunksize;

	protected int timeout;

	/**
	 * Query string set by connect and appended after '?' to DESCRIBE (Basic form only), SETUP and
	 * PLAY request URIs.
	 */
	String videoParams;

	/** If true, use Basic authentication instead of Digest */
	boolean useBasic;

	/**
	 * Nonce from the last 401 challenge; getOptionsString compares it with the empty literal to
	 * choose between Basic credentials and the stored Digest header.
	 */
	String nonce;

	/**
	 * Full Digest header value from getAuthorization; it already ends with CRLF, so the OPTIONS
	 * and DESCRIBE Digest forms add only one more line end to close the header block.
	 */
	String authorization;

	//Describe variables
	protected SessionObject session;

	/**
	 * RTP receiver thread bound to dataPort in UDP mode; created by setupControlSocket and started
	 * only by play.
	 */
	protected UdpDataReader udpReader;

	protected UdpDataReader rtcpReader;

	/**
	 * Selects interleaved RTP over the control socket (true) or separate UDP ports (false); it
	 * changes both the request Transport headers and how responses are read.
	 */
	boolean useTcp;

	/**
	 * Scheduled by play on keepAliveTimer to resend OPTIONS periodically.
	 */
	protected KeepAliveTask keepAliveTask;

	/**
	 * Demultiplexing thread for TCP mode; created and started once by setupControlSocket.
	 */
	protected TcpInputStreamReader tcpReader;

	/**
	 * Built on the first keep-alive and reused afterwards, so its CSeq and session id are the ones
	 * current at that first call.
	 */
	private String keepAliveCommandString;

	boolean useQueue;

	int rtpPacketQueueSize;

	/**
	 * Buffered view of controlInput in TCP mode; the reader thread reads frame headers and
	 * response lines through it.
	 */
	BufferedInputStream buffIn;

	Queue tcpRtpPacketQueue;

	/**
	 * Hands parsed RTSP responses from the TCP reader thread to sendRtspCommand; its monitor is
	 * also used for the wait/notify between them.
	 */
	Queue tcpRtspPacketQueue;

	/**
	 * readResponseLine synchronizes each byte read on this object.
	 */
	private Object readMonitor;

	/**
	 * Response dequeued by the most recent sendRtspCommand in TCP mode; the TCP branches of the
	 * read* methods parse its lines.
	 */
	private RtspResponsePacket currentRtspResponsePacket;

	/**
	 * Shares buffIn's buffer and reads the 16-bit length and the payload of interleaved frames.
	 */
	DataInputStream din;

	//Pipe stream
	RtpStream pipein;

	/**
	 * Runs keepAliveTask; the reader threads cancel it when they exit.
	 */
	Timer keepAliveTimer;

	/**
	 * Payload buffer kept between interleaved frames and reallocated only when the frame length
	 * changes.
	 */
	byte[] tcpRtpPayloadBuffer;

	/**
	 * Component class for the Array in RtspResponsePacket, resolved lazily by classOf and shared
	 * by all packets.
	 */
	static Class stringArrayClass;

	/**
	 * Sets the username and password that will be used
	 * for authenticating with the media server.  It is
	 * possible to connect without authentication if the
	 * server supports it. 
 	 *
	 * @param username the username to use
	 * @param password the password to use
	 */
	public void setAuthorization(String username, String password)
	{
		// The request strings read these fields each time one is built, so they take effect for
		// every request sent after this call.
		this.username = username;
		this.password = password;
	}

	/**
	 * Creates the control socket with the <STRONG>hostname</STRONG> and
	 * <STRONG>controlPort</STRONG> attributes of this class, closing any
	 * existing one first. This socket will be used to send all RTSP commands
	 * to the media server. Once the ControlSocket has been created, 
	 * streams to and from the server are initialized. For UDP, a target
	 * <STRONG>dataPort</STRONG> is used to instantiate a UdpReader; for TCP,
	 * the TCP stream reader is created and started.
	 */
	public void setupControlSocket()
	{
		// Every failure, including a null hostname or an unreachable host, is logged and
		// swallowed; callers see it only when sendRtspCommand later returns -1.
		try
		{
			if (hostname == null)
			{
				throw new Exception("Unknown / Invalid Host");
			}
			if (controlSocket == null)
			{
				// The host is the part of hostname before the first '/', so "cam1/live" connects
				// to cam1. The 100 ms timeout is raised to 2000 ms by every readResponseLine call.
				controlSocket = new Socket(bsplit(hostname, "/")[0],
					controlPort);
				controlSocket.setSoTimeout(100);

			}
			else
			{
				// On reconnect the old socket is closed first, and its streams are cleared before
				// new ones are taken from the new socket.
				controlSocket.close();
				controlInput = null;
				controlOut = null;
				controlSocket = new Socket(bsplit(hostname, "/")[0],
					controlPort);
				controlSocket.setSoTimeout(100);
			}
			controlOut = controlSocket.getOutputStream();
			controlInput = controlSocket.getInputStream();
			if (!useTcp)
			{
				// Each failed bind, for example on a port already in use, moves dataPort up by 2
				// and tries again, so 9000 becomes 9002 and the client_port pair stays adjacent.
				// An existing reader is kept because the loop runs only while udpReader is null.
				while (udpReader == null)
				//Tries each UDP port number at +2
				//until it finds one that it can bind to.
				{
					try
					{
						udpReader = new UdpDataReader(
							"RtspUdpReader", dataPort, pipein, true);
						udpReader.setPriority(Thread.MAX_PRIORITY);
					}
					catch (Exception e)
					{
						if (udpReader != null && udpReader.isAlive())
							udpReader.done = true;
						udpReader = null;
						dataPort += 2;
					}
				} //End of while
				// UDP mode ends here; the RTP reader is not started until play succeeds.
				return;
			}
			//using tcp
			buffIn = new BufferedInputStream(controlInput);
			din = new DataInputStream(buffIn);
			// The reader thread is created and started only once per connection object.
			if (tcpReader == null)
			{
				tcpReader = new TcpInputStreamReader();
				tcpReader.start();
				if (getLog().isTraceOn())
					getLog().trace("***** TCP STREAM READER STARTED *****");
				tcpReader.setPriority(Thread.MAX_PRIORITY);
			}
		}
		catch (Exception e)
		{
			getLog().error("Error while setting up control socket", e);
		}

	}

	/**
	 * Sends the OPTIONS command to the media server, repeating
	 * it while the response asks for the request to be sent again.
	 *
	 * returns An Integer representing the RTSP response
	 *         status code
	 */
	protected int getOptions()
	{
		// Resends OPTIONS while readOptions returns a negative value, for example after a 401 for
		// which a Digest header was built, pausing 100 ms between tries. A failed send ends the
		// loop with -1.
		while (true)
		{
			if (sendRtspCommand(getOptionsString()) == 1)
			{
				int statusCode = readOptions();
				if (statusCode >= 0)
					return statusCode;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}
			}
			else
				return -1;
		}
	}

	protected String getOptionsString()
	{
		// While nonce is unset the request carries Basic credentials (Base64 of user:password) and
		// ends with a blank line; afterwards it carries the Digest header.
		if (nonce == "")
		{
			return "OPTIONS " + rtspUri
				+ " RTSP/1.0\r\n"
				+ "User-Agent: Niagara\r\n"
				+ "CSeq:" + CSeq //increment after read
				+ "\r\nAuthorization: Basic "
				+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
		}
		else
		{
			return "OPTIONS " + rtspUri
				+ " RTSP/1.0\r\n"
				+ "User-Agent: Niagara\r\n"
				+ "CSeq:" + CSeq //increment after read
				+ "\r\nAuthorization: " + authorization + "\r\n";
		}
	}

	/**
	 * Reads the RTSP response status code and the server's
	 * Public: list of supported methods.
	 *
	 * returns 200 for success, -1 if a digest challenge was received
	 *         and the request should be sent again, otherwise the
	 *         status code (TCP) or 0 (UDP)
	 */
	protected int readOptions()
	{
		// In TCP mode the whole response was already parsed by the reader thread, and readStatus
		// reports its status only when its CSeq matches.
		int readStatus = readStatus();

		if (useTcp)
		{
			// No response was dequeued, so 0 is returned; getOptions passes it on and connect
			// treats it as a failure.
			if (currentRtspResponsePacket == null)
				return 0;
			String[] lines = currentRtspResponsePacket.body();
			if (readStatus == 200)
			{
				String publicLine = null;
				// The first Public header decides every flag. Flags are assigned, so a method
				// missing from this reply clears its flag; without a Public line the flags keep
				// their values.
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].startsWith("Public:"))
					{
						publicLine = lines[i];
						break;
					}
				}
				if (publicLine != null)
				{
					is_describe = (publicLine.indexOf("DESCRIBE") > -1);
					is_get_parameter = (publicLine.indexOf("GET_PARAMETER") > -1);
					is_announce = (publicLine.indexOf("ANNOUNCE") > -1);
					is_setup = (publicLine.indexOf("SETUP") > -1);
					is_play = (publicLine.indexOf("PLAY") > -1);
					is_pause = (publicLine.indexOf("PAUSE") > -1);
					is_teardown = (publicLine.indexOf("TEARDOWN") > -1);
					is_set_parameter = (publicLine.indexOf("SET_PARAMETER") > -1);
					is_record = (publicLine.indexOf("RECORD") > -1);
					is_redirect = (publicLine.indexOf("REDIRECT") > -1);
				}

				return readStatus;
			}
			else if (readStatus == 401)
			{
				// Header lines are joined without separators and the quoted realm and nonce are
				// taken from the challenge, e.g. realm="cam", nonce="abc" gives realm cam and
				// nonce abc.
				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < lines.length; i++)
					buff.append(lines[i]);

				String realm = parseValue(buff, "realm");

				nonce = parseValue(buff, "nonce");

				authorization = "";

				try
				{
					// getAuthorization also increments CSeq, so the repeated OPTIONS carries the
					// next sequence number. Returning -1 makes getOptions send again.
					authorization = getAuthorization(realm, nonce, rtspUri,
						username, password, "OPTIONS");
					//now that we have authorization
					useBasic = false;
					return -1;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// If the digest could not be built, 401 is returned, which getOptions passes on as
				// the final status.
				return readStatus;
			}
			else
			{
				return readStatus;
			}
		}
		//using udp 
		else
		{
			// UDP mode: header lines are skipped until CSeq:, and the Public list is parsed only
			// when that CSeq equals the one sent.
			String s = "";
			if (readStatus == 200)
			{
				while (true)
				{
					s = readResponseLine(MAX_WAIT_TIME);
					s = s.trim();
					if (s.startsWith("CSeq:"))
						break;
				}

				if (Integer.parseInt(bsplit(s, ":")[1].trim()) == CSeq)
				{
					String line = "";
					while (true)
					{
						line = readResponseLine(MAX_WAIT_TIME);
						line = line.trim();
						// A blank line ends the header block; it is also what readResponseLine
						// returns after a timeout.
						if (line.startsWith("Public:") || line.equals(""))
							break;
					}
					// The text after the first ':' is split on commas, so "Public: OPTIONS,
					// DESCRIBE, SETUP" gives " OPTIONS", " DESCRIBE" and " SETUP". Each entry sets
					// at most one flag, the first match in the chain, and UDP mode never clears a
					// flag.
					String[] commandList = line.equals("") ? new String[0]
						: bsplit(bsplit(line, ":")[1], ",");
					for (int y = 0; y < commandList.length; y++)
					{
						if (commandList[y].trim().indexOf("DESCRIBE") >= 0)
							is_describe = true;
						else if (commandList[y].indexOf("GET_PARAMETER") >= 0)
							is_get_parameter = true;
						else if (commandList[y].indexOf("ANNOUNCE") >= 0)
							is_announce = true;
						else if (commandList[y].indexOf("SETUP") >= 0)
							is_setup = true;
						else if (commandList[y].indexOf("PLAY") >= 0)
							is_play = true;
						else if (commandList[y].indexOf("PAUSE") >= 0)
							is_pause = true;
						else if (commandList[y].indexOf("TEARDOWN") >= 0)
							is_teardown = true;
						else if (commandList[y].indexOf("SET_PARAMETER") >= 0)
							is_set_parameter = true;
						else if (commandList[y].indexOf("RECORD") >= 0)
							is_record = true;
						else if (commandList[y].indexOf("REDIRECT") >= 0)
							is_redirect = true;
					}
				}
				// The remaining header lines are drained up to the blank line so that the next
				// readStatus starts at a fresh status line.
				while (!readResponseLine(MAX_WAIT_TIME).equals(""))
				{ /* Discard */
				}
				return readStatus;
			}
			else
			{
				// On a non-200 status the headers are collected into one buffer for the challenge
				// parsing below.
				int rc = 0;
				StringBuffer buffer = new StringBuffer();
				String line;
				while (true)
				{
					line = readResponseLine(MAX_WAIT_TIME);
					if (line == "")
						break;
					buffer.append(line);
				}
				// A 401 gives -1 (send again with Digest) when the digest header could be built;
				// any other non-200 status gives 0. lastError records the status in both cases.
				if (readStatus == 401)
				{
					String realm = parseValue(buffer, "realm");
					nonce = parseValue(buffer, "nonce");
					authorization = "";
					try
					{
						authorization = getAuthorization(realm, nonce, rtspUri,
							username, password, "OPTIONS");
						rc = -1; //try again
						//now that we have authorization
						useBasic = false;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				lastError = readStatus;
				lastCcommand = "OPTIONS";
				return rc;
			}
		}
	}

	/**
	 * A -1 from the first read means a 401 challenge was answered by building a Digest header, so
	 * DESCRIBE is sent once more, now in Digest form; any other result is returned as is.
	 */
	protected int getDescribe()
	{
		int codeRec = 0;
		if (sendRtspCommand(getDescribeString()) > 0)
			codeRec = readDescribe();
		if (codeRec == -1 && sendRtspCommand(getDescribeString()) > 0)
			codeRec = readDescribe();
		return codeRec;
	}

	protected String getDescribeString()
	{
		// Only the Basic form adds videoParams; the Digest form uses the bare rtspUri, which is
		// the uri getAuthorization hashed.
		if (useBasic)
		{
			if (!videoParams.equals(""))
			{
				return "DESCRIBE " + rtspUri + '?'
					+ videoParams
					+ " RTSP/1.0\r\n"
					+ "User-Agent: Niagara\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Accept: application/sdp\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
			else
			{
				return "DESCRIBE " + rtspUri
					+ " RTSP/1.0\r\n"
					+ "User-Agent: Niagara\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Accept: application/sdp\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
		}
		else
		{
			return "DESCRIBE " + rtspUri
				+ " RTSP/1.0\r\n"
				+ "User-Agent: Niagara\r\n"
				+ "CSeq:" + CSeq + "\r\n"
				+ "Accept: application/sdp\r\n"
				+ "Authorization: " + authorization + "\r\n";
		}
	}

	/**
	 * In TCP mode the lines are walked last to first, so sdpString holds them in reverse order,
	 * headers included. trackid ends up as the first a=control line with trackID= in the response,
	 * of any media type: trackID=1 followed by trackID=2 leaves "1".
	 */
	protected int readDescribe()
	{
		int readStatus = readStatus();
		if (useTcp && readStatus == 200)
		{
			String[] lines = currentRtspResponsePacket.body();
			for (int i = lines.length - 1; i >= 0; i--)
			{
				String line = lines[i];
				session.parseLine(line.trim());
				int index;
				if (line.startsWith("a=control") && (index = line.indexOf("trackID=")) > -1)
					trackid = line.substring(index + "trackID=".length());
			}
			CSeq++;
			return readStatus;
		}

		// UDP mode: the response headers are skipped up to the blank line, then SDP lines are read
		// until readResponseLine returns an empty line, which is also what a read timeout
		// produces.
		if (readStatus == 200)
		{
			String line = readResponseLine(MAX_WAIT_TIME);
			while (!line.equals(""))
			{
				line = readResponseLine(MAX_WAIT_TIME);
			}

			line = readResponseLine(MAX_WAIT_TIME);

			// A trackID is taken only after an m=video line, and another m= line before it resets
			// the search. For example, "m=video 0 RTP/AVP 96" followed by "a=control:trackID=1"
			// gives trackid "1"; the offset 8 is the length of "trackID=".
			int useMedia = WAIT_MEDIA_VIDEO;
			while (!line.equals(""))
			{
				session.parseLine(line.trim());
				switch (useMedia)
				{
					case WAIT_MEDIA_VIDEO:
						if (line.startsWith("m=video"))
							useMedia = WAIT_VIDEO_TRACKID;
						break;
					case WAIT_VIDEO_TRACKID:
						if (line.startsWith("a=control"))
						{
							int index = line.indexOf("trackID=");
							if (index > 0)
							{
								trackid = line.substring(index + 8);
								useMedia = GOT_VIDEO_TRACKID;
							}
						}
						else if (line.startsWith("m="))
						{
							useMedia = WAIT_MEDIA_VIDEO;
						}
						break;
					default:
						break;
				}
				line = readResponseLine(MAX_WAIT_TIME);
			}

			CSeq++;
			return readStatus;
		}
		else
		{
			// A non-200 response is handled as in readOptions: a 401 builds a Digest header and
			// returns -1 so getDescribe sends again.
			StringBuffer buffer = new StringBuffer();
			String line;
			int retCode = 0;
			while (true)
			{
				line = readResponseLine(MAX_WAIT_TIME);
				if (line == "")
					break;
				buffer.append(line);
			}
			if (readStatus == 401)
			{
				String realm = parseValue(buffer, "realm");
				nonce = parseValue(buffer, "nonce");
				authorization = "";
				try
				{
					authorization = getAuthorization(realm, nonce, rtspUri,
						username, password, "DESCRIBE");
					retCode = -1; //try again
					//now that we have authorization
					useBasic = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			lastError = readStatus;
			lastCcommand = "OPTIONS";
			return retCode;
		}
	}

	/**
	 * Any result other than 200, including -1 after a 401, causes one more SETUP without
	 * videoParams; by then a Digest header may have replaced Basic credentials.
	 */
	protected int getSetup()
	{
		int codeRec = 0;
		if (sendRtspCommand(getSetupString(videoParams)) > 0)
			codeRec = readSetup();
		if (codeRec != 200)
			if (sendRtspCommand(getSetupString("")) > 0)
				codeRec = readSetup();
		return codeRec;
	}

	protected String getSetupString(String Params)
	{
		// UDP asks the server to send to dataPort and dataPort+1 (9000 gives
		// client_port=9000-9001). TCP asks for interleaved channels 0 and 1, which
		// TcpInputStreamReader treats as RTP and as data to drop.
		String transportUri =
			"RTP/AVP/UDP;unicast;client_port=" + dataPort + '-' + (dataPort + 1);
		if (useTcp)
		{
			transportUri = "RTP/AVP/TCP;interleaved=0-1";
		}

		int index;
		// With non-empty Params, a query already in trackid is cut off for good (the field is
		// reassigned), so "1?x=y" becomes "1" before the new Params are appended; with empty
		// Params trackid keeps its query.
		if ((index = trackid.indexOf("?")) != -1 && !Params.equals(""))
			trackid = trackid.substring(0, index);

		if (useBasic)
		{
			if (!Params.equals(""))
			{
				return "SETUP " + rtspUri + "/"
					+ "trackID=" + trackid + '?' + Params + " RTSP/1.0\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Blocksize: " + chunksize + "\r\n"
					+ "Transport: " + transportUri + "\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
			else
			{
				return "SETUP " + rtspUri + "/"
					+ "trackID=" + trackid + " RTSP/1.0\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Blocksize: " + chunksize + "\r\n"
					+ "Transport: " + transportUri + "\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
		}
		else
		{
			if (!Params.equals(""))
			{
				return "SETUP " + rtspUri + "/"
					+ "trackID=" + trackid + '?' + Params + " RTSP/1.0\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Blocksize: " + chunksize + "\r\n"
					+ "Transport: " + transportUri + "\r\n"
					+ "Authorization: " + authorization + "\r\n\r\n";
			}
			else
			{
				return "SETUP " + rtspUri + "/"
					+ "trackID=" + trackid + " RTSP/1.0\r\n"
					+ "CSeq:" + CSeq + "\r\n"
					+ "Blocksize: " + chunksize + "\r\n"
					+ "Transport: " + transportUri + "\r\n"
					+ "Authorization: " + authorization + "\r\n\r\n";
			}
		}
	}

	/**
	 * In TCP mode a header such as "Session: 1234;timeout=30" sets the session id "1234" and
	 * timeout 30, with 60 used when no timeout= is present. Server ports are not read here, only
	 * ssrc.
	 */
	protected int readSetup()
	{
		int readStatus = readStatus();
		if (useTcp && readStatus == 200)
		{
			String[] lines = currentRtspResponsePacket.body();
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				String[] sp;
				if (line.startsWith("Session:"))
				{
					sp = bsplit(line, ":", 2);
					sp = bsplit(sp[1], ";", 2);
					String sessionId = sp[0].trim();
					session.setSessionId(sessionId);
					sp = bsplit(line, "timeout=", 2);
					session.setSessionTimeout(sp.length > 1 ? Integer.parseInt(sp[1]) : 60);
				}
				else if (line.startsWith("Transport:"))
				{
					sp = bsplit(line, ";");
					for (int y = 0; y < sp.length; y++)
					{
						if (sp[y].startsWith("ssrc"))
						{
							session.SSRC = bsplit(sp[y], "=")[1];
						}
					}
				}
			}
			CSeq++;
			return readStatus;
		}
		// UDP mode expects CSeq: as the line right after the status line. The headers are parsed
		// only when its value matches, yet CSeq is incremented after any 200.
		if (readStatus == 200)
		{
			String response = readResponseLine(MAX_WAIT_TIME);
			if (Integer.parseInt(bsplit(response, ":")[1].trim()) == CSeq)
			{
				String line = readResponseLine(MAX_WAIT_TIME);
				String Date;
				if ((line.indexOf("Date:")) >= 0)
					Date = line;

				while (line != "")
				{
					if (line.startsWith("Session"))
					{
						String sapline = line;
						String[] sp = bsplit(sapline, ":", 2);
						sp = bsplit(sp[1], ";", 2);
						String session_ = sp[0];
						session_ = session_.trim();
						session.setSessionId(session_);
						sp = bsplit(sapline, "timeout=", 2);
						session.setSessionTimeout(sp.length > 1 ? Integer.parseInt(sp[1]) : 60);
					}
					if (line.startsWith("Transport"))
					{
						String line2 = line;
						String[] sp = bsplit(line2, ";");
						for (int y = 0; y < sp.length; y++)
						{
							if (sp[y].startsWith("server_port="))
							{
								// For example, server_port=6970-6971 gives an RTP port of 6970 and
								// an RTCP port of 6971.
								String[] ports = bsplit(bsplit(sp[y], "=")[1], "-");
								session.server_port_rtp = Integer.parseInt(ports[0]);
								session.server_port_rtcp = Integer.parseInt(ports[1]);
							}
							if (sp[y].startsWith("ssrc"))
							{
								session.SSRC = bsplit(sp[y], "=")[1];
							}
						}
					}
					line = readResponseLine(MAX_WAIT_TIME);
				}
			}
			CSeq++;
			return readStatus;
		}
		else
		{
			// Non-200 handling is the same as in readDescribe, with SETUP as the method hashed
			// into a new Digest header.
			StringBuffer buffer = new StringBuffer();
			String line;
			int retCode = 0;
			while (true)
			{
				line = readResponseLine(MAX_WAIT_TIME);
				if (line == "")
					break;
				else
					buffer.append(line);
			}
			if (readStatus == 401)
			{
				String realm = parseValue(buffer, "realm");
				nonce = parseValue(buffer, "nonce");
				authorization = "";
				try
				{
					authorization = getAuthorization(realm, nonce, rtspUri,
						username, password, "SETUP");
					retCode = -1; //try again
					//now that we have authorization
					useBasic = false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			lastError = readStatus;
			lastCcommand = "SETUP";
			return retCode;
		}
	}

	/**
	 * Same retry scheme as getSetup: any result other than 200 leads to one PLAY without
	 * videoParams.
	 */
	protected int getPlay()
	{
		int codeRec = 0;
		if (sendRtspCommand(getPlayString(videoParams)) > 0)
			codeRec = readPlay();
		if (codeRec != 200)
			if (sendRtspCommand(getPlayString("")) > 0)
				codeRec = readPlay();
		return codeRec;
	}

	/**
	 * The Basic form without Params uses only the path of hostname: "cam1/live/ch1" gives "PLAY
	 * /live/ch1". The Digest forms send no Authorization header and request playback from npt 0
	 * with no end.
	 */
	protected String getPlayString(String Params)
	{
		if (useBasic)
		{
			if (!Params.equals(""))
			{
				return "PLAY " + rtspUri + '?' + Params + " RTSP/1.0\r\n"
					+ "CSeq: " + CSeq + "\r\n"
					+ "Session: "
					+ session.sessionId + "\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
			else
			{
				return "PLAY /" + bsplit(hostname, "/", 2)[1] + " RTSP/1.0\r\n"
					+ "CSeq: " + CSeq + "\r\n"
					+ "Session: "
					+ session.sessionId + "\r\n"
					+ "Authorization: Basic "
					+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
			}
		}
		else
		{
			if (!Params.equals(""))
			{
				return "PLAY " + rtspUri + '?' + Params + " RTSP/1.0\r\n"
					+ "CSeq: " + CSeq + "\r\n"
					+ "Session: "
					+ session.sessionId + "\r\n"
					+ "Range: npt=0.000-" + "\r\n\r\n";
			}
			else
			{
				return "PLAY " + rtspUri + " RTSP/1.0\r\n"
					+ "CSeq: " + CSeq + "\r\n"
					+ "Session: "
					+ session.sessionId + "\r\n"
					+ "Range: npt=0.000-" + "\r\n\r\n";
			}
		}
	}

	/**
	 * In TCP mode the reader thread has already consumed the whole response, so a 200 only
	 * advances CSeq.
	 */
	protected int readPlay()
	{
		int readStatus = readStatus();
		if (useTcp && readStatus == 200)
		{
			CSeq++;
			return readStatus;
		}
		if (readStatus == 200)
		{
			String response = readResponseLine(MAX_WAIT_TIME);
			if (Integer.parseInt(bsplit(response, ":")[1].trim()) == CSeq)
			{
				String line = readResponseLine(MAX_WAIT_TIME);
				String Date;
				if ((line.indexOf("Date:")) >= 0)
					Date = line;
				while (line != "")
				{
					line = readResponseLine(MAX_WAIT_TIME);
				}
			}
			CSeq++;
			return readStatus;
		}
		else
		{
			while (readResponseLine(MAX_WAIT_TIME) != "")
			{ /* Discard */
			}
			lastError = readStatus;
			lastCcommand = "PLAY";
			return 0;
		}
	}

	/**
	 * Sends TEARDOWN without reading the reply and reports 200 whenever the write succeeds; the
	 * reader threads also call this while shutting down.
	 */
	protected int doStop()
	{
		int codeRec = 0;
		getLog().trace("Sending TEARDOWN command...");
		if (sendRtspCommand(getTearDownString()) > 0)
		{
			getLog().trace("TEARDOWN command sent...");
			return 200;
		}
		else
			return codeRec;
	}

	/**
	 * The Basic form uses the path of hostname as the request URI, while the Digest form uses
	 * rtspUri and sends no credentials.
	 */
	protected String getTearDownString()
	{
		if (useBasic)
		{
			return "TEARDOWN /" + bsplit(hostname, "/", 2)[1] + " RTSP/1.0\r\n"
				+ "CSeq: " + CSeq + "\r\n"
				+ "Session: "
				+ session.sessionId + "\r\n"
				+ "Authorization: Basic "
				+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
		}
		else
		{
			return "TEARDOWN " + rtspUri + " RTSP/1.0\r\n"
				+ "CSeq: " + CSeq + "\r\n"
				+ "Session: "
				+ session.sessionId + "\r\n\r\n";
		}
	}

	/**
	 * Reads a TEARDOWN reply the same way readPlay reads a PLAY reply.
	 */
	protected int readStop()
	{
		int readStatus = readStatus();
		if (useTcp && readStatus == 200)
		{
			CSeq++;
			return readStatus;
		}
		if (readStatus == 200)
		{
			String response = readResponseLine(MAX_WAIT_TIME);
			if (Integer.parseInt(bsplit(response, ":")[1].trim()) == CSeq)
			{
				String line = readResponseLine(MAX_WAIT_TIME);
				String Date;
				if ((line.indexOf("Date:")) >= 0)
					Date = line;

				while (line != "")
				{
					line = readResponseLine(MAX_WAIT_TIME);
				}
			}
			CSeq++;
			return readStatus;
		}
		else
		{
			while (readResponseLine(MAX_WAIT_TIME) != "")
			{ /* Discard */
			}
			lastError = readStatus;
			lastCcommand = "TEARDOWN";
			return 0;
		}
	}

	/**
	 * getPauseString ignores useBasic and always sends the path-only URI with Basic credentials.
	 */
	protected int doPause()
	{
		int codeRec = 0;
		if (sendRtspCommand(getPauseString()) > 0)
			return readPause();
		else
			return codeRec;
	}

	protected String getPauseString()
	{
		return "PAUSE /" + bsplit(hostname, "/", 2)[1] + " RTSP/1.0\r\n"
			+ "CSeq: " + CSeq + "\r\n"
			+ "Session: "
			+ session.sessionId + "\r\n"
			+ "Authorization: Basic "
			+ Base64.encode((username + ':' + password).getBytes()) + "\r\n\r\n";
	}

	/**
	 * In TCP mode a non-200 status is returned as is, without updating lastError; pause throws for
	 * anything other than 200.
	 */
	protected int readPause()
	{
		int readStatus = readStatus();
		if (useTcp)
		{
			if (readStatus == 200)
				CSeq++;
			return readStatus;
		}
		if (readStatus == 200)
		{
			String response = readResponseLine(MAX_WAIT_TIME);
			if (Integer.parseInt(bsplit(response, ":")[1].trim()) == CSeq)
			{
				String line = readResponseLine(MAX_WAIT_TIME);
				String Date;
				if ((line.indexOf("Date:")) >= 0)
					Date = line;
				while (line != "")
				{
					line = readResponseLine(MAX_WAIT_TIME);
				}
			}
			CSeq++;
			return readStatus;
		}
		else
		{
			while (readResponseLine(MAX_WAIT_TIME) != "")
			{ /* Discard */
			}
			lastError = readStatus;
			lastCcommand = "PUASE";
			return 0;
		}
	}

	/**
	 * Public entry point that sends a text/parameters body and reads the reply with
	 * readSetParameter, which reads response lines from the control socket.
	 */
	public int setParameter(String parameters)
	{
		int codeRec = 0;
		if (sendRtspCommand(getSetParameterString(parameters)) > 0)
			codeRec = readSetParameter();
		return codeRec;
	}

	protected String getSetParameterString(String parameters)
	{
		String transportUri =
			"RTP/AVP/UDP;unicast;client_port=" + dataPort + '-' + (dataPort + 1);
		if (useTcp)
		{
			transportUri = "RTP/AVP/TCP;interleaved=0-1";
		}
		if (useBasic)
		{
			return "SET_PARAMETER rtsp://" + hostname + " RTSP/1.0\r\n"
				+ "CSeq:" + CSeq + "\r\n"
				+ "Transport: " + transportUri + "\r\n"
				+ "Authorization: Basic "
				+ Base64.encode((username + ':' + password).getBytes()) + "\r\n"
				+ "Content-Type: text/parameters\r\n"
				+ "Content-Length:" + parameters.length() + "\r\n\r\n" + parameters + "\r\n\r\n";
		}
		else
		{
			return "SET_PARAMETER " + rtspUri + " RTSP/1.0\r\n"
				+ "CSeq:" + CSeq + "\r\n"
				+ "Transport: " + transportUri + "\r\n"
				+ "Content-Type: text/parameters\r\n"
				+ "Content-Length:" + parameters.length() + "\r\n\r\n" + parameters + "\r\n\r\n";
		}
	}

	protected int readSetParameter()
	{
		int readStatus = readStatus();
		if (readStatus == 200)
		{
			String response = readResponseLine(MAX_WAIT_TIME);
			if (Integer.parseInt(bsplit(response, ":")[1].trim()) == CSeq)
			{
				String line = readResponseLine(MAX_WAIT_TIME);
				String Date;
				if ((line.indexOf("Date:")) >= 0)
					Date = line;

				while (line != "")
				{
					// The session id is everything after the first ':', leading space and any
					// ;timeout suffix included.
					if (line.startsWith("Session"))
					{
						String[] sp = bsplit(line, ":", 2);
						session.setSessionId(sp[1]);
					}
					line = readResponseLine(MAX_WAIT_TIME);
				}
			}
			CSeq++;
			return readStatus;
		}
		else
		{
			while (readResponseLine(MAX_WAIT_TIME) != "")
			{ /* Discard */
			}
			lastError = readStatus;
			lastCcommand = "SETUP";
			return 0;
		}
	}

	/**
	 * Runs on the timer thread and does not read the reply; in TCP mode sendRtspCommand still
	 * dequeues the reply into currentRtspResponsePacket.
	 */
	protected int sendKeepAlive()
	{
		return sendRtspCommand(getAliveString());
	}

	protected String getAliveString()
	{
		if (keepAliveCommandString == null)
			keepAliveCommandString = "OPTIONS rtsp://" + bsplit(hostname, "/")[0] + ':'
				+ controlPort + " RTSP/1.0\r\n"
				+ "User-Agent: Niagara\r\n"
				+ "CSeq:" + CSeq + "\r\n"
				+ "Session :" + session.sessionId + "\r\n\r\n";
		return keepAliveCommandString;
	}

	/**
	 * Sets up the control socket and sends OPTIONS to the RTSP server.
	 * If this is successful and the server supports DESCRIBE, a describe
	 * is requested, and if that is successful the state is set to initsetup.
	 */
	public void connect(String Params) throws Exception
	{
		// If the server does not list DESCRIBE, connect returns normally with state describe, so
		// isConnected stays false and play does nothing.
		if (getLog().isTraceOn())
			getLog().trace(("Video params = " + Params));
		setupControlSocket();
		videoParams = Params;
		int ret = getOptions();
		if (ret == 200)
		{
			state = describe;
		} //end if ret
		else
			throw new Exception("Unable to get a proper response to OPTIONS");

		if (is_describe)
		{
			ret = getDescribe();
			if (ret == 200)
			{
				state = initsetup;
				return;
			}
			throw new Exception("Unable to get a proper response to DESCRIBE");
		}
	}

	/**
	 * True only between a successful connect and the start of play; play moves the state past
	 * initsetup.
	 */
	public boolean isConnected()
	{
		if (state == initsetup)
			return true;
		else
			return false;
	}

	/* Sends SETUP and PLAY to the server, then starts the keep-alive
	 * timer and, when using UDP, the data reader.
	 */
	public void play() throws Exception
	{
		// Does nothing unless connect succeeded and PLAY is listed. The keep-alive period is
		// session.timeout × 500 ms, half of a timeout in seconds (timeout 60 gives 30000 ms). A
		// zero timeout makes Timer reject the schedule; that error is logged here and the UDP
		// reader is then left unstarted.
		int ret = 0;
		if (isConnected() && is_play)
		{
			ret = getSetup();
			if (ret == 200)
			{
				state = setup;
			}
			else
			{
				throw new Exception("Cannot SETUP");
			}
			ret = getPlay();
			if (ret == 200)
			{
				state = play;
			}
			else

				throw new Exception("Cannot PLAY");
			try
			{
				if (keepAliveTask == null)
					keepAliveTask = new KeepAliveTask();
				if (keepAliveTimer == null)
					keepAliveTimer = new Timer();
				long period = session.timeout * 500;
				keepAliveTimer.scheduleAtFixedRate(keepAliveTask, period, period);
				if (getLog().isTraceOn())
					getLog().trace("***** KEEP ALIVE TIMER THREAD STARTED ******");
				if (!useTcp)
				{
					// The UDP reader starts only after PLAY succeeded; in TCP mode RTP is already
					// flowing through the running TcpInputStreamReader.
					udpReader.start();
					if (getLog().isTraceOn())
						getLog().trace("***** RTP PACKET READER STARTED ******");
				}
			}
			catch (Exception e)
			{
				getLog().error("There was an error starting the data readers", e);
			}
		}
	}

	public boolean isPlaying()
	{
		if (state == play)
			return true;
		else
			return false;
	}

	/* Sends a PAUSE command to the server.
	 */
	public void pause() throws Exception
	{
		// Has no effect unless playing and PAUSE is listed.
		if (isPlaying())
		{
			if (is_pause)
			{
				int code = doPause();
				if (code == 200)
				{
					// In UDP mode the caller blocks on the reader object until it is notified,
					// which the JVM also does when that thread terminates.
					if (!useTcp)
						synchronized (udpReader)
						{
							udpReader.wait();
						}
					state = paused;
				}
				else
					throw new Exception("Cannot Pause");
			}
		}
	}

	public boolean isPaused()
	{
		if (state == paused)
			return true;
		else
			return false;
	}

	/* Sends a TEARDOWN command to the server, stops the reader
	 * and closes the control socket.
	 */
	public void stop() throws Exception
	{
		// The state is set to init before TEARDOWN, so isStopped is true even if the send fails.
		// Closing the control socket ends the TCP reader's loop, and the exiting readers call
		// doStop again, which then returns 0 because the socket is closed.
		if (isPlaying() || isPaused())
			if (is_teardown)
			{
				state = init;
				doStop();
				if (useTcp && tcpReader != null)
				{
					tcpReader.done = true;
				}
				else if (udpReader != null)
				{
					udpReader.done = true;
				}
				if (controlSocket != null)
					controlSocket.close();
			}
	}

	/**
	 * Closes only the control socket; the reader threads notice the closed socket and run their
	 * own cleanup.
	 */
	public void cleanUp()
	{
		try
		{
			controlSocket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isStopped()
	{
		if (state == init)
			return true;
		else
			return false;
	}

	/**
	 * The stream the reader threads feed; the constructor creates it, so it is normally present.
	 */
	public InputStream getInputStream() throws IOException
	{
		if (pipein != null)
			return pipein;
		else
			throw new IOException("Null Stream");
	}

	/**
	 * UDP mode reads lines until one contains RTSP/1.0 and returns the token after it: "RTSP/1.0
	 * 200 OK" gives 200. TCP mode returns the dequeued packet's status only when its CSeq equals
	 * the current CSeq, so a missing or stale response gives -1.
	 */
	protected int readStatus()
	{

		if (getLog().isTraceOn())
		{
			getLog().trace("Waiting for RTSP response status code...");
		}
		if (!useTcp)
		{
			String line = "";
			while (true)
			{
				line = readResponseLine(MAX_WAIT_TIME);
				if (line.indexOf("RTSP/1.0") != -1)
					break;
				else if (getLog().isTraceOn())
					getLog().trace("Finished waiting for RTSP response status code...");
			}
			String[] tokens = TextUtil.split(line, ' ');
			for (int i = 0; i < tokens.length; i++)
				if (tokens[i].indexOf("RTSP/1.0") != -1)
				{
					return Integer.parseInt(tokens[i + 1]);
				}
			return -1;
		}
		//using tcp
		else
		{
			if (currentRtspResponsePacket != null && currentRtspResponsePacket.cseq == CSeq)
				return currentRtspResponsePacket.status;
			else
				return -1;
		}
	}

	/**
	 * Reads single bytes from controlInput and ends the line at LF or CRLF; a CR followed by
	 * another byte keeps both. Each call sets a 2000 ms socket timeout, and a blocked read past it
	 * throws and returns the partial line. The maxResponseWaitTime limit, in Clock.ticks units,
	 * applies only while read returns -1; then " " is returned and trimmed to empty.
	 */
	protected String readResponseLine(int maxResponseWaitTime)
	{

		String received = "";
		long bufferEmptyLimit = maxResponseWaitTime;
		try
		{
			controlSocket.setSoTimeout(2000);
		}
		catch (Exception e)
		{

		}
		try
		{
			long thisTime = Clock.ticks();
			long previousTime = thisTime;

			while (!controlSocket.isClosed())
			{
				if (Clock.ticks() > bufferEmptyLimit + previousTime)
				{
					received = " ";
					break;
				}
				synchronized (readMonitor)
				{
					int byteWier = controlInput.read();

					if (byteWier == '\r')
					{
						int nextByte = controlInput.read();
						if (nextByte == '\n')
						{
							break;
						}
						received = received + (char)byteWier;
						received = received + (char)nextByte;

					}
					else if (byteWier == '\n')
					{
						break;
					}
					else if (byteWier != -1)
					{
						received = received + (char)byteWier;
						thisTime = Clock.ticks();
						previousTime = thisTime;
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		if (getLog().isTraceOn())
		{
			getLog().trace("received = " + received);
		}

		return received.trim();
	}

	/**
	 * Returns 1 when the request was written and -1 when the socket is missing, closed or throws.
	 * In TCP mode it then waits up to 2 s for the reader's notification and dequeues one response;
	 * a response queued before this thread starts waiting is still taken, but only after the wait
	 * runs out.
	 */
	public int sendRtspCommand(String rtspCmd)
	{
		int val = 1;
		try
		{
			if (controlSocket != null && !controlSocket.isClosed())
			{
				controlOut.write(rtspCmd.getBytes());
				controlOut.flush();
				if (useTcp && tcpReader.isAlive())
				{
					synchronized (tcpRtspPacketQueue)
					{
						tcpRtspPacketQueue.wait(2000);
						currentRtspResponsePacket = (RtspResponsePacket)
							tcpRtspPacketQueue.dequeue(100);
					}
				}
			}
			else
				val = -1;
		}
		catch (Exception e)
		{
			Log log = getLog();
			if (log.isTraceOn())
				log.trace("Exception while sending RTSP command", e);
			val = -1;
		}
		return val;
	}

	/**
	 * Logger named after the host part of hostname, e.g. "rtsp.cam1", looked up again on every
	 * call.
	 */
	public Log getLog()
	{
		return Log.getLog("rtsp." + bsplit(hostname, "/")[0].trim());
	}

	/**
	 * Builds a Digest header without qop: response =
	 * MD5(MD5(user:realm:password):nonce:MD5(method:uri)), each as lowercase hex. It increments
	 * CSeq so that the request sent again after a 401 uses a new sequence number.
	 */
	public String getAuthorization(String realm, String nonce, String uri,
		String user, String pass, String method) throws java.io.IOException
	{
		CSeq++;
		StringBuffer sb = new StringBuffer();
		sb.append("Digest username=" + '"' + user + '"').append(", ");
		sb.append("realm=" + '"' + realm + '"').append(", ");
		sb.append("nonce=" + '"' + nonce + '"').append(", ");
		sb.append("uri=" + '"' + uri + '"').append(", ");
		sb.append("response=\"");
		String digest1 = hexMD5(user + ':' + realm + ':' + password);
		String digest2 = hexMD5(method + ':' + uri);
		String response = hexMD5(digest1 + ':' + nonce + ':' + digest2);
		sb.append(response);
		sb.append("\"\r\n");
		return sb.toString();
	}

	/**
	 * Returns lowercase hex for each byte of the MD5 of the platform-encoded string; if the digest
	 * fails, the failure is only traced and the text built so far, possibly empty, is returned.
	 */
	protected String hexMD5(String data)
	{

		StringBuffer buff = new StringBuffer();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] result = md.digest(data.getBytes());
			for (int i = 0; i < result.length; i++)
				buff.append(TextUtil.toLowerCase(TextUtil.byteToHexString(result[i])));
		}
		catch (Exception e)
		{
			if (getLog().isTraceOn())
				getLog().trace("error creating digest", e);
		}
		return buff.toString();
	}

	/**
	 * Splits the input around the delimiter without limit,
	 * keeping trailing empty strings.
	 */
	public String[] bsplit(String input, String delimiter)
	{
		// For example, bsplit("a/b/", "/") gives "a", "b" and "" because the trailing empty string
		// is kept.
		return bsplit(input, delimiter, 0);
	} //end of split(String, String)

	/**
	 * Splits the input around the delimiter into at most
	 * <code>limit</code> parts (no limit if limit is 0 or less).
	 * Without a limit, trailing empty strings are kept.
	 * An empty delimiter splits the input into single characters.
	 */
	public String[] bsplit(String input, String delimiter, int limit)
	{
		// Each character becomes its own element, so "ab" gives "a" and "b".
		if (delimiter == "" || delimiter.length() == 0)
		{
			String[] list;
			char[] strings = input.toCharArray();
			StringBuffer sb = new StringBuffer();
			Vector vector = new Vector();
			int x = 0;
			for (x = 0; x < strings.length; x++)
			{
				sb.append(strings[x]);
				vector.addElement(sb.toString());
				sb.setLength(0);
			} //end for
			list = new String[vector.size()];
			for (x = 0; x < list.length; x++)
			{
				list[x] = (String)vector.elementAt(x);
			}
			return list;
		}
		else
		{
			if (delimiter == null)
				throw new NullPointerException("Delimiter cannot be null");
			if (input == null)
				throw new NullPointerException("String source cannot be null");
			String[] list;
			int max = Integer.MAX_VALUE;
			boolean limited;
			if (limit <= 0)
			{
				limited = false;
			}
			else
			{
				limited = true;
				// A limit of n allows n-1 splits: bsplit("cam1/live/ch1", "/", 2) gives "cam1" and
				// "live/ch1".
				max = limit - 1;
			}
			char[] strings = input.toCharArray();
			StringBuffer sb = new StringBuffer();
			Vector vector = new Vector();
			int x = 0;
			int y = 0;
			boolean lastmatch = false;

			for (x = 0; x < strings.length; x++)
			{
				// The delimiter is matched at each position as a whole substring; adjacent
				// delimiters give empty elements, so "a//b" gives "a", "" and "b".
				if (x + delimiter.length() <= strings.length && y < max)
				{
					if (new String(strings, x, delimiter.length()).equals(delimiter))
					{
						vector.addElement(sb.toString());
						sb.setLength(0);
						lastmatch = true;
						y++;
						x += delimiter.length() - 1;
						continue;
					} //end if
				} //end if
				sb.append(strings[x]);
				lastmatch = false;
			} //end for
			// The last piece is added when non-empty, or as an empty string after a trailing
			// delimiter only when unlimited. Empty input therefore gives an empty array, and
			// bsplit("cam1/", "/", 2) gives just "cam1".
			if (sb.length() > 0
				|| (lastmatch && !limited))
			{
				vector.addElement(sb.toString());
			}
			list = new String[vector.size()];

			for (x = 0; x < list.length; x++)
			{
				list[x] = (String)vector.elementAt(x);
			}
			return list;
		}
	} //end of split(String, String, int)

	/**
	 * Finds the first occurrence of key anywhere in the text and returns what lies between the
	 * next two double quotes, e.g. nonce="abc" gives abc; if the key or either quote is missing it
	 * returns "".
	 */
	private final String parseValue(StringBuffer str, String key)
	{
		int keyIndex = str.indexOf(key);
		if (keyIndex < 0)
			return "";
		int begIndex = str.indexOf("\"", keyIndex);
		int endIndex = str.indexOf("\"", begIndex + 1);
		if (begIndex < 0 || endIndex < 0)
			return "";
		return str.substring(begIndex + 1, endIndex);
	} //end of parseValue

	/**
	 * With asArray false the component type is returned, so "[Ljava.lang.String;" gives
	 * String.class. A missing class becomes a NoClassDefFoundError.
	 */
	static Class classOf(String className, boolean asArray)
	{
		try
		{
			Class cl = Class.forName(className);
			if (!asArray)
				cl = cl.getComponentType();

			return cl;
		}
		catch (ClassNotFoundException ex)
		{
			String s = ex.getMessage();
			throw new NoClassDefFoundError(s);
		}
	} //end of classOf

	/**
	 * readMonitor must exist before any readResponseLine call, because every byte read
	 * synchronizes on it.
	 */
	private final void initDefaults()
	{
		state = init; //disconnected until requested
		CSeq = 0; //increment after read of previous
		present_session = 0;
		trackid = "0";
		lastError = 0;
		lastCcommand = "";
		hostname = "";
		username = "";
		password = "";
		controlPort = 554;
		dataPort = 9000; //first of two adjacent
		rtspUri = "";
		chunksize = 1500;
		timeout = 1000;
		videoParams = "";
		useBasic = true;
		nonce = "";
		authorization = "";
		useTcp = false;
		readMonitor = new Object();
	}

	public RtspConnection(String hostname, int controlPort, int dataPort, boolean useTcp)
		throws java.lang.Exception
	{
		initDefaults();
		this.hostname = hostname;
		this.controlPort = controlPort;
		this.dataPort = dataPort;
		state = init;
		rtspUri = "rtsp://" + bsplit(this.hostname, "/")[0].trim()
			+ ":" + controlPort + "/" + bsplit(this.hostname, "/", 2)[1];
		pipein = new RtpStream();
		this.useTcp = useTcp;
		session = new SessionObject();
		pipein.session = session;
		if (useTcp && tcpRtspPacketQueue == null)
			tcpRtspPacketQueue = new Queue();
		if (getLog().isTraceOn())
			getLog().trace("rtspUri = " + rtspUri);
	}

	/**
	 * Holds what DESCRIBE and SETUP return: the SDP text, session id and timeout, server ports and
	 * SSRC; the same instance is shared with the RtpStream.
	 */
	public static class SessionObject
	{
		public long currentTime;
		public long updated;
		public int timeout;
		public int server_port_rtp;
		public int server_port_rtcp;
		public String sdpString;
		public String sessionId;
		public String SSRC;

		public SessionObject()
		{
			initDefaults();
		}

		public void setSessionId(String sessionId)
		{
			this.sessionId = sessionId;
		}

		/**
		 * play treats the timeout as seconds; updated records the time of the change in
		 * milliseconds.
		 */
		public void setSessionTimeout(int timeout)
		{
			this.timeout = timeout;
			updated = BAbsTime.now().getMillis();
		}

		/**
		 * Only collects the line into sdpString, one per line and ended by a newline; nothing is
		 * interpreted.
		 */
		public void parseLine(String line)
		{
			sdpString = sdpString + line + '\n';
		}

		public long getCurrentTime()
		{
			return currentTime;
		}

		private void initDefaults()
		{
			currentTime = 0;
			updated = 0;
			timeout = 0;
			sdpString = "";
			sessionId = "";
			SSRC = "";
		}
	} //end of inner class SessionObject

	/**
	 * Demultiplexes the TCP control stream: '$'-prefixed interleaved frames go to the RtpStream or
	 * are dropped, and RTSP responses are parsed and queued for sendRtspCommand.
	 */
	public class TcpInputStreamReader
		extends Thread
	{
		private boolean done;
		private int numRetries;

		public void run()
		{
			// Runs until done is set or the control socket is closed.
			while (!done && !controlSocket.isClosed())
			{
				try
				{
					// '$' followed by a channel byte starts an interleaved frame; channel 1, RTCP
					// under interleaved=0-1, is read and discarded.
					byte[] tenByteArray = new byte[8];
					buffIn.read(tenByteArray, 0, 2);
					if (tenByteArray[0] == '$' && tenByteArray[1] == 1)
					{
						// The frame length is a big-endian 16-bit value, so the bytes 0x05 0xDC
						// give 1500.
						din.readFully(new byte[din.readUnsignedShort()]);
						continue;
					}
					if (tenByteArray[0] == '$' && tenByteArray[1] == 0)
					{
						int len = din.readUnsignedShort();
						if (tcpRtpPayloadBuffer == null || tcpRtpPayloadBuffer.length != len)
							tcpRtpPayloadBuffer = new byte[len];

						// The RTP frame is parsed and handed to the RtpStream, then the reader
						// waits for the consumer just as UdpDataReader does.
						din.readFully(tcpRtpPayloadBuffer);
						RtpPacket packet = new RtpPacket();
						packet.read(tcpRtpPayloadBuffer, len);
						pipein.addPacket(packet, true);
						numRetries = 0;
						synchronized (pipein)
						{
							long time = Clock.ticks();
							pipein.wait(PACKET_DEQUEUE_TIMEOUT);
							if ((Clock.ticks() - time) >= PACKET_DEQUEUE_TIMEOUT)
								break;
						}
						continue;
					}
					// Otherwise six more bytes complete an 8-byte check against "RTSP/1.0"; bytes
					// that do not match are dropped.
					buffIn.read(tenByteArray, 2, 6);
					String possRTSP = new String(tenByteArray);
					if (possRTSP.equals("RTSP/1.0"))
					{
						final RtspResponsePacket packet = new RtspResponsePacket();
						String rtspLine = possRTSP + readTcpLine();
						boolean hasMessageBody = false;
						int bodyLength = 0;
						// Header lines run up to the blank line and are all kept in the body.
						// Fields are split on single spaces, so "CSeq: 3" gives cseq 3 and
						// "RTSP/1.0 401 Unauthorized" gives status 401.
						while (!rtspLine.equals(""))
						{
							packet.body.add(rtspLine);
							String[] elements = TextUtil.split(rtspLine, ' ');
							if (elements[0].equals("RTSP/1.0"))
							{
								packet.status = Integer.parseInt(elements[1]);
							}
							else if (elements[0].equals("CSeq:"))
							{
								packet.cseq = Integer.parseInt(elements[1]);
							}
							else if (elements[0].equals("Content-Length:"))
							{
								bodyLength = Integer.parseInt(elements[1]);
							}
							else if (rtspLine.startsWith("Content-Type: application/sdp"))
							{
								hasMessageBody = true;
							}
							rtspLine = readTcpLine();
						}
						// Only an SDP body is read; each line counts its bytes plus 2 for CRLF
						// against Content-Length, and reading stops once the count is used up.
						if (hasMessageBody)
						{
							while (bodyLength > 0)
							{
								String read = readTcpLine();
								packet.body.add(read);
								bodyLength -= read.getBytes().length + 2;
							}
						}
						// notifyAll wakes a sendRtspCommand waiting on the same monitor.
						synchronized (tcpRtspPacketQueue)
						{
							tcpRtspPacketQueue.enqueue(packet);
							tcpRtspPacketQueue.notifyAll();
						}
					}
				} //end try
				catch (Exception e)
				{
					// Only timeouts are retried, and the counter resets only after an RTP frame,
					// so 21 timeouts in a row with no media end the reader.
					if ((e instanceof SocketTimeoutException) && numRetries++ < MAX_READ_RETRIES)
						continue;
					if (getLog().isTraceOn())
						getLog().trace("TCP Stream Reader read timeout", e);
					break;
				}
			}

			// clean up
			doStop();
			// Whatever ends the loop, the reader sends TEARDOWN, cancels the keep-alive timer,
			// clears queued responses and closes the stream and control socket.
			if (keepAliveTimer != null)
				keepAliveTimer.cancel(); //never again
			try
			{
				tcpRtspPacketQueue.clear();
				pipein.close();
				controlSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} //end run

		/**
		 * Reads up to LF or end of stream and drops every CR, so a blank line or end of stream
		 * gives "".
		 */
		private String readTcpLine() throws IOException
		{
			StringBuffer sb = new StringBuffer();
			int b;
			while ((b = buffIn.read()) != -1 && b != '\n')
			{
				if (b != '\r')
					sb.append((char)b);
			}
			return sb.toString();
		}

		private final void initFields()
		{
			done = false;
			numRetries = 0;
		}

		public TcpInputStreamReader()
		{
			initFields();
			setName("RtspTcpReader");
		}
	}

	/**
	 * Receives RTP datagrams on dataport and passes each parsed packet to the RtpStream, tearing
	 * the session down when its loop ends.
	 */
	public class UdpDataReader
		extends Thread
	{
		boolean done;
		int dataport;
		DatagramSocket udpSocket;
		RtpStream rtpStream;
		boolean RTP;
		byte[] buf;
		byte[] rtpData;
		DatagramPacket udpPacket;
		int numRetries;

		public void run()
		{
			while (!done)
			{
				try
				{
					if (udpSocket != null && !udpSocket.isClosed())
					{
						udpSocket.receive(udpPacket);
					}
					// The datagram is copied into rtpData because udpPacket's buffer is reused by
					// the next receive.
					System.arraycopy(udpPacket.getData(), 0, rtpData, 0, udpPacket.getLength());
					RtpPacket packet = new RtpPacket();
					packet.read(rtpData, udpPacket.getLength());
					numRetries = 0; //after the first packet has made it through
					rtpStream.addPacket(packet, true);
					// Waits until the consumer notifies the stream; a full PACKET_DEQUEUE_TIMEOUT
					// wait without notification ends the reader.
					synchronized (rtpStream)
					{
						long time = Clock.ticks();
						rtpStream.wait(PACKET_DEQUEUE_TIMEOUT);
						if ((Clock.ticks() - time) >= PACKET_DEQUEUE_TIMEOUT)
							break;
					}
				}
				catch (Exception e)
				{
					// With the 1000 ms socket timeout, about 21 consecutive seconds without a
					// datagram end the reader.
					if ((e instanceof SocketTimeoutException) && numRetries++ < MAX_READ_RETRIES)
						continue;
					if (getLog().isTraceOn())
						getLog().trace("UDP Reader read timeout", e);
					break;
				}
			}

			// clean up
			doStop();
			// Same shutdown as the TCP reader, with the UDP socket closed as well.
			if (keepAliveTimer != null)
				keepAliveTimer.cancel(); //never again
			try
			{
				udpSocket.close();
				rtpStream.close();
				controlSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} //end run

		/**
		 * 1600-byte buffers; DatagramSocket truncates longer datagrams to this length.
		 */
		private final void initFields()
		{
			done = false;
			buf = new byte[1600];
			rtpData = new byte[1600];
			udpPacket = new DatagramPacket(buf, buf.length);
			numRetries = 0;
		}

		/**
		 * Binding throws when the port is taken, which drives the +2 retry in setupControlSocket.
		 * The operating system may grant a smaller receive buffer than the 8192000 bytes
		 * requested, and the size actually granted is passed to the RtpStream.
		 */
		public UdpDataReader(String threadName, int dataport, RtpStream RtpStream, boolean RTP)
			throws Exception
		{
			initFields();
			setName(threadName);
			this.dataport = dataport;
			rtpStream = RtpStream;
			this.RTP = RTP;
			try
			{
				udpSocket = new DatagramSocket(dataport);
				udpSocket.setReceiveBufferSize(8192000);
				udpSocket.setSoTimeout(1000);
			}
			catch (Exception e)
			{
				throw e;
			}
			rtpStream.setPortandBuffer(dataport, udpSocket.getReceiveBufferSize());
			done = false;
		}
	}

	/**
	 * One parsed RTSP response from the TCP reader: status, CSeq and the header and SDP lines in
	 * arrival order.
	 */
	public class RtspResponsePacket
	{
		public int status;
		public int cseq;
		public Array body;

		public String[] body()
		{
			return (String[])body.trim();
		}

		/**
		 * The String component class is resolved on first use and cached in the outer static
		 * field.
		 */
		private final void initDefaults()
		{
			Class valClass = stringArrayClass;
			if (valClass == null)
				valClass = stringArrayClass = classOf("[Ljava.lang.String;", false);
			body = new Array(valClass);
		}

		public RtspResponsePacket()
		{
			initDefaults();
		}

	}

	/**
	 * Runs on keepAliveTimer's thread at the period chosen by play, concurrently with requests
	 * sent from other threads.
	 */
	public class KeepAliveTask
		extends TimerTask
	{
		public void run()
		{
			sendKeepAlive();
		}
	}
}
