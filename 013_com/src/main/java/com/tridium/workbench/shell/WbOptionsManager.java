package com.tridium.workbench.shell;

import com.tridium.sys.Nre;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.BUserOptions;
import javax.baja.ui.options.OptionsManager;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * WbOptionsManager is used to create, store, and maintain the lifecycle
 * of options used throughout the Workbench.  Asynchronous saves are
 * written out by this thread every five seconds.
 */
public class WbOptionsManager
  extends Thread 
  implements OptionsManager
{
  static final Log log = Log.getLog("sys.options");

  ////////////////////////////////////////////////////////////////
  // Creation
  ////////////////////////////////////////////////////////////////

  WbOptionsManager(BWbApplication app)
  {
    // Runs in the main thread group; the daemon flag lets the VM exit without waiting on this
    // loop, so saves still queued at exit are lost unless saveAll is called.
    super(Nre.mainThreadGroup, "Ui:OptionsManager");
    setDaemon(true);
    this.app = app;
    // The thread starts from the constructor, so the fields are in use before a subclass
    // constructor could run.
    this.start();
  }

  ////////////////////////////////////////////////////////////////
  // OptionsManager
  ////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.ui.options.OptionsManager#getLoaded
   */
  public BOptions[] getLoaded()
  {
    // Reads the map without holding the lock that load uses, so a concurrent load can change it
    // during the copy.
    return (BOptions[])keyToOptions.values().toArray(
      new BOptions[keyToOptions.size()]);
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#toKey
   */
  public String toKey(BOptions options)
  {
    // Options count as known only when load created them; an equal but separately built instance
    // has no key here.
    String key = (String)optionsToKey.get(options);
    if (key == null) throw new IllegalStateException("Options not loaded " +  options.getType());
    return key;
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#load(TypeInfo)
   */
  public BOptions load(TypeInfo info)
  {
    return load(info.getTypeSpec().getResolvedType());
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#load(Type)
   */
  public BOptions load(Type type)
  {
    return load(type.toString(), type);
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#load(String, Type)
   */
  public synchronized BOptions load(String key, Type type)
  {
    // UserOptions have one instance per type, so their key must be the type string, e.g.
    // "workbench:GeneralOptions".
    if (type.is(BUserOptions.TYPE) && !key.equals(type.toString())) throw new IllegalArgumentException("Key must be type.toString() for UserOptions: " +  type);

    BOptions result = (BOptions)keyToOptions.get(key);
    if (result == null)
    {
      // try to load from file
      try
      {
        File file = keyToFile(key);
        if (file.exists())
        {
          if (log.isTraceOn()) log.trace("Load \"" + key + "\" from " + file.getName());
          // A file that exists but cannot be decoded is logged below, and the caller gets a fresh
          // default instance instead.
          result = (BOptions)new ValueDocDecoder(file).decodeDocument();
        }
      }
      catch(Exception e)
      {
        log.error("Cannot load options \"" + key + "\": " + e);
      }

      // create if necessary
      if (result == null)
      {
        if (log.isTraceOn()) log.trace("Load \"" + key + "\" new");
        result = (BOptions)type.getInstance();
      }

      // Both maps are filled together so that toKey works for every instance that load returns.
      keyToOptions.put(key, result);
      optionsToKey.put(result, key);
    }
    return result;
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#save
   */
  public void save(BOptions options) { saveAsync(options); }

  /**
   * @see javax.baja.ui.options.OptionsManager#saveAll
   */
  public void saveAll()
  {
    // Saves on the calling thread; entries still in the async queue are written again later by the
    // run loop.
    BOptions[] opts = getLoaded();
    for(int i=0; i<opts.length; ++i)
      saveSync(opts[i]);
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#saveAsync
   */
  public void saveAsync(BOptions options)
  {
    // Queued by instance, so a second save of the same options before the next pass replaces the
    // first and is written once.
    synchronized(toSave) { toSave.put(options, options); }
  }

  /**
   * @see javax.baja.ui.options.OptionsManager#saveSync
   */
  public void saveSync(BOptions options)
  {
    try
    {
      // Options not obtained from load throw here; the error is caught and logged, not passed to
      // the caller.
      String key = toKey(options);
      File file = keyToFile(key);
      if (log.isTraceOn()) log.trace("Save \"" + key + "\" to " + file.getName());
      ValueDocEncoder enc = new ValueDocEncoder(file);
      enc.encodeDocument(options);
      enc.close();
    }
    catch(Exception e)
    {
      log.error("Cannot save options", e);
    }
  }

  /**
   * Map a key to its options file in the user home, creating
   * the options directory if needed.
   */
  public static File keyToFile(String key)
  {
    File home = new File(Sys.getUserHome(), "options");
    if (!home.exists()) home.mkdirs();
    // Colons are replaced so a type key maps to a valid file name, e.g. "workbench:GeneralOptions"
    // becomes "workbench-GeneralOptions.options".
    key = key.replace(':', '-');
    return new File(home, key + ".options");
  }

  /**
   * Get the TypeInfos of all UserOptions available to the
   * shell's profile, sorted by display name.
   */
  public static TypeInfo[] getAllUserOptions(BWbShell shell)
  {
    // get all concrete subtypes of UserOptions
    Array a = new Array(Sys.getRegistry().getConcreteTypes(BUserOptions.TYPE.getTypeInfo()));

    // filter out types not enabled by the profile
    BWbProfile profile = shell.getProfile();
    // Walks backwards so removing an entry does not shift the indexes still to be visited.
    for (int i=a.size()-1; i>=0; --i)
      if (!profile.hasUserOptions((TypeInfo)a.get(i)))
        a.remove(i);

    // sort
    a.sort(new Comparator()
      {
        public int compare(Object a, Object b)
        {
          TypeInfo aInfo = (TypeInfo)a, bInfo = (TypeInfo)b;          
          return aInfo.getDisplayName(null).compareTo(bInfo.getDisplayName(null));
        }
      });

    // always put GeneralOptions first
    int generalPrefIndex = -1;
    for(int i=0; i<a.size(); ++i)
    {
      if (a.get(i).toString().equals("workbench:GeneralOptions"))
      { generalPrefIndex = i; break; }
    }
    // Moved after sorting so GeneralOptions stays first whatever its display name.
    if (generalPrefIndex != -1) a.add(0, a.remove(generalPrefIndex));

    // now trim to array
    return (TypeInfo[])a.trim();
  }

  ////////////////////////////////////////////////////////////////
  // Run
  ////////////////////////////////////////////////////////////////

  public void run()
  {
    for(;;)
    {
      try
      {
        // The sleep comes first, so a queued save waits up to five seconds before it is written.
        Thread.sleep(5*1000);

        // get options that need to be saved
        BOptions[] saveNow;
        synchronized(toSave)
        {
          // The continue still runs the loop again, so an empty queue only waits for the next
          // pass.
          if (toSave.size() == 0) continue;
          saveNow = (BOptions[])toSave.values().toArray(
            new BOptions[toSave.size()]);
          // The queue is copied and cleared under the lock, and the slow file writes happen
          // outside it so saveAsync does not block.
          toSave.clear();
        }

        // save them
        for(int i=0; i<saveNow.length; ++i)
          saveSync(saveNow[i]);
      }
      catch(Throwable e)
      {
        // Every Throwable is caught so one failure cannot end the save thread.
        e.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BWbApplication app;          // instance
  private HashMap optionsToKey = new HashMap();  // Options->String key
  private HashMap keyToOptions = new HashMap();  // String key->Options
  private HashMap toSave       = new HashMap();  // async save list
}
