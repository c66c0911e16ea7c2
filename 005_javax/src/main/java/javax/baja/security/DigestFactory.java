package javax.baja.security;

/**
 * DigestFactory computes the digest which a client sends instead
 * of a clear text password, so that the digest can be computed on
 * the server from the stored password and compared with it.
 */
public interface DigestFactory
{
  /**
   * Compute the digest for the username and its clear text password.
   */
  public byte[] makeDigest(String username, String password)
    throws Exception;
}
