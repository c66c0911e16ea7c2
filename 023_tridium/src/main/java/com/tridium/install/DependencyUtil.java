package com.tridium.install;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.sys.SlotCursor;

/**
 * DependencyUtil works out which modules a platform needs: those that its stations' databases
 * (config.bog) use, each named in the bog's "m" attributes ("key=module").
 */
public final class DependencyUtil
{
  /** What the stations of the folders (each a station folder or one holding them) need on the platform. */
  public static AnalysisResults analyzeAllDependencies(BDaemonPlatform platform, BDirectory[] dirs,
                                                       BModuleContent content, SolutionParameters params)
    throws Exception
  {
    // Sorted and free of duplicates, so a module used by several stations is counted once.
    Set used = new TreeSet();
    // Depth 2 reaches config.bog files up to two folders below each folder given:
    // dir/a/b/config.bog is read, dir/a/b/c/config.bog is not. A null array or null folder is
    // skipped.
    for (int i=0; dirs != null && i<dirs.length; ++i) if (dirs[i] != null) collect(dirs[i], used, 2);
    return new AnalysisResults(platform, used, params);
  }

  /** What the stations under the folder of the path need on the platform, telling the listener (or none). */
  public static AnalysisResults analyzeAllDependencies(BDaemonPlatform platform, BFileSpace space, FilePath dir,
                                                       BModuleContent content, com.tridium.platform.daemon.task.DaemonSessionTaskListener listener)
    throws Exception
  {
    BIFile f = space.findFile(dir);
    // A path that is not a folder gives no station modules, yet the platform's modules are still
    // read and an empty install is solved.
    return analyzeAllDependencies(platform, f instanceof BDirectory ? new BDirectory[] { (BDirectory)f } : new BDirectory[0], content,
                                  new SolutionParameters(listener, true, "default"));
  }

  /** The names of the modules the platform has. */
  private static Set platformModuleNames(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    Set names = new TreeSet();
    BModuleList list = platform.getModuleList();
    // init() reads the list afresh, so the names reflect the platform as it is now.
    list.init(listener);
    for (SlotCursor c = list.getModules().getProperties(); c.next(BModuleInstallable.class);)
      names.add(((BModuleInstallable)c.get()).getModulePart().getPartName());
    return names;
  }

  /** Dependencies on the modules the platform has that the distribution also provides or needs. */
  public static BDependency[] getPlatformModuleDependencies(BDaemonPlatform platform, BDistribution dist)
  {
    Set have = platformModuleNames(platform, null);
    Array acc = new Array(BDependency.class);
    BDependency[] deps = dist.getDependencies();
    // Kept only when it is a module dependency and the platform already has a module of that name.
    for (int i=0; i<deps.length; ++i)
      if (deps[i].getPartType() != null && deps[i].getPartType().is(com.tridium.install.part.BModulePart.TYPE)
          && have.contains(deps[i].getPartName())) acc.add(deps[i]);
    return (BDependency[])acc.trim();
  }

  /** Adds the modules that the config.bog files under the folder use (to the depth given). */
  private static void collect(BDirectory dir, Set used, int depth)
    throws Exception
  {
    BIFile[] files = dir.listFiles();
    for (int i=0; i<files.length; ++i)
    {
      if (files[i].isDirectory()) { if (depth > 0) collect((BDirectory)files[i], used, depth - 1); }
      else if (files[i].getFileName().equals("config.bog")) modulesOf(files[i], used);
    }
  }

  /** The modules named in a bog file (plain XML, or zipped as a station saves it). */
  static void modulesOf(BIFile bog, Set used)
    throws Exception
  {
    byte[] b = bog.read();
    String xml;
    // A zip file begins with "PK"; anything else is read as plain UTF-8 XML.
    if (b.length > 1 && b[0] == 'P' && b[1] == 'K')
    {
      ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(b));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (ZipEntry e; (e = zip.getNextEntry()) != null;)
      {
        // The text of every entry is appended, so names found in any entry count.
        byte[] buf = new byte[8192];
        for (int n; (n = zip.read(buf)) > 0;) out.write(buf, 0, n);
      }
      xml = out.toString("UTF-8");
    }
    else xml = new String(b, "UTF-8");
    Matcher m = MODULE.matcher(xml);
    while (m.find()) used.add(m.group(1));
  }

  /**
   * Matches m="key=module" after whitespace, so m="b=baja" adds "baja"; the key holds no '=' or
   * quote.
   */
  private static final Pattern MODULE = Pattern.compile("\\sm=\"[^\"=]*=([^\"]+)\"");

  /** The result of an analysis: the modules the stations use and the install that brings them. */
  public static class AnalysisResults
  {
    AnalysisResults(BDaemonPlatform platform, Set used, SolutionParameters params)
      throws Exception
    {
      this.stationModules = used;
      // Reads the platform's module list; the solve below reads it again.
      platformModules.addAll(platformModuleNames(platform, params == null ? null : params.getListener()));
      Array deps = new Array(BDependency.class);
      for (java.util.Iterator it = used.iterator(); it.hasNext();) deps.add(BDependency.forModule((String)it.next()));
      // One dependency per station module, solved against the local registry with nothing to
      // uninstall or install.
      solution = InstallScenario.solve(platform, null, (BDependency[])deps.trim(), null, params, LocalInstallableRegistry.getInstance());
    }

    public InstallScenario getSolution() { return solution; }

    public boolean isPlatformModule(String name) { return platformModules.contains(name); }

    public boolean isStationModule(String name) { return stationModules.contains(name); }

    /** Is the module one a station uses that the platform lacks and nothing can install? */
    public boolean isMissing(String name)
    {
      // Matched by part name alone, whatever version was asked for.
      UnmeetableDependency[] u = solution.getUnmeetableDependencies();
      for (int i=0; i<u.length; ++i) if (u[i].getPartName().equals(name)) return true;
      return false;
    }

    /** The names of the modules the stations use. */
    public String[] getPartNames() { return (String[])stationModules.toArray(new String[stationModules.size()]); }

    /** Is the module one the stations use that can be had neither here nor on the platform? */
    public boolean isUnavailable(String name) { return isMissing(name); }

    /** Can the install not be solved without commissioning? */
    public boolean anyUnsolvable() { return solution.getUnmeetableDependencies().length > 0; }

    /** Is a module the stations use unavailable? */
    public boolean anyUnvailable() { return solution.getUnmeetableDependencies().length > 0; }

    private final Set stationModules;
    private final Set platformModules = new TreeSet();
    private final InstallScenario solution;
  }

  private DependencyUtil() {}
}
