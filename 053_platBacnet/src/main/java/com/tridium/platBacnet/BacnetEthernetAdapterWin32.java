/*
 * Windows adapter that drives a pcap capture handle through native methods, with handle -1 meaning
 * not open. open() reads the adapter's MAC address and installs a BPF filter so only BACnet LLC
 * frames from other stations are captured. startReception then loops over native reads, trimming
 * each frame to its 802.3 length before passing it on. stopReception sets the done flag and closes
 * the handle, after which send() does nothing.
 */
package com.tridium.platBacnet;

import java.util.Vector;

import javax.baja.io.BajaIOException;
import javax.baja.log.Log;
import javax.baja.nre.util.TextUtil;
import javax.baja.util.Lexicon;

public class BacnetEthernetAdapterWin32 extends BacnetEthernetAdapter
{
  private final static int DEFAULT_PCAP_BUFFER_SIZE = 500;

  //The received frame length is taken from the 802.3 length field rather than the number of bytes read
  private final static int MINIMUM_ETHERNET_FRAME_SIZE = 60;
  private final static int ETHERNET_LENGTH_HIGH_BYTE   = 12;
  private final static int ETHERNET_LENGTH_LOW_BYTE    = 13;
  private final static int MINIMUM_ETHERNET_HEADER_SIZE = 14;
  
  //BACnet filter stuff
  private final static String BPF_FILTER     = "ether[14]==0x82 and ether[15]==0x82";
  //PCAP_ERROR_BREAK: loop was broken out of with pcap_breakloop()
  private final static int BREAK_LOOP = -2;
  
  private static final Log log = Log.getLog("bacnet.ethernet");
  private static final Lexicon lex = Lexicon.make("platBacnet");

  /**
   * Constructor 
   */
  public BacnetEthernetAdapterWin32(String adapterName)
  {  
  	super(adapterName);
  	initFields();
  }

////////////////////////////////////////////////////////////////
// BacnetEthernetAdapter
////////////////////////////////////////////////////////////////
  
  protected void open() throws Exception
  {
    // Nothing is opened when a handle is already held or the name is empty or "none" (any case);
    // the handle then stays -1 and read() returns -1.
    if (handle==-1 && getAdapterName().length() > 0 && !(getAdapterName().equalsIgnoreCase("none")))
    {	
    	byte[] macAddress = new byte[6];
    	// The local MAC address is needed first so the filter can exclude frames this station
    	// sends itself.
    	getAddress(macAddress);
    	
      //Get the BPF for the pcap driver
      String bpf = createBPF(macAddress);
      log.trace(new StringBuffer("BBacnetEthernet opening with BPF: ").append(bpf).toString());
      
      //Open the pcap connection
      handle = bacnetOpen0(getAdapterName(), DEFAULT_PCAP_BUFFER_SIZE, bpf);
      if (handle==-1)
        throw new BajaIOException(new StringBuffer().append(lex.getText("cannotOpenAdapter")).append(getAdapterName()).toString());
    }
  }
  
  /**
   * Create the BPF for the adapter so that only bacnet packets not sent
   * from the given MAC address are seen by pcap.
   */
  public static String createBPF(byte[] macAddress)
  {
  	// Example: for MAC bytes 00 11 22 33 44 55 the filter ends with " and !(ether src
  	// 00:11:22:33:44:55)"; the last colon appended by the loop is removed before the closing
  	// parenthesis.
  	StringBuffer filter = new StringBuffer(BPF_FILTER);
  	filter.append(" and !(ether src ");
  	for (int i=0; i<macAddress.length; i++)
  	{
    	filter.append(TextUtil.byteToHexString(macAddress[i])).append(":");
  	}
  	filter.deleteCharAt(filter.length()-1);
  	filter.append(")");
  	return filter.toString();
  }

