package javax.baja.rtsp;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.io.ByteBuffer;
import javax.baja.sys.Clock;
import javax.baja.util.Queue;

/**
 *  RtpStream
 */

public class RtpStream extends InputStream
{
  //Unix time in milliseconds of the NTP base time
  //0 msb - NTP value counts from 06:28:16 UTC on February 7, 2036
  //1 msb - NTP value counts from 0:00 UTC on January 1st 1900
  protected static final long msb0baseTime = 2085978496000L;
  /**
   * NTP epoch of 1900 in Unix milliseconds; msb0baseTime is 2^32 seconds later: 2085978496000 +
   * 2208988800000 = 4294967296000.
   */
  protected static final long msb1baseTime = -2208988800000L;

  void setRtspConnection(RtspConnection rtspConnection){this.rtspConnection = rtspConnection;}
  RtspConnection getRtspConnection() {return rtspConnection;}

  RtspConnection rtspConnection;

  public long time;

  /** dataReceived */
  long dataReceived;

  /** lastTick */
  long lastTick;

  /** bandwidth */
  double bandwidth;

  /**frameCount */
  long frameCount;

  /**frameTime */
  long frameTime;

  /**rtcpTime */
  long rtcpTime;

  /**packetqueue */
  Queue packetQueue;

  /** packetcount */
  int packetCount;

  /**lastSequence */
  int lastSequence;

  /** packetLost */
  int packetLost;

  /** port */
  int port;

  int udpbuffersize;

  /** rtpDataBuffer */
  public byte[] rtpDataBuffer;

  /** object monitor */
  public Object monitor;

  /** marker */
  public boolean marker;

  /** useQueue */
  public boolean useQueue;

  /**
    *  This is convenience object. Instead of initializing an array of bytes each
    *  time readFrame is called we will just use this and reuse it!
    */
  ByteBuffer frameRead;

  /**
   * Close the stream and clear packet queue
   *@ param None
   *@ return None, throws IOException if any
   */
  public void close() throws IOException
  {
    clearPacketQueue();
    super.close();
  }

  public void setPortandBuffer( int port, int udpbuffersize)
  {
      this.port = port;
      this.udpbuffersize = udpbuffersize;
  }
  //unlike socket we cannot call a raw read here
  //all reads are specific to the packet
  //hence this method will not be used. use readPacketMethod instead
  public int read()
  throws IOException
  {
    // Always throws; packets are taken through readPacket() or readFrame().
    throw new IOException("Please use the readPacketMethod instead");
  }

  /**
   * Add incoming RTP or RTCP packet into Queue.
   * @param packet a RTP or RTCP packet
   * @param rtp true for RTP, false for RTCP
   */
  public void addPacket( RtpPacket packet, boolean rtp )
  throws Exception
  {
    if(packet==null) return;

    if(!rtp) //this is rtcp packet
    {
      useRtcp(packet);
      return;
    }
    else
    {
      //check for lost packets
      if(lastSequence==0)
      {
        lastSequence = packet.seq_num;
      }
      else if(((packet.seq_num - lastSequence) > 1) && ((packet.seq_num - lastSequence) < 100))
      {
        // Only gaps of 2 to 99 count as loss, e.g. 10 then 13 adds 2. Larger jumps, repeats and
        // backward steps, including the wrap from 65535 to 0, just move the baseline.
        packetLost += ( packet.seq_num - lastSequence - 1);
        lastSequence = packet.seq_num;
      }
      else
        lastSequence = packet.seq_num;

      // Counts RTP packets only; this is the divisor in getPacketLoss().
      packetCount++;
      //enque the packet
      packetQueue.enqueue( packet );
    }
  }

  /**
   * Gets a packet from Queue, waiting up to 100 for one to become available.
   * @return a RTP packet, or null if none arrived in time
   */
  public RtpPacket readPacket() throws Exception
  {
      // Returns null when nothing is queued within the wait of 100.
      RtpPacket rtpdata = ( RtpPacket ) packetQueue.dequeue(100);

      synchronized(this)
      {
        // Threads waiting on this stream are woken after every attempt, including one that timed
        // out.
        notifyAll();
      }

      return rtpdata;
  }

