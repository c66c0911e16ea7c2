package javax.baja.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

import javax.baja.security.kerberos.BKerberosCredentials;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;

/**
 * Kerberos credentials read back what they write, and bytes that hold no credential are
 * refused as bad input.
 */
public class KerberosCredentialsTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void decodeReadsWhatEncodeWritesAndRefusesAnyOtherObject() throws Exception
  {
    BKerberosCredentials kc = new BKerberosCredentials();
    assertNull(((BKerberosCredentials)kc.decodeCredentials(kc.encodeCredentials())).getCredential());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new Date(0));
    out.close();
    try { kc.decodeCredentials(bytes.toByteArray()); fail(); } catch (IOException e) {}
  }
}
