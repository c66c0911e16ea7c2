package javax.baja.ui.options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.log.Log;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * OptionsManager keeps one instance of each named BOptions and saves
 * them as files in a directory, by default "options" under the user home.
 */
public class OptionsManager
{
  public OptionsManager()
  {
    this(defaultDir());
  }

  public OptionsManager(File dir)
  {
    this.dir = dir;
  }

  private static File defaultDir()
  {
    File home = null;
    try { home = Sys.getUserHome(); } catch (Throwable e) {}
    if (home == null) home = new File(System.getProperty("user.home"));
    return new File(home, "options");
  }

  /**
   * Get the directory the options are saved in.
   */
  public File getDirectory() { return dir; }

  /**
   * Load the options of the type, named by its type spec.
   */
  public BOptions load(Type type)
  {
    return load(type.getTypeSpec().toString(), type);
  }

  /**
   * Load the options of the name: the cached instance, else the saved
   * file, else a new instance of the type.
   */
  public synchronized BOptions load(String name, Type type)
  {
    BOptions opts = (BOptions)cache.get(name);
    if (opts != null) return opts;

    File f = fileFor(name);
    if (f.exists())
    {
      try
      {
        BValue v = BogDecoder.unmarshal(read(f));
        if (v.getType().is(type)) opts = (BOptions)v;
        else log.warning("Options \"" + name + "\" are not " + type + ": " + f);
      }
      catch (Exception e)
      {
        log.warning("Cannot load options \"" + name + "\": " + e);
      }
    }
    if (opts == null) opts = (BOptions)type.getInstance();
    cache.put(name, opts);
    names.put(opts, name);
    return opts;
  }

  /**
   * Save the options to their file.
   */
  public synchronized void save(BOptions opts)
  {
    String name = (String)names.get(opts);
    if (name == null) name = opts.getType().getTypeSpec().toString();
    File f = fileFor(name);
    try
    {
      f.getParentFile().mkdirs();
      write(f, BogEncoder.marshal(opts));
    }
    catch (Exception e)
    {
      log.error("Cannot save options \"" + name + "\"", e);
    }
  }

  /**
   * Save every loaded options.
   */
  public synchronized void saveAll()
  {
    for (Iterator it = cache.values().iterator(); it.hasNext(); )
      save((BOptions)it.next());
  }

  File fileFor(String name)
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<name.length(); ++i)
    {
      char c = name.charAt(i);
      s.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
    }
    return new File(dir, s + ".options");
  }

  private static String read(File f)
    throws IOException
  {
    InputStream in = new FileInputStream(f);
    try
    {
      byte[] buf = new byte[(int)f.length()];
      int n = 0;
      for (int r; n < buf.length && (r = in.read(buf, n, buf.length-n)) > 0; n += r);
      return new String(buf, 0, n, "UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  private static void write(File f, String s)
    throws IOException
  {
    OutputStream out = new FileOutputStream(f);
    try { out.write(s.getBytes("UTF-8")); }
    finally { out.close(); }
  }

  private static final Log log = Log.getLog("ui.options");

  private final File dir;
  private final HashMap cache = new HashMap();
  private final HashMap names = new HashMap();
}
