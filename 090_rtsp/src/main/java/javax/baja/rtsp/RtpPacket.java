package javax.baja.rtsp;

/**
 *  RTP Packet structure.
 */
public class RtpPacket
{
  /** version */
  public int version;
  /** padding */
  public boolean padding;
  /** extension */
  public boolean extension;
  /** marker */
  public boolean marker;
  /** csr_count */
  public int csr_count;
  /** payload_type; there are a lot of possible values for this field. */
  public int payload_type;
  /** seq_num */
  public int seq_num;
  /** ext_seq_num */
  public int ext_seq_num;    // Extended Sequence Number
  /** time_stamp */
  public long time_stamp;
  /** ssrc_id */
  public long ssrc_id;
  /** csrc_id array */
  public int[] csrc_id;
  /** payload array */
  public byte[] payload;
  /** pay_length */
  public int pay_length;

  /** reception report count */
  int rr_count;
  /** packet_type */
  int packet_type;
  /** packet_length */
  int packet_length;
  /** sender_ssrc */
  int sender_ssrc;
  /** ntpTimeStamp1 */
  long ntpTimeStamp1; // Network Time Stamp 1, most significant word
  /** ntpTimeStamp2 */
  long ntpTimeStamp2; // Network Time Stamp 2, least significant word
  /** timeStamp */
  long timeStamp;     // RTP Time Stamp

  /*initialize the fields */
  private final void initFields()
  {
    time_stamp      = 0;
    ssrc_id         = 0;
    // Starts at 1600 bytes so read() can reuse the array; read() only replaces it when a longer
    // payload arrives.
    payload         = new byte[1600];

    rr_count       = 0;
    packet_type    = 0; //RTCP packet type
    packet_length  = 0;
    sender_ssrc    = 0;
    ntpTimeStamp1  = 0;
    ntpTimeStamp2  = 0;
    timeStamp      = 0;
  }

  /**
   *  Constructor
   */
  public RtpPacket()
  {
    initFields();
  }

  /**
   * Read packets from stream and fill all the fields inside packet class
   * @param data the data
   * @param recvpackets number of bytes received in data
   */
  public void read(byte[] data, int recvpackets)
  {
    version     = (data[0] & 0xC0);
    padding     = (data[0] & 0x20) == 0x20;
    extension   = (data[0] & 0x10) == 0x10;
    csr_count   = (data[0] & 0x0F);

    marker      = (data[1] & 0x80) == 0x80;
    payload_type= (data[1] & 0x7F);

    seq_num     = (((data[2])&0xFF)<<8) |  (data[3]&0xFF);
    // The four bytes are joined as an int, which is negative when the top bit is set; the
    // 0xFFFFFFFFL mask after widening keeps the unsigned value, e.g. FF 00 00 00 gives 4278190080.
    time_stamp  = ( ((data[4]&0xFF)<<24) | ((data[5]&0xFF)<<16) | ((data[6]&0xFF)<<8) | (data[7]&0xFF)) & 0xFFFFFFFFL;

    // Payload is everything after the 12-byte fixed header; CSRC entries, extension and padding
    // stay in it. Clamped to data.length and to zero, e.g. 1412 bytes received gives 1400.
    pay_length  = Math.max(Math.min(recvpackets, data.length) - 12, 0); //minus the header
    // The array is reused across reads, so bytes past pay_length may belong to an earlier packet;
    // readers must stop at pay_length.
    if (payload.length < pay_length)
      payload = new byte[pay_length];

    // data must be at least 12 bytes long, or arraycopy throws even when pay_length is 0.
    System.arraycopy(data,12,payload,0,pay_length);
  }

  /** print packet details to stdout */
  public void printDebug()
  {
    System.out.println( "-----------------------------------------------------------------------" );
    System.out.println( "Padding\tMarker\tPT\tTime\t\tLength\tSequence" );
    System.out.println( padding+"\t"+marker+"\t"+payload_type+"\t"+time_stamp+"\t"+pay_length +'\t'+ seq_num);
  }


  /**
   *  Parses buf as an RTP packet if rtpflag is true, otherwise as an RTCP sender report.
   */
  RtpPacket(byte [] buf, boolean rtpflag)
  {
    initFields();
    if(rtpflag)
    {
      version     = (buf[0] & 0xC0);
      padding     = (buf[0] & 0x20) == 0x20;
      extension   = (buf[0] & 0x10) == 0x10;
      csr_count   = (buf[0] & 0x0F);
      marker      = (buf[1] & 0x80) == 0x80;
      payload_type= (buf[1] & 0x7F);
      seq_num     = ( ((buf[2])&0xFF)<<8 ) | (buf[3]&0xFF);
      time_stamp  = ( ( (buf[4]&0xFF)<<24) | ((buf[5]&0xFF)<<16) | ((buf[6]&0xFF)<<8) | (buf[7]&0xFF) ) & 0xFFFFFFFFL;

      // Unlike read(), the whole of buf is taken as the packet and payload is sized exactly to it.
      pay_length  = Math.max(buf.length - 12, 0); //minus the header
      payload     = new byte[pay_length];

      System.arraycopy(buf,12,payload,0,pay_length);
    }
    else
    {
      // This branch needs at least 20 bytes: the fixed sender report header through the RTP time
      // stamp.
      version        = (buf[0] & 0xC0);
      padding        = (buf[0] & 0x20) == 0x20;
      rr_count       = (buf[0] & 0x1F);
      packet_type    = (buf[1] & 0xFF);
      packet_length  = ( (buf[2]&0xFF)<<8) | (buf[3]&0xFF);
      sender_ssrc    = ( (buf[4]&0xFF)<<24) | ((buf[5]&0xFF)<<16) | ((buf[6]&0xFF)<<8) | (buf[7]&0xFF);
      // These int values sign-extend into the longs; getTime() masks them back to 32 bits.
      ntpTimeStamp1  = ( (buf[8]&0xFF)<<24) | ((buf[9]&0xFF)<<16) | ((buf[10]&0xFF)<<8) | (buf[11]&0xFF);
      ntpTimeStamp2  = ( (buf[12]&0xFF)<<24) | ((buf[13]&0xFF)<<16) | ((buf[14]&0xFF)<<8) | (buf[15]&0xFF);
      timeStamp      = ( (buf[16]&0xFF)<<24) | ((buf[17]&0xFF)<<16) | ((buf[18]&0xFF)<<8) | (buf[19]&0xFF);
    }
  }

}
