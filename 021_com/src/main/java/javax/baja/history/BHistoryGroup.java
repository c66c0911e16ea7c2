package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryGroup groups the histories of a device into folders by the values of config
 * properties: sortProperties names them, comma separated, outermost folder first.
 */
public class BHistoryGroup
  extends BComponent
{
  public static final Property sortProperties = newProperty(0, "", null);
  public String getSortProperties() { return getString(sortProperties); }
  public void setSortProperties(String v) { setString(sortProperties, v, null); }

  /** The property names of sortProperties, in order. */
  public String[] getSortPropertyNames()
  {
    // Surrounding blanks are trimmed first, so a value of only spaces counts as empty.
    String s = getSortProperties().trim();
    // Without this check, split would turn an empty string into one empty name instead of none.
    if (s.length() == 0) return new String[0];
    String[] parts = s.split(",");
    // Each name is trimmed: " a , b " gives ["a", "b"]. "a,,b" keeps an empty middle name, while
    // "a,b," drops the trailing one.
    for (int i = 0; i < parts.length; ++i) parts[i] = parts[i].trim();
    return parts;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryGroup.class);
}
