/*
 * Leases licenses from a list of floating license servers (FLRs) and keeps the lease alive.
 * loadLicenses detaches the shutdown check-in hook, has FlrClient lease the configured pack from
 * the bound server or the next one in turn, loads each returned license, re-attaches the hook and
 * starts a single Heartbeat thread on the first success. Heartbeat periodically re-posts the last
 * lease request; once HB_MISS_LIMIT misses pile up it calls failover, and exits the VM if that
 * fails. Every post carries a CksumMagic checksum, and the reply's checksum is verified. Heartbeat
 * and ReleaseLicenseHook both reuse client.reqMsg, which only a successful lease sets.
 */
package com.tridium.sys.license;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.StringTokenizer;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * FloatingLicenseManager implements floating licensing feature
 */
public class FloatingLicenseManager extends NLicenseManager
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  static final int MIN_HB_FREQ = 5;
  /**
   * Longest wait between heartbeats, in seconds; set in the static block from niagara.flm.hb.freq,
   * capped at 3600 and never below MIN_HB_FREQ.
   */
  static final int MAX_HB_FREQ;
  /**
   * Consecutive missed heartbeats that trigger failover; set from niagara.flm.hb.maxMiss and kept
   * within 1 to 24.
   */
  static final int HB_MISS_LIMIT;