  /**
   *
   * @param rtcpData the RTCP packet
   */
  public void useRtcp( RtpPacket rtcpData)
  {
    /*get current ticks */
    long c = Clock.ticks();
    /*
     * The bandwidth is recalculated every time a new rtcp packet arrives,
     * and the sender's NTP time is taken from the packet.
     */

    {
      // With no earlier report there is no interval yet, so bandwidth is left unchanged.
      if(lastTick==0)
      {  //first time
        dataReceived=0;
      }
      else
      {
        long tdiff = c-lastTick;
        //have we counted some data?
        if(tdiff!=0)
        {
          // Bytes per tick times 1000/1024, in long arithmetic: 51200 bytes over 500 ticks gives
          // 102 * 1000 / 1024 = 99.
          bandwidth = dataReceived/(c-lastTick)*1000L/1024L;    //calculates bandwidth
        }
      }

      dataReceived =0;
      //jam the last time received in
      lastTick = c;
      // The time comes from the sender's NTP words, not from the local clock.
      time = getTime( rtcpData.ntpTimeStamp1, rtcpData.ntpTimeStamp2);
    }
  }

  public long getTime()
  {
    return time;
  }

  /**
   * How many packets have been queued?
   */
  public int size(){  return packetQueue.size(); }

  /**
   * Clears all packets from the queue.
   */

  public void clearPacketQueue(){ packetQueue.clear(); }

  /*
   * Aggregates the payloads of the queued RTP packets into one frame,
   * going by the 'marker' that signifies the end of the payload, or
   * until no packet is available.
   */
  public byte[] readFrame() throws Exception
  {
    // frameRead is shared between calls, so it must be emptied before each frame.
    frameRead.reset();
    boolean flag = false;
    while(!flag)
    {
      RtpPacket rtppacket = readPacket();

      if(rtppacket == null)
      {
        // A timeout ends the frame with whatever has been collected, possibly nothing; frameCount
        // still increases.
        flag = true;
      }
      else
      {
        flag = rtppacket.marker;
        frameRead.write( rtppacket.payload, 0, rtppacket.pay_length );

      }
    }
    frameCount++;
    return frameRead.toByteArray();
  }

  /**
  *@return the last time received for the frame
  */
  public long getFrameTime()
  {
    return frameTime;
  }

  /**
   * Utility function that does the following. We receive all time
   * fields from the RTCP packet and they have to be parsed in a way
   * so that we can extract the date time format from it.
   * @param lsrval NTP timestamp seconds
   * @param dsrval NTP timestamp fraction of a second
   * @return long converted time
   */
  public long getTime( long lsrval, long dsrval)
  {
    long temp = 0x0;
    lsrval = lsrval & 0x0FFFFFFFF; //ensure only least significant 32 bits are set
    // The fraction is in units of 1/2^32 second, so 0x80000000 becomes 500 ms.
    long temper = Math.round( 1000.0 * (dsrval & 0xFFFFFFFFL) / ((double)(1L<<32) ) );

    // Top bit set means seconds since 1900; clear means seconds since the 2036 rollover, e.g.
    // lsrval 0 gives msb0baseTime.
    if( (lsrval & 0x080000000L ) == 0x080000000L )
    {
      temp = msb1baseTime + ( lsrval * 1000 ) + temper;
    }
    else //add base time
    {
      temp = msb0baseTime + ( lsrval * 1000 ) + temper;
    }
    return temp;
  }

  /**
   * gets the bandwidth
   */
  public String getBandwidth()
  {
    // A rate of exactly zero is also reported as still calculating.
    if(bandwidth==0)
      return "Calculating...";
    else
      return bandwidth+" KBPS";
  }

  /**
   *@return Returns the packetLoss.
   */
  public double getPacketLoss()
  {
    double loss=0;
    if(packetLost>0)
    {
      double difference = packetLost;
      // Fraction of packets lost, e.g. 5 lost against 100 counted gives 0.05. packetCount is
      // nonzero here, since loss is only added on RTP packets, which are also counted.
      loss =  difference / packetCount;
    }
   return loss;
  }

  /**
   *@return Returns the packetCount.
   */
  public int getPacketCount()
  {
    return packetCount;
  }

  /**
   * @return the number of packets lost
   */
  public int numPacketLost()
  {
    return this.packetLost;
  }

  /**
   *@return Returns the frameCount.
   */
  public long getFrameCount()
  {
    return frameCount;
  }

  /**
   *
   *@return returns the port
   */

  public int getPort()
  {
      return port;
  }

  public int getUdpBufferSize()
  {
      return udpbuffersize;
  }

  private final void initFields()
  {
    time = 0;
    dataReceived=0;
    lastTick=0;
    bandwidth=0.0;
    frameCount=0;
    frameTime=0;
    rtcpTime=0;
    packetCount=0;
    lastSequence=0;
    packetLost=0;
    port=0;
    udpbuffersize=0;

    rtpDataBuffer = new byte[0];
    monitor = new Object();
    marker = false;
    useQueue = false;

    frameRead = new ByteBuffer();

  }

  /**
   * Constructor
   */
  RtpStream()
  {
    initFields();
    packetQueue = new Queue();
  }

  /**
  * RTSP session object.
  */
  public RtspConnection.SessionObject session;



}
