/*
 * Keeps an immutable, newest-first list of past passwords so that password reuse can be detected.
 * A reversible password passed to add is first rehashed with PBKDF2, using the salt and iteration
 * count of the first PBKDF2 entry already in the history, or with a new encoding when the history
 * has none. It is checked for duplicates through contains, then placed at the front of a new,
 * trimmed copy. Every method that builds a history (add and both decode paths) calls
 * initSaltAndIterationCount last, so that later conversions reuse that shared salt and equal
 * passwords give equal encoded values.
 */
package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;

import javax.baja.io.BIContextEncodable;
import javax.baja.nre.util.Base64;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Class listing passwords in encoded form.  Salt and iteration count
 * are stored in this class if a PBKDF2 password is listed.
 *
 */
public final class BPasswordHistory
  extends BSimple
  implements BIContextEncodable {

  /**
   * An empty history; add also returns it when historySize is zero.
   */
  public static final BPasswordHistory DEFAULT = new BPasswordHistory();

  public final Type getType() { return TYPE; }

  public final BPasswordHistory add(String accountString, BPassword password)
  {
    // Passing length + 1 keeps every existing entry and adds the new one in front.
    return add(accountString, password, passwords.length + 1);
  }

  public final BPasswordHistory add(String accountString, BPassword password, int historySize)
  {
    // Only reversible passwords can be added, because the plain value is needed to rehash it and
    // to compare it with old entries.
    if (password.getPasswordEncoder().isReversible())
    {
      if (historySize < 0)
      {
        throw new InvalidParameterException("History size must be zero or greater.");
      }

      if (historySize == 0)
      {
        return DEFAULT;
      }

      BPassword converted = getConvertedPassword(password);

      // Rejects the new password if it matches any of the first historySize entries, using the
      // already converted value so it is not hashed twice.
      if (contains(accountString, password, converted, historySize))
      {
        throw new BajaRuntimeException("Duplicate password.");
      }

      BPasswordHistory newHistory = new BPasswordHistory();
      // For example, with 3 entries and historySize 2, the new array holds 2 slots: the converted
      // password and the newest old entry.
      newHistory.passwords = new BPassword[Math.min(historySize, passwords.length + 1)];
      newHistory.passwords[0] = converted;

      if (passwords.length > 0)
      {
        // Copies at most historySize - 1 older entries after index 0, so the oldest ones drop off
        // the end.
        System.arraycopy(passwords, 0, newHistory.passwords, 1,
          Math.min(historySize - 1, passwords.length));
      }

      newHistory.initSaltAndIterationCount();

      return newHistory;
    }
    else
    {
      throw new BajaRuntimeException("Cannot add " + password.getEncodingType() +
        " encoded passwords to BPasswordHistory.");
    }
  }

  /**
   * This method is used for determining if this account already contains
   * this password.  It is most useful for determining is something is a
   * duplicate.
   */
  public final boolean contains(String accountString, BPassword password)
  {
    return contains(accountString, password, passwords.length);
  }

  public final boolean contains(String accountString, BPassword password, int historySize)
  {
    return contains(accountString, password, null, historySize);
  }

  public final boolean contains(String accountString, BPassword password, BPassword converted,
    int historySize)
  {
    // A non-reversible password cannot be compared with the stored entries, so it is reported as
    // contained.
    if (password.getPasswordEncoder().isReversible())
    {
      String encodedConverted = null;

      if (converted != null)
      {
        encodedConverted = converted.getPasswordEncoder().getEncodedValue();
      }

      // Only the newest historySize entries are searched, since the array is newest first.
      for (int i = 0; i < Math.min(passwords.length, historySize); ++i)
      {
        if (passwords[i].getPasswordEncoder().isReversible())
        {
          try
          {
            // Reversible entries are matched against the account-bound SHA-1 hash produced by
            // getOldPasswordHash.
            if (passwords[i].getPasswordEncoder().getValue().equals(getOldPasswordHash(accountString, password)))
            {
              return true;
            }
          }
          catch (Exception x)
          {
            throw new SecurityException();
          }
        }
        else if (passwords[i].getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE))
        {
          // The PBKDF2 form of the candidate is computed lazily, at most once per call, with the
          // history's shared salt, so equal passwords produce equal encoded strings.
          if (encodedConverted == null)
          {
            encodedConverted = getConvertedPassword(password).getPasswordEncoder().getEncodedValue();
          }

          String currentPassword = passwords[i].getPasswordEncoder().getEncodedValue();

          if (currentPassword.equals(encodedConverted))
          {
            return true;
          }
        }
      }

      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Returns the number of elements in this history
   */
  public final int getSize()
  {
    return passwords.length;
  }

  public final void encode(DataOutput out)
    throws IOException
  {
    encode(out, null);
  }

  public final void encode(DataOutput out, Context context)
    throws IOException
  {
    // Binary form is the entry count followed by one UTF string per password, which decode reads
    // back in the same order.
    out.writeInt(passwords.length);

    for (int i = 0; i < passwords.length; ++i)
    {
      out.writeUTF(passwords[i].encodeToString(context));
    }
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return decode(in, null);
  }

  public final BObject decode(DataInput in, Context context)
    throws IOException
  {
    BPasswordHistory newHistory = new BPasswordHistory();
    newHistory.passwords = new BPassword[in.readInt()];

    for (int i = 0; i < newHistory.passwords.length; ++i)
    {
      // Salt and iteration count are cached only after all entries are read, by the call below.
      newHistory.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(in.readUTF());
    }

    newHistory.initSaltAndIterationCount();

    return newHistory;
  }

  public final String encodeToString()
    throws IOException
  {
    return encodeToString(null);
  }

  public final String encodeToString(Context context)
    throws IOException
  {
    StringBuffer result = new StringBuffer();

    if (passwords.length > 0)
    {
      for (int i = 0; i < passwords.length; ++i)
      {
        // Entries are joined with '|', and the trailing separator is removed before the whole
        // string is Base64 encoded.
        result.append(passwords[i].encodeToString(context)).append("|");
      }

      result.deleteCharAt(result.length() - 1);
    }

    return Base64.encode(result.toString());
  }

  public final BObject decodeFromString(String str)
    throws IOException
  {
    return decodeFromString(str, null);
  }

  public final BObject decodeFromString(String str, Context context)
    throws IOException
  {
    BPasswordHistory newHistory = new BPasswordHistory();
    String[] encodedPasswords = TextUtil.split(Base64.decodeToString(str), '|');

    newHistory.passwords = new BPassword[encodedPasswords.length];

    for (int i = 0; i < encodedPasswords.length; ++i)
    {
      try
      {
        newHistory.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(encodedPasswords[i]);
      }
      catch (IOException x)
      {
        // An entry that BPassword cannot decode as an encoded string is passed to BPassword.make
        // instead.
        newHistory.passwords[i] = BPassword.make(encodedPasswords[i]);
      }
    }

    newHistory.initSaltAndIterationCount();

    return newHistory;
  }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof BPasswordHistory))
    {
      return false;
    }

    BPasswordHistory h2 = (BPasswordHistory)obj;

    if (h2.passwords.length != passwords.length)
    {
      return false;
    }

    if (h2.passwords.length != passwords.length)
    {
      return false;
    }

    for (int i = 0; i < h2.passwords.length; ++i)
    {
      if (!h2.passwords[i].equals(passwords[i]))
      {
        return false;
      }
    }

    return true;
  }

  public final int hashCode()
  {
    // Built from the same per-entry values that equals compares, so equal histories hash alike.
    int h = passwords.length;
    for (int i = 0; i < passwords.length; ++i)
      h = 31 * h + passwords[i].hashCode();
    return h;
  }

  private final void initSaltAndIterationCount()
  {
    // The first PBKDF2 entry found fixes the salt, and later entries are not consulted. Its
    // encoded value has the form salt:iterationCount:key, which is split at the first two colons.
    if (salt == null)
    {
      for (int i = 0; i < passwords.length; ++i)
      {
        if (passwords[i].getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE))
        {
          String value = passwords[i].getPasswordEncoder().getEncodedValue();
          int sep1 = value.indexOf(":");
          int sep2 = value.indexOf(":", sep1 + 1);
          salt = value.substring(0, sep1);
          iterationCount = Integer.parseInt(value.substring(sep1 + 1, sep2));

          return;
        }
      }
    }
  }

  private final void resetSaltAndIterationCount()
  {
    salt = null;
    iterationCount = 0;
  }

  private final String getOldPasswordHash(String accountString, BPassword password)
  {
    String oldPassword;

    try
    {
      oldPassword = password.getPasswordEncoder().getValue();
    }
    catch (Exception x)
    {
      throw new SecurityException();
    }

    try
    {
      // The first digest hashes the plain password. digest() resets the MessageDigest, so the
      // second digest covers only that hex string joined by "H" to the account string.
      MessageDigest md = MessageDigest.getInstance("SHA-1");

      // Deprecated password encoding
      md.update(oldPassword.getBytes());
      String oldHashFirst = TextUtil.bytesToHexString(md.digest());

      String oldHashSecond = oldHashFirst + "H" + accountString;

      md.update(oldHashSecond.getBytes());

      return TextUtil.bytesToHexString(md.digest());
    }
    catch (Exception x)
    {
      // If the digest fails, the password's Java hash code is used as a fallback value.
      return "" + oldPassword.hashCode();
    }
  }

  private final BPassword getConvertedPassword(BPassword password)
  {
    try
    {
      // Reuses the cached salt and iteration count so the result can be compared by string with
      // stored PBKDF2 entries. An iteration count of zero counts as "no cached parameters".
      if ((salt != null) && (iterationCount != 0))
      {
        BPbkdf2HmacSha256PasswordEncoder pbkdf2 = new BPbkdf2HmacSha256PasswordEncoder();
        pbkdf2.encode(password.getPasswordEncoder().getValue(), salt, iterationCount);

        return BPassword.make(pbkdf2);
      }
      else
      {
        // With no cached parameters, BPassword.make encodes the value with the PBKDF2 encoding
        // type.
        return BPassword.make(password.getPasswordEncoder().getValue(),
          BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE);
      }
    }
    catch (Exception x)
    {
      // Any encoding failure becomes a SecurityException without the original cause.
      throw new SecurityException();
    }
  }

  public BPasswordHistory()
  {
    resetSaltAndIterationCount();
    this.passwords = new BPassword[0];
  }

  /**
   * Newest entry at index 0. Instances are never changed after they are built, and add returns a
   * new history.
   */
  private BPassword[] passwords;
  private String salt;
  private int iterationCount;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPasswordHistory.class);

}