////////////////////////////////////////////////////////////////
// Load Licenses
////////////////////////////////////////////////////////////////

  protected LicenseFile[] loadLicenses()
  {
    try
    {
      // remove the release shutdown hook while fetching new leased license
      Runtime rt = Runtime.getRuntime();
      // Removing before re-adding keeps a reload from registering the same hook twice, which
      // addShutdownHook rejects; if leasing fails the hook stays detached, so no check-in runs for
      // a lease that was never taken.
      rt.removeShutdownHook(releaseHook);

      FloatingLicense[] licenses = client.getLicenses();
      for (int i=0; i<licenses.length; i++)
        licenses[i].load(this);

      rt.addShutdownHook(releaseHook);

      // Only the first successful load starts the thread; later reloads from failover reuse it.
      if (heartbeat == null)
      {
        heartbeat = new Heartbeat(this);
        heartbeat.start();
      }

      return licenses;
    }
    catch (LicenseDatabaseException e)
    {
      // Recorded so failover can see, through isFatalLicenseFault, that no server granted a lease.
      setFatalLicenseFault(e.getMessage());
      return new FloatingLicense[0];
    }
  }

  public FlrConfig getConfig()
  {
    return flrConfig;
  }

  public String getPack()
  {
    return licPack;
  }

  /**
   * Re-leases through reload and reports success unless the manager ends up in a fatal license
   * fault; Heartbeat uses the result to decide whether to reset its miss count or shut down.
   */
  boolean failover()
  {
    log.error(lex.getText("flm.failover.notify", new Object[] { client.getBoundUrl() }));
    reload();
    if (isFatalLicenseFault())
    {
      log.error(lex.getText("flm.failover.fail"));
      return false;
    }
    log.message(lex.getText("flm.failover.success", new Object[] { client.getBoundUrl() }));
    return true;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public FloatingLicenseManager(FlrConfig flrConfig, String licPack)
  {
    super();
    this.flrConfig = flrConfig;
    this.licPack = licPack;
    client = new FlrClient(this);
    releaseHook = new ReleaseLicenseHook(this);
  }

////////////////////////////////////////////////////////////////
// Client
////////////////////////////////////////////////////////////////

  private static class FlrClient
  {
    /**
     * boundFlr is -1 until the first getLicenses call; from then on it indexes the configured
     * server list.
     */
    public boolean isBound()                  { return boundFlr >= 0; }

    public URL getBoundUrl()
    {
      if (!isBound()) throw new IllegalStateException("FLR is not bound");
      return mgr.flrConfig.flrs()[boundFlr].getURL();
    }

    public FloatingLicense[] getLicenses() throws LicenseDatabaseException
    {
      FlrConfig.FlrDef[] flrs = mgr.getConfig().flrs();
      // Starts at the bound server, or at server 0 on the first call, and records that start so
      // the loop below can tell when it has tried every server once.
      int startFlr = isBound() ? boundFlr : (boundFlr = 0);
      while (true)
      {
        try
        {
          XFlrMsg reqMsg = new XFlrMsg("lease");
          XElem payload = new XElem("lease");
          payload.addAttr("pack", mgr.getPack());
          reqMsg.setPayload(payload);
          // Equals the longest heartbeat gap times the miss limit; with the defaults that is 3600
          // s × 24 = 86,400,000 ms.
          reqMsg.setMetadata("autofree", BLong.make(calcAutoFree()));

          XFlrMsg respMsg = post(flrs[boundFlr].getURL(), reqMsg);

          XElem[] kids = respMsg.getPayload().elems("license");
          FloatingLicense[] licenses = new FloatingLicense[kids.length];
          for (int i=0; i<kids.length; ++i)
            licenses[i] = new FloatingLicense(kids[i]);

          // Stored only on success; the heartbeat and the shutdown check-in resend this request's
          // XML.
          this.reqMsg = reqMsg;
          log.message(mgr.lex.getText("flm.lease.success", new Object[] { mgr.getPack(), flrs[boundFlr].getURL() }));
          return licenses;
        }
        catch (Exception e)
        {
          // In trace mode the exception is logged with its stack trace, so its message is left out
          // of the text.
          String errMsg = log.isTraceOn() ? "" : (" -- " + e.getMessage());
          String msg = mgr.lex.getText("flm.lease.fail", new Object[] { mgr.getPack(), flrs[boundFlr].getURL(), errMsg });
          if (log.isTraceOn()) log.trace(msg, e);
          else                 log.error(msg);
        }

        // The assignment advances the bound index. With 3 servers and start 1 it tries 1, 2, 0,
        // and throws when it wraps back to 1; a single server throws after its first failure.
        if (flrs.length == 1 || (boundFlr = (boundFlr + 1) % flrs.length) == startFlr) throw new LicenseDatabaseException(mgr.lex.getText("flm.lease.fatal", new Object[] { mgr.getPack() }));
        // try next FLR
      }
    }

    public XFlrMsg post(XFlrMsg reqMsg)
    {
      return post(getBoundUrl(), reqMsg);
    }

    public XFlrMsg post(URL url, XFlrMsg reqMsg)
    {
      try
      {
        XFlrMsg.XChallenge challenge = reqMsg.getChallenge();
        // The request gets the server-side checksum variant; the reply is checked against the
        // client-side variant of the same request.
        String clientCksum = flrCksum.calcCksum(reqMsg, true);
        challenge.setCksum(clientCksum);

        // make the POST
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", XML_CONTENT);
        reqMsg.write(con.getOutputStream(), true);

        // parse FLR response
        XFlrMsg resp = XFlrMsg.make(con.getInputStream());

        // throw if the FLR responded with an error
        resp.throwIfError();

        // verify cksum from FLR
        try
        {
          // Compares the reply's checksum with one recomputed from this request, and also rejects
          // a reply that uses a different checksum version.
          flrCksum.validate(reqMsg, resp);
        }
        catch(DigestException de)
        {
          // This SecurityException is caught by the generic handler below and reaches the caller
          // wrapped in an FlrException.
          throw new SecurityException(de.getMessage());
        }
        return resp;
      }
      catch (FlrException fe)
      {
        // Passed through unwrapped so error replies raised by throwIfError keep their own message.
        throw fe;
      }
      catch (Exception e)
      {
        throw new FlrException("Message to FLR failed: " + e);
      }
    }

    private final long calcAutoFree()
    {
      return BRelTime.makeSeconds(MAX_HB_FREQ).getMillis() * HB_MISS_LIMIT;
    }

    private final void initFlrCksum()
    {
      flrCksum = new CksumMagic();
    }

    public FlrClient(FloatingLicenseManager mgr)
    {
      initFlrCksum();
      this.mgr = mgr;
      boundFlr = -1;
    }

    private FloatingLicenseManager mgr;
    private static final String XML_CONTENT = "text/xml; charset=\"utf-8\"";
    XFlrMsg reqMsg;
    private FlrCksum flrCksum;
    private int boundFlr;

  }

////////////////////////////////////////////////////////////////
// Heartbeat
////////////////////////////////////////////////////////////////

  private static class Heartbeat
    extends Thread
  {

    public boolean isFlatlined()          { return missedHeartbeats >= HB_MISS_LIMIT; }
    /**
     * Setting the count straight to the limit makes the check after the try block start failover
     * on this pass.
     */
    private final void forceFlatline() { missedHeartbeats = HB_MISS_LIMIT; }

    private final long nextHbTime()
    {
      // A whole number of seconds from MIN_HB_FREQ to MAX_HB_FREQ inclusive; with 5 and 3600,
      // random()*3596 truncates to 0..3595, and adding 5 gives 5..3600.
      long millis = (long)(Math.random()*(MAX_HB_FREQ - MIN_HB_FREQ + 1)) + MIN_HB_FREQ;
      BRelTime rt = BRelTime.makeSeconds((int)millis);
      return rt.getMillis();
    }

    public void run()
    {
      while (true)
      {
        try
        {
          long next = nextHbTime();

          if (log.isTraceOn())
          {
            BAbsTime when = BAbsTime.now().add(BRelTime.make(next));
            String whenStr = when.toString(BFacets.make("showSeconds", true));
            log.trace(mgr.lex.getText("flm.hb.next", new Object[] { whenStr }));
          }

          // An interrupt here skips this beat without counting a miss.
          Thread.sleep(next);

          // send the heartbeat
          XFlrMsg reqMsg = new XFlrMsg("heartbeat");
          // Relies on client.reqMsg from a successful lease, which exists because this thread is
          // only started after one.
          reqMsg.setPayload(client.reqMsg.asXML());

          XFlrMsg respMsg = client.post(reqMsg);
          XElem respPayload = respMsg.getPayload();

          // A reject flatlines at once; a licenses reply leaves the count as is; only success
          // clears it; any other payload counts as a miss via the catch below.
          if      (respPayload.name().equals("reject"))   {
                                                            log.error(mgr.lex.getText("flm.hb.rejected"));
                                                            forceFlatline();
                                                          }
          else if (respPayload.name().equals("licenses")) { /* no action */ }
          else if (respPayload.name().equals("success"))
          {
            // alive and well
            if (missedHeartbeats > 0)
              log.message(mgr.lex.getText("flm.hb.alive"));
            missedHeartbeats = 0;
          }
          else
            throw new IllegalStateException("Invalid heartbeat response: " + respPayload.name()); // invalid payload?
        }
        catch (InterruptedException ig)
        {
          // ignore
        }
        catch (Exception e)
        {
          ++missedHeartbeats;
          // Beats left before failover; with a limit of 24 the first miss reports 23.
          Integer missbeats = new Integer(HB_MISS_LIMIT-missedHeartbeats);
          String msg;
          if (log.isTraceOn()) { msg = mgr.lex.getText("flm.hb.missed", new Object[] { missbeats, "" }); log.trace(msg, e); }
          else                 { msg = mgr.lex.getText("flm.hb.missed", new Object[] { missbeats, " -- " + e.getMessage() }); log.warning(msg); }
        }

        if (isFlatlined())
        {
          // A successful failover clears the count and keeps beating; on failure the station is
          // saved if one is running and the VM exits with status 1.
          if (mgr.failover()) missedHeartbeats = 0;
          else
          {
            if (isFlatlined())
            {
              log.error(mgr.lex.getText("flm.exit"));

              if (Sys.getStation() != null) Sys.getStation().save();

              // shutdown the vm
              System.exit(1);
            }
            // Ends the heartbeat thread.
            return;
          }
        }
      }
    }

    public Heartbeat(FloatingLicenseManager mgr)
    {
      // thread is named after its creation time
      super(BAbsTime.now().toString());
      this.mgr = mgr;
      this.client = mgr.client;
      missedHeartbeats = 0;
    }

    private FloatingLicenseManager mgr;
    private FlrClient client;
    private int missedHeartbeats;
  }

////////////////////////////////////////////////////////////////
// FloatingLicense
////////////////////////////////////////////////////////////////
  /**
   * FloatingLicense models a license as loaded from the FLR
   */
  private static class FloatingLicense
    extends LicenseFile
  {

    protected String getLicenseName()
      { return "Floating License"; }

    protected XElem getRoot()
      throws Exception
    { return license; }

    /**
     * A license is accepted only when its host id is the literal FLOATING.
     */
    protected boolean isLicenseHostIdValid()
      { return hostId.equals("FLOATING"); }

    public FloatingLicense(XElem license)
    {
      this.license = license;
    }

    XElem license;
  }

////////////////////////////////////////////////////////////////
// On shutdown, check the license back in since we're shutdown
////////////////////////////////////////////////////////////////
  private static final class ReleaseLicenseHook
    extends Thread
  {
    public final void run()
    {
      try
      {
        XFlrMsg reqMsg = new XFlrMsg("checkin");
        // Resends the last lease request; the hook is only registered after a lease succeeded, so
        // that request exists.
        reqMsg.setPayload(mgr.client.reqMsg.asXML());

        log.message(mgr.lex.getText("flm.checkin.begin"));
        mgr.client.post(reqMsg);
        log.message(mgr.lex.getText("flm.checkin.end"));
      }
      catch (Exception e)
      {
        // Failures are logged and not rethrown, so VM shutdown continues.
        log.error(mgr.lex.getText("flm.checkin.failed", new Object[] { " -- " + e.getMessage() }));
        log.error("Failed to check-in leased license.", e);
      }
    }

    public ReleaseLicenseHook(FloatingLicenseManager mgr) { this.mgr = mgr; }

    private FloatingLicenseManager mgr;
  }

  /**
   * calcCksum's serverSide flag picks which of two checksum variants to build. The timeout form of
   * validate checks an incoming request's age and server-side checksum. The two-message form
   * checks a reply against the request it answers.
   */
  public interface FlrCksum
  {
    public Version version();
    String calcCksum(XFlrMsg msg, boolean serverSide) throws DigestException;
    void validate(XFlrMsg msg, BRelTime timeout) throws DigestException;
    void validate(XFlrMsg clientMsg, XFlrMsg responseMsg) throws DigestException;
  }

  private static class CksumMagic implements FlrCksum
  {
    public Version version() { return version; }

    /**
     * Hashes a string that interleaves nonce integers with '-'-separated host id pieces, with a
     * Random seeded from the timestamp choosing the order. The server variant takes a nonce value
     * where the generator says true and puts type and version first; the client variant inverts
     * both. For host id "A-B", nonce [7,9] and draws true,false, the server pass appends 7 then A,
     * and the client pass appends A then 9.
     */
    public String calcCksum(XFlrMsg msg, boolean serverSide) throws DigestException
    {
      String md5 = "md5";
      try
      {
        MessageDigest digest = MessageDigest.getInstance(md5);

        // get some values
        XFlrMsg.XChallenge c = msg.getChallenge();
        // Stamps the checksum version into the challenge so the other side can reject a mismatch.
        c.setVersion(version);
        long timestamp = c.getTimestamp();
        String hostid = c.getHostid();
        int[] magic = c.parseNonce();

        // changing this algorithm requires a new cksum version
        Random generator = new Random(timestamp >>> 2 ^ 0xffffffffffffffffL);
        StringBuffer buf = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(hostid, "-");
        String[] nart = new String[tok.countTokens()];
        // An empty host id yields no pieces, so the modulo below throws, and that surfaces as a
        // DigestException.
        for (int i=0; i<nart.length; i++) nart[i] = tok.nextToken();
        int idx = 0;
        if (serverSide) buf.append(msg.getType()).append(version.toString());
        for(int i=0; i<4; i++)
          for(int m=0; m<magic.length; m++)
          {
            boolean wantMagic = generator.nextBoolean();
            if ((serverSide && wantMagic) || (!serverSide && !wantMagic)) buf.append(magic[m]);
            else                                                          buf.append(nart[idx++%nart.length]);
          }
        if (!serverSide) buf.append(msg.getType()).append(version.toString());

        // Hashes UTF-16LE bytes and renders the hash as positive hex without leading zeros, so
        // both sides must format it the same way.
        byte[] hash = digest.digest(buf.toString().getBytes("UTF-16LE"));
        BigInteger big = new BigInteger(1, hash);

        return big.toString(16);
      }
      catch (Exception e)
      {
        throw new DigestException(e.getMessage());
      }
    }

    public void validate(XFlrMsg msg, XFlrMsg responseMsg) throws DigestException
    {
      XFlrMsg.XChallenge c = responseMsg.getChallenge();
      throwIfVersionMismatch(c);
      String clientCksum = calcCksum(msg, false);
      String flrCksum = c.getCksum();
      if (!clientCksum.equals(flrCksum)) throw new DigestException("Invalid FLR cksum");
    }

    public void validate(XFlrMsg msg, BRelTime timeout) throws DigestException
    {
      XFlrMsg.XChallenge c = msg.getChallenge();

      throwIfVersionMismatch(c);

      // Rejects a challenge older than the given timeout before checking its checksum.
      c.throwIfTooOld(timeout);

      String cksum2 = c.getCksum();
      String cksum3 = calcCksum(msg, true);
      if (!cksum2.equals(cksum3)) throw new DigestException("Cksum mismatch");
    }

    private final void throwIfVersionMismatch(XFlrMsg.XChallenge c) throws DigestException
    {
      Version version2 = c.getVersion();

      if (!version2.equals(version))
        throw new DigestException("FLR and client have different cksum methods.");
    }

    private Version version = new Version("1.0");
  }

  static
  {
    int hbFreq = 3600;
    // A missing or non-numeric property makes parseInt throw, which keeps the default; a value
    // like 2 is raised to MIN_HB_FREQ (5) below.
    try { hbFreq = Integer.parseInt(System.getProperty("niagara.flm.hb.freq")); if (hbFreq > 3600) hbFreq = 3600; } catch (Exception ingore) {}
    MAX_HB_FREQ = Math.max(MIN_HB_FREQ, hbFreq);
    int maxMiss = 24;
    // Same handling for the miss limit: default 24, capped at 24, and raised to at least 1 on the
    // next line.
    try { maxMiss = Integer.parseInt(System.getProperty("niagara.flm.hb.maxMiss")); if (maxMiss > 24) maxMiss = 24; } catch (Exception ingore) {}
    HB_MISS_LIMIT = Math.max(1, maxMiss);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  FlrClient client;
  private Heartbeat heartbeat;
  /**
   * One hook instance is detached and re-attached on every load.
   */
  private ReleaseLicenseHook releaseHook;
  private FlrConfig flrConfig;
  private String licPack;

}
