/*
 * Runs in a progress dialog's worker to rebuild the help data directory from every module jar.
 * doRun checks isAlive between its three phases, and doCancel clears it, so a cancel takes effect
 * at the next check or loop step. createSearch clears HelpSystem.HELP, then gives each jar its own
 * folder: a search index prebuilt under doc/ is copied, otherwise SearchBuilder makes one from the
 * jar. Each .bajadoc entry feeds both hbuilder and the sorted bajadocEntries map, and persist
 * writes both out.
 */
package com.tridium.help;

import com.tridium.help.bajadoc.parser.BajadocParser;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.FileUtil;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.util.UiLexicon;

public class SearchLoader
  extends BProgressDialog.Worker
{
  /**
   * Exceptions are printed and not rethrown; succeeded is set only if every phase finishes while
   * the worker is still alive.
   */
  public void doRun()
  {
    try
    {
      isAlive = true;
      initProgress();
      if (!isAlive) return;
      createSearch();
      if (!isAlive) return;
      persist();
      if (!isAlive) return;
      succeeded = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void doCancel()
  {
    isAlive = false;
  }

  /**
   * totalTasks starts at 1 and grows by one per jar. With 3 jars it is 4.
   */
  private void initProgress() throws Exception
  {
    updateProgress(UiLexicon.bajaui.getText("help.load.scanning"));
    currentTask = 0;
    totalTasks = 1;
    String[] names = HelpSystem.MODULES.list();
    for (int i = 0; isAlive && i < names.length; i++)
    {
      File file = new File(HelpSystem.MODULES, names[i]);
      if (file.isFile() && file.getName().endsWith(".jar"))
      {
        totalTasks++;
      }
    }
  }

  private void updateProgressBar()
  {
    if (getDialog() == null) return;

    currentTask++;
    // Divides as doubles, then truncates: 1 of 4 gives 25, 2 of 3 gives 66.
    int pctComplete = (int)((double)currentTask/totalTasks*100.0);
    updateProgress(pctComplete);
  }

  /**
   * Groups entries under their short name, so types with the same simple name in different
   * packages or modules share one key and list.
   */
  private void saveBajadocEntry(String module, String pathName)
  {
    String name = makeEntryName(module, pathName);
    List list = (List)bajadocEntries.get(name);
    if (list == null)
    {
      list = new ArrayList();
      bajadocEntries.put(name, list);
    }
    BajadocFinder.Entry entry = makeEntry(module, pathName);
    list.add(entry);
  }

  /**
   * substring(4) drops a four-character path prefix such as "doc/". For example,
   * "doc/javax/baja/sys/BObject.bajadoc" gives "BObject", ".../sys/package-index.bajadoc" gives
   * "javax.baja.sys", and a module index gives the module name.
   */
  private String makeEntryName(String module, String pathName)
  {
    String s;
    if (pathName.endsWith("module-index.bajadoc"))
    {
      return module;
    }
    else if (pathName.endsWith("package-index.bajadoc"))
    {
      s = pathName.substring(4, pathName.lastIndexOf('/'));
      return s.replace('/', '.');
    }
    else
    {
      s = pathName.substring(pathName.lastIndexOf('/')+1,
                             pathName.length()-".bajadoc".length());
      return s;
    }
  }

  /**
   * Splits the same paths into module, package and type. "doc/javax/baja/sys/BObject.bajadoc"
   * gives (module, "javax.baja.sys", "BObject"), and a module index gives null package and type.
   */
  private BajadocFinder.Entry makeEntry(String module, String pathName)
  {
    String s;
    if (pathName.endsWith("module-index.bajadoc"))
    {
      return new BajadocFinder.Entry(module, null, null);
    }
    else if (pathName.endsWith("package-index.bajadoc"))
    {
      s = pathName.substring(4, pathName.lastIndexOf('/'));
      return new BajadocFinder.Entry(module, s.replace('/', '.'), null);
    }
    else
    {
      int slash = pathName.lastIndexOf('/');
      s = pathName.substring(4, slash);
      String pack = s.replace('/', '.');
      s = pathName.substring(slash+1,
                             pathName.length()-".bajadoc".length());
      return new BajadocFinder.Entry(module, pack, s);
    }
  }

  /**
   * Writes one line per key, in sorted key order, as key|entry;entry, using each Entry's toString
   * and the platform default charset.
   */
  private void persistBajadocEntries() throws Exception
  {
    File file = new File(HelpSystem.HELP, "bajadoc.dat");

    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
    Set keySet = bajadocEntries.keySet();
    Iterator it = keySet.iterator();
    while(it.hasNext())
    {
      String key = (String)it.next();
      List list = (List)bajadocEntries.get(key);
      writer.write(key);
      writer.write("|");
      for (int i = 0; i < list.size(); i++)
      {
        if (i > 0) writer.write(";");
        writer.write(list.get(i).toString());
      }
      writer.write("\n");
    }
    writer.close();
  }

  /**
   * Copies the rest of the current jar entry. read returns -1 at the entry's end, which ends the
   * loop, and the jar stream is left open.
   */
  private void transfer(JarInputStream jin, File doc, String name) throws Exception
  {
    FileOutputStream os = new FileOutputStream(new File(doc, name));
    final int BUFSIZE = 1024;
    byte[] buf = new byte[BUFSIZE];
    int count = jin.read(buf, 0, BUFSIZE);
    while(count > 0)
    {
      os.write(buf, 0, count);
      count = jin.read(buf);
    }
    os.close();
  }

  private void traverseStream(String module,
                              JarInputStream jin, File doc, boolean hasIndex)
    throws Exception
  {
    JarEntry entry = jin.getNextJarEntry();
    while(isAlive && entry != null)
    {
      // Transfer the prebuilt index files
      if (hasIndex)
      {
        if (entry.getName().equals(WORDS))
        {
          transfer(jin, doc, "words.dat");
        }
        else if (entry.getName().equals(WORDDOCS))
        {
          transfer(jin, doc, "worddocs.dat");
        }
        else if (entry.getName().equals(POSTINGS))
        {
          transfer(jin, doc, "postings.dat");
        }
        else if (entry.getName().equals(DOCUMENTS))
        {
          transfer(jin, doc, "documents.dat");
        }
      }

      // Load the bajadocs into the hierarchy and record their entries
      if (entry.getName().endsWith(".bajadoc"))
      {
          hbuilder.loadBajadoc(new BajadocParser().parse(new BufferedInputStream(jin)));

        saveBajadocEntry(module, entry.getName());
      }

      entry = jin.getNextJarEntry();
    }

    jin.close();
  }

  /**
   * Checks for doc/words.dat through a ZipFile before streaming; the presence of that one entry
   * alone decides whether the prebuilt index is copied.
   */
  private void decompress(String module, File mod) throws Exception
  {
    File doc = new File(HelpSystem.HELP, module);
    doc.mkdirs();
    JarInputStream jin = new JarInputStream(new FileInputStream(mod));

    ZipFile jar = new ZipFile(mod);
    ZipEntry entry = jar.getEntry(WORDS);
    jar.close();
    if (entry == null)
    {
      // traverseStream closes this stream, and SearchBuilder then opens the jar again itself and
      // writes its files into the same module folder.
      traverseStream(module, jin, doc, false);
      SearchBuilder builder = new SearchBuilder();
      builder.build(doc, mod);
    }
    else
    {
      traverseStream(module, jin, doc, true);
    }
  }

  private void createSearch() throws Exception
  {
    // Removing the whole help directory first means folders of modules that have since been
    // removed do not remain.
    FileUtil.delete(HelpSystem.HELP);
    HelpSystem.HELP.mkdirs();
    String[] names = HelpSystem.MODULES.list();
    for (int i = 0; isAlive && i < names.length; i++)
    {
      File file = new File(HelpSystem.MODULES, names[i]);
      String name = file.getName();
      if (file.isFile() && name.endsWith(".jar"))
      {
        decompress(name.substring(0, name.length()-4), file);
      }

      // update the progress bar
      updateProgressBar();
    }
  }

  /**
   * Searcher.getInstance is called only after both the hierarchy and bajadoc.dat have been
   * written.
   */
  private void persist() throws Exception
  {
    hbuilder.persist();
    persistBajadocEntries();
    Searcher.getInstance();
  }

  private Map bajadocEntries = new TreeMap();

  /**
   * Entry names of a prebuilt index inside a module jar. They match the file names SearchBuilder
   * writes, placed under doc/.
   */
  private static final String WORDS = "doc/words.dat";
  private static final String WORDDOCS = "doc/worddocs.dat";
  private static final String POSTINGS = "doc/postings.dat";
  private static final String DOCUMENTS = "doc/documents.dat";

  /**
   * Static and package-visible; set only by doRun when a run completes.
   */
  static boolean succeeded = false;
  private int totalTasks;
  private int currentTask;
  private boolean isAlive;


  private HierarchyBuilder hbuilder = new HierarchyBuilder();
}