  protected void startReception()
    throws Exception
  {
  	
    this.done = false;
    this.closed = false;
    
    log.trace(new StringBuffer("startReception on: ").append(getAdapterName()).toString());
    
    byte[] bac_frame = new byte[2048];
    int num_read;
    while (!this.done)
    {
      try
      {
	      // read() gives -1 when no handle is open; that value falls into the short-frame branch,
	      // which sleeps 100 ms and retries.
	      num_read = read(bac_frame);
	      if (num_read == BREAK_LOOP || this.done) 
	      {      	
	      	if (log.isTraceOn()) log.trace(new StringBuffer("BBacnetEthernet read returned: ").append(num_read).append(' ').append(getAdapterName()).toString());
	      	break;
	      }
	      
	      //Frames shorter than the Ethernet header are skipped
	      if (num_read < MINIMUM_ETHERNET_HEADER_SIZE) { Thread.sleep(100); continue; }
	
	      //Copy the array into a new local scoped array, and process
	      byte[] data = new byte[num_read];
	      // Each delivered frame gets its own array holding exactly the bytes read, since
	      // bac_frame is reused by the next read.
	      System.arraycopy(bac_frame, 0, data, 0, num_read);
	      
	      // The frame length becomes the 802.3 length field at bytes 12 and 13 plus the 14-byte
	      // header, e.g. 0x00 0x18 gives 24 + 14 = 38, so trailing padding is cut; a frame
	      // declaring more than was read is skipped.
	      num_read = ((data[ETHERNET_LENGTH_HIGH_BYTE] & 0xFF) << 8) +
	                  (data[ETHERNET_LENGTH_LOW_BYTE ] & 0xFF) +
	                   MINIMUM_ETHERNET_HEADER_SIZE;       
	      
	      if (num_read > data.length) continue;
	      receivePacket(data, num_read );
      }
      catch (Exception e)
      {
  			// Exceptions are logged and the loop continues; only done or a break-loop result ends
  			// reception.
  			log.warning("ERROR: startReception", e);
      }
    }
  }
  
  protected int read(byte[] packet)
    throws Exception
  {
    if (handle!=-1)
      return bacnetRead0(handle, packet);
    else
      return -1;
  }

  protected void stopReception()
    throws Exception
  {
  	log.trace(new StringBuffer("stoppingReception on: ").append(getAdapterName()).toString());
    // done is set before closing so the reading loop and send() stop using the handle.
    this.done = true;
    close();
  }

  protected void send(byte[] packet, int length)
    throws Exception
  {
    if ((handle!=-1) && (done==false))
    {
      //Frames smaller than the minimum Ethernet size are padded before writing.
      if( packet.length < MINIMUM_ETHERNET_FRAME_SIZE )
      {
        // The size test uses the array length, not the length argument; e.g. a 40-byte array is
        // copied into a 60-byte zero-filled array and 60 bytes are written.
        packet = pad( packet );
        length = MINIMUM_ETHERNET_FRAME_SIZE;
      }
      if (log.isTraceOn()) log.trace(new StringBuffer("sending: ").append(packet.length).append(" bytes").toString());
      bacnetWrite0(handle, packet, length);
    }
  }

  /**
	 * Pad a byte[] with zeros to be the minimum length for an Ethernet packet.
	 */
  private final static byte[] pad( byte[] packet )
  {
    byte[] padded = new byte[ MINIMUM_ETHERNET_FRAME_SIZE ];
    System.arraycopy( packet, 0, padded, 0, packet.length );
    return padded;
  }
  
  protected void close()
    throws Exception
  {
    // The closed flag together with handle -1 makes close idempotent, so calls from both
    // stopReception and commStop release the handle once.
    if ((handle!=-1)&&(closed==false))
    {
      closed=true;
      bacnetClose0(handle);
      handle = -1;
    }
  }

  public void getAddress(byte[] macAddress)
  {
    if (macAddress == null)
    	throw new IllegalArgumentException();
    getAddress0(getAdapterName(), macAddress);
    // With trace on, the log reads indexes 0 to 5, so the array must hold at least six bytes.
    if (log.isTraceOn()) log.trace(new StringBuffer("getAddress( ").append(getAdapterName()).append(" ) macAddress->").append(macAddress[0]).append(':').append(macAddress[1]).append(':').append(macAddress[2]).append(':').append(macAddress[3]).append(':').append(macAddress[4]).append(':').append(macAddress[5]).toString());
  }
  
  public static void queryForAdapters(Vector names, Vector descriptions, Vector identifiers)
  	throws Exception
  {
    queryForAdapters0(names, descriptions, identifiers);
  }

////////////////////////////////////////////////////////////////
// Native definitions
////////////////////////////////////////////////////////////////

  private final native long bacnetOpen0(String pcap_adpt_name, int pcap_max_buf, String packet_filter);
  private final native void bacnetClose0(long handle);
  private final native int bacnetRead0(long handle, byte[] pkt_buf);
  private final native void bacnetWrite0( long handle, byte[] pkt_buf, int pkt_len);
  protected native void getAddress0(String adapterName, byte[] macAddress);
  private final static native void queryForAdapters0(Vector names, Vector descriptions, Vector identifiers)
    throws Exception;

  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  long handle;
  /**
   * Volatile because the stopping thread writes these flags while the reception thread reads them.
   */
  private volatile boolean done;
  private volatile boolean closed;
  
  private void initFields()
  {
  	handle = -1;
  	done = false;
  	closed = false;
  }
}
