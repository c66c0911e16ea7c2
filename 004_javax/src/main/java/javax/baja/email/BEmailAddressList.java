package javax.baja.email;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailAddressList is an immutable list of addresses. Its string form is the list as a mail
 * header writes it: entries separated by commas (or semicolons), each an address alone or a
 * personal name followed by the address in angle brackets, the name quoted when it holds
 * commas, semicolons, angle brackets or quotes:
 * <pre>  "Doe, Jane" &lt;jane@example.com&gt;, ops@example.com</pre>
 * An entry with no address (empty, or "Name &lt;&gt;") is refused. NULL encodes as "null".
 */
public final class BEmailAddressList
  extends BSimple
{
  /**
   * Each address is copied, so later changes to the caller's structs cannot reach this immutable
   * list. An empty array gives DEFAULT, never NULL.
   */
  public static BEmailAddressList make(BEmailAddress[] addresses)
  {
    if (addresses.length == 0) return DEFAULT;
    BEmailAddress[] a = new BEmailAddress[addresses.length];
    for (int i=0; i<a.length; ++i)
      a[i] = BEmailAddress.make(addresses[i].getAddress(), addresses[i].getPersonal());
    return new BEmailAddressList(a, false);
  }

  /**
   * Parse a list from its string form; a bad list throws IllegalArgumentException.
   */
  public static BEmailAddressList make(String s)
  {
    // Blank text parses to no addresses and so gives DEFAULT.
    return make(parse(s));
  }

  private BEmailAddressList(BEmailAddress[] a, boolean isNull)
  {
    this.addresses = a;
    this.isNull = isNull;
  }

  /**
   * Copies of the addresses in order.
   */
  public BEmailAddress[] getAddresses()
  {
    // The copies are handed out because BEmailAddress is mutable and the list must not change.
    BEmailAddress[] a = new BEmailAddress[addresses.length];
    for (int i=0; i<a.length; ++i)
      a[i] = BEmailAddress.make(addresses[i].getAddress(), addresses[i].getPersonal());
    return a;
  }

  public int size() { return addresses.length; }

  public boolean isNull() { return isNull; }

  /**
   * The hash comes from the encoded string. Lists that are equal encode the same, so hashing stays
   * consistent with equals.
   */
  public int hashCode() { return encodeToString().hashCode(); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BEmailAddressList)) return false;
    BEmailAddressList x = (BEmailAddressList)o;
    // NULL and DEFAULT are both empty and differ only by isNull.
    if (x.isNull != isNull || x.addresses.length != addresses.length) return false;
    for (int i=0; i<addresses.length; ++i)
    {
      if (!x.addresses[i].getAddress().equals(addresses[i].getAddress())) return false;
      if (!x.addresses[i].getPersonal().equals(addresses[i].getPersonal())) return false;
    }
    return true;
  }

  /**
   * The binary form is the string form. writeUTF refuses strings longer than 65535 encoded bytes.
   */
  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    if (isNull) return "null";
    StringBuffer s = new StringBuffer();
    for (int i=0; i<addresses.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(addresses[i].toString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // "null" is checked before parsing, since as an address it would be refused for lacking an
    // '@'.
    if (s.equals("null")) return NULL;
    try
    {
      return make(s);
    }
    catch (IllegalArgumentException e)
    {
      // Parse errors are turned into IOException, as decode callers expect.
      throw new IOException(e.getMessage());
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  /**
   * Parse the string form of a list into its addresses.
   */
  public static BEmailAddress[] parse(String s)
  {
    ArrayList acc = new ArrayList();
    StringBuffer cur = new StringBuffer();
    boolean quoted = false, angled = false;
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (quoted)
      {
        // Inside quotes, separators and brackets are literal. A backslash and the character after
        // it are both kept, and unquote removes the backslash later.
        if (c == '\\' && i+1 < s.length()) { cur.append(c).append(s.charAt(++i)); continue; }
        if (c == '"') quoted = false;
        cur.append(c);
        continue;
      }
      if (c == '"') quoted = true;
      else if (c == '<') angled = true;
      else if (c == '>') angled = false;
      else if ((c == ',' || c == ';') && !angled)
      {
        acc.add(entry(cur.toString(), s));
        cur.setLength(0);
        continue;
      }
      cur.append(c);
    }
    if (quoted) throw new IllegalArgumentException("Unterminated quote in address list: " + s);
    if (angled) throw new IllegalArgumentException("Unclosed '<' in address list: " + s);
    // a list that is blank as a whole is the empty list; any other blank entry is refused
    if (acc.size() > 0 || cur.toString().trim().length() > 0)
      acc.add(entry(cur.toString(), s));
    return (BEmailAddress[])acc.toArray(new BEmailAddress[acc.size()]);
  }

  private static BEmailAddress entry(String e, String list)
  {
    e = e.trim();
    String personal = "", address;
    // lastIndexOf skips a '<' inside a quoted name: in "a <b" <x@y>, the address is x@y.
    int lt = e.lastIndexOf('<');
    if (lt >= 0)
    {
      // Text after the closing bracket, as in "Name <a@b> x", is refused.
      if (!e.endsWith(">")) throw new IllegalArgumentException("Text after '>' in \"" + e + "\"");
      address = e.substring(lt+1, e.length()-1).trim();
      personal = e.substring(0, lt).trim();
      // Only a name quoted at both ends is unquoted. Any other quotes stay part of the name.
      if (personal.startsWith("\"") && personal.endsWith("\"") && personal.length() >= 2)
        personal = unquote(personal.substring(1, personal.length()-1));
    }
    else
    {
      address = e;
    }
    if (address.length() == 0)
      throw new IllegalArgumentException("Empty address in \"" + list + "\"");
    checkAddress(address);
    return BEmailAddress.make(address, personal);
  }

  /**
   * An address is local@domain with no white space, quotes, commas or angle brackets, and a
   * non-empty part on each side of the one '@'.
   */
  public static void checkAddress(String address)
  {
    int at = address.indexOf('@');
    // The '@' must not be first or last and must appear once: "@b", "a@" and "a@b@c" are refused.
    if (at <= 0 || at == address.length()-1 || address.indexOf('@', at+1) >= 0)
      throw new IllegalArgumentException("Invalid address \"" + address + "\"");
    for (int i=0; i<address.length(); ++i)
    {
      char c = address.charAt(i);
      if (Character.isWhitespace(c) || c == '"' || c == ',' || c == ';' || c == '<' || c == '>')
        throw new IllegalArgumentException("Invalid address \"" + address + "\"");
    }
  }

  /**
   * A name with list syntax, a backslash or an '@' is quoted. Quotes and backslashes inside it are
   * escaped, so unquote restores it exactly.
   */
  static String quotePersonal(String p)
  {
    boolean plain = true;
    for (int i=0; i<p.length() && plain; ++i)
    {
      char c = p.charAt(i);
      if (c == ',' || c == ';' || c == '<' || c == '>' || c == '"' || c == '\\' || c == '@') plain = false;
    }
    if (plain) return p;
    StringBuffer s = new StringBuffer("\"");
    for (int i=0; i<p.length(); ++i)
    {
      char c = p.charAt(i);
      if (c == '"' || c == '\\') s.append('\\');
      s.append(c);
    }
    return s.append('"').toString();
  }

  private static String unquote(String p)
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<p.length(); ++i)
    {
      char c = p.charAt(i);
      // A backslash is dropped and the next character kept as written. A trailing backslash stays.
      if (c == '\\' && i+1 < p.length()) c = p.charAt(++i);
      s.append(c);
    }
    return s.toString();
  }

  private final BEmailAddress[] addresses;
  private final boolean isNull;

  /**
   * Both lists are empty. NULL encodes as "null", DEFAULT as "".
   */
  public static final BEmailAddressList NULL = new BEmailAddressList(new BEmailAddress[0], true);
  public static final BEmailAddressList DEFAULT = new BEmailAddressList(new BEmailAddress[0], false);

  public static final Type TYPE = Sys.loadType(BEmailAddressList.class);
}
