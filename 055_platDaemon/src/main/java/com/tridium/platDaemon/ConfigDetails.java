/*
 * Builds a plain-text configuration report for a remote platform daemon and writes it to a
 * PrintWriter. The four-argument printDetails refreshes the session's host properties first. It
 * then prints, in a fixed order, platform facts in a padded label column, memory and filesystem
 * tables, modules, other parts, apps with their ports and status, and the lexicon, license and
 * certificate directories read through the daemon session's file space. Every label goes through
 * the printLex helpers or the static lexicon field, and the helpers prefix each key with
 * "PlatformAdministration.". The module list is initialised with the optional task listener before
 * its modules are read.
 */
package com.tridium.platDaemon;

import com.tridium.file.types.text.BCertificateFile;
import com.tridium.file.types.text.BLicenseFile;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseInfo;

import java.io.PrintWriter;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Lexicon;

public class ConfigDetails
{
  /**
   * Convenience form with no progress listener; it passes null, which the full version hands on to
   * the module list's doInit.
   */
  public static void printDetails(BDaemonPlatform daemonPlatform, BAppSurrogate[] apps, PrintWriter out)
    throws Exception
  {
    printDetails(daemonPlatform, apps, out, null);
  }

  public static void printDetails(BDaemonPlatform daemonPlatform, BAppSurrogate[] apps,
                                  PrintWriter out,
                                  DaemonSessionTaskListener listener)
    throws Exception
  {
    BDaemonSession session = daemonPlatform.getDaemonSession();
    // Refreshing here must come before the later reads of getHostProperties (CPU count, memory,
    // filesystems, OS name), so those values describe the host as it is now.
    session.updateHostProperties();
    // The header takes the remote hostname as a lexicon argument and is underlined with one dash
    // per character of the formatted header text.
    printlnLex(out, "summaryHeader",
      new Object[] { session.getRemoteHost().getHostname() }, true);
    out.println();
    // Each label gets ": " appended and the result is padded to 22 characters, so every value
    // starts in the same column; for example, a 9-character label becomes 11 characters with the
    // separator and gains 11 spaces.
    out.println(TextUtil.pad(lex.getText("PlatformAdministration.daemonPort") + ": ", 22) + daemonPlatform.getPort());
    out.println(TextUtil.pad(lex.getText("PlatformAdministration.hostId") + ": ", 22) +
      daemonPlatform.getHostId());

    BNrePart nrePart = daemonPlatform.getNrePart();
    // The NRE line is left out entirely when the part is null, whereas the VM entry below prints a
    // "none" value instead.
    if (!nrePart.isNull())
    {
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.nre") + ": ", 22) +
        BVersion.formatNameVersion(nrePart.getPartName(), nrePart.getVersion(), null));
    }
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.arch") + ": ", 22) +
      daemonPlatform.getArchPart().getPartName());
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.numCpus") + ": ", 22) +
      session.getHostProperties().getNumCpus());
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.model") + ": ", 22) +
      daemonPlatform.getModelPart().getPartName());
    // The module content value is looked up by its tag under the "ModuleContent." prefix, so it
    // calls lex.getText directly rather than going through printLex.
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.moduleContent") + ": ", 22) +
      lex.getText("ModuleContent." + daemonPlatform.getModuleContent().getTag()));
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.stripLineNumbers") + ": ", 22) +
      String.valueOf(daemonPlatform.getStripLineNumbers()));
    BOsPart os = daemonPlatform.getOsPart();
    String osName = os.getDescription();
    // A null, empty or whitespace-only OS description falls back to the part name, so the OS line
    // always shows some name.
    if (osName == null || osName.trim().length() == 0) osName = os.getPartName();
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.os") + ": ", 22) +
      BVersion.formatNameVersion(osName, os.getVersion(), null));

    BVmPart vmPart = daemonPlatform.getVmPart();
    // There are three cases: a missing or null VM part prints the "none" text, an unspecified VM
    // prints a label from the separate "platform" lexicon, and otherwise the VM name and version
    // are printed.
    if ((vmPart == null) || vmPart.isNull())
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.vm") + ": ", 22) +
        lex.getText("PlatformAdministration.noneValue"));
    else
    {
      if (vmPart.getUnspecified())
        out.println(TextUtil.pad(
          lex.getText("PlatformAdministration.vm") + ": ", 22) +
          Lexicon.make("platform").getText("unspecifiedVm.label"));
      else
        out.println(TextUtil.pad(
          lex.getText("PlatformAdministration.vm") + ": ", 22) +
          BVersion.formatNameVersion(vmPart, null));
    }
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.niagaraStationsEnabled") + ": ", 22) +
      (daemonPlatform.getNiagaraStationsEnabled() ?
      lex.getText("PlatformAdministration.niagaraStationsEnabled.enabled") :
      lex.getText("PlatformAdministration.niagaraStationsEnabled.disabled")));

    // Sedona and Niagara R2 each report one of three states: unsupported, or enabled or disabled
    // when supported.
    if (daemonPlatform.getSedonaSupported())
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.sedonaSupport") + ": ", 22) +
        (daemonPlatform.getSedonaEnabled() ?
        lex.getText("PlatformAdministration.sedonaSupport.enabled") :
        lex.getText("PlatformAdministration.sedonaSupport.disabled")));
    else
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.sedonaSupport") + ": ", 22) +
        lex.getText("PlatformAdministration.sedonaSupport.unsupported"));

    if (daemonPlatform.getNiagaraR2Supported())
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.niagaraR2Support") + ": ", 22) +
        (daemonPlatform.getNiagaraR2Enabled() ?
        lex.getText("PlatformAdministration.niagaraR2Support.enabled") :
        lex.getText("PlatformAdministration.niagaraR2Support.disabled")));
    else
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.niagaraR2Support") + ": ", 22) +
        lex.getText("PlatformAdministration.niagaraR2Support.unsupported"));

    // When SSL is supported, the status line is chosen first (ssl-only takes precedence and is
    // only checked when SSL is enabled). Port, key alias and algorithm type are printed whether or
    // not SSL is enabled.
    if (daemonPlatform.getPlatformSSLSupported())
    {
      BPlatformSSLSettings sslSettings = daemonPlatform.getPlatformSSLSettings();
      if (sslSettings.getSslEnabled())
      {
        if (sslSettings.getSslOnly())
          out.println(TextUtil.pad(
            lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
            TextUtil.toLowerCase(
            lex.getText("PlatformAdministration.command.sslSettings.status.sslOnly")));
        else
          out.println(TextUtil.pad(
            lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
            TextUtil.toLowerCase(
            lex.getText("PlatformAdministration.command.sslSettings.status.sslEnabled")));
      }
      else
        out.println(TextUtil.pad(
          lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
          TextUtil.toLowerCase(
          lex.getText("PlatformAdministration.command.sslSettings.status.sslDisabled")));
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.command.sslSettings.sslPort") + ": ", 22) +
        sslSettings.getSslPort());
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.command.sslSettings.sslKeyAlias") + ": ", 22) +
        sslSettings.getKeyAlias());
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.command.sslSettings.sslAlgType") + ": ", 22) +
        sslSettings.getSslAlgType());
    }
    else
      out.println(TextUtil.pad(
        lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
        TextUtil.toLowerCase(
        lex.getText("PlatformAdministration.sslNotSupported")));

    // A store for the "!" root of the daemon file space is used only to print its local path as
    // the home directory.
    BDaemonDirectoryStore niagaradDirectoryStore = BDaemonDirectoryStore.make(session.getFileSpace(),
      new FilePath("!"), false, false, true, null);
    out.println(TextUtil.pad(
      lex.getText("PlatformAdministration.homeDir") + ": ", 22) +
      niagaradDirectoryStore.getLocalPath());

    int totalPhysicalMemory = session.getHostProperties().getTotalPhysicalMemory();
    // The memory table appears only when the total is positive. Values are right-aligned in
    // 14-character columns, and the row starts with 14 blanks so the numbers sit under the free
    // and total headings.
    if (totalPhysicalMemory > 0)
    {
      int freePhysicalMemory = session.getHostProperties().getFreePhysicalMemory();
      out.println();
      out.println(
        TextUtil.pad(lex.getText("PlatformAdministration.physicalMemory"), 14) +
        TextUtil.pad(lex.getText("PlatformAdministration.freeKb"), 14) + "  " +
        TextUtil.pad(lex.getText("PlatformAdministration.totalKb"), 14));
      out.println(
        TextUtil.pad("", 14) +
        TextUtil.padLeft(DaemonFileUtil.kbFormat.format(freePhysicalMemory), 14) + "  " +
        TextUtil.padLeft(DaemonFileUtil.kbFormat.format(totalPhysicalMemory), 14));
    }

    Property[] fsProps = session.getHostProperties().getFilesystemAttributes().getPropertiesArray();
    // The filesystem table is skipped when the host reports no filesystem properties.
    if (fsProps.length > 0)
    {
      out.println();

      BFilesystemAttributes a = null;
      String maxFileCount = "";
      String currentFileCount = "";

      // The count columns are added for any OS name starting with "qnx", in any case.
      boolean isQNX6 = session.getHostProperties().getOsName().toLowerCase().startsWith("qnx");
      if (isQNX6)
      {
        // In the header row, maxFileCount carries the headings for both count columns while
        // currentFileCount stays empty, so the two are concatenated harmlessly.
        maxFileCount = "  " +
          TextUtil.pad(lex.getText("PlatformAdministration.currentFileCount"), 12) + "  " +
          TextUtil.pad(lex.getText("PlatformAdministration.maxFileCount"), 12);
      }

      out.println(
        TextUtil.pad(lex.getText("PlatformAdministration.filesystem"), 14) +
        TextUtil.pad(lex.getText("PlatformAdministration.freeKb"), 14) + "  " +
        TextUtil.pad(lex.getText("PlatformAdministration.totalKb"), 14) + "  " +
        TextUtil.pad(lex.getText("PlatformAdministration.blockSize"), 12) +
          maxFileCount + currentFileCount);

      for(int ii = 0; ii < fsProps.length; ++ii)
      {
        a = ((BFilesystemAttributes)session.getHostProperties().getFilesystemAttributes().get(fsProps[ii]));

        // Both values are reset for each row so that a row on a non-qnx host never carries text
        // from an earlier row.
        maxFileCount = "";
        currentFileCount = "";

        if (isQNX6)
        {
          // A negative count means the value is not known, and the "unavailable" text is shown
          // instead of a number.
          currentFileCount = (a.getCurrentFileCount() < 0)
            ? lex.getText("PlatformAdministration.unavailable")
            : String.valueOf(a.getCurrentFileCount());
          maxFileCount = (a.getMaxFileCount() < 0)
            ? lex.getText("PlatformAdministration.unavailable")
            : String.valueOf(a.getMaxFileCount());
          // combined column text for both counts
          maxFileCount = "  " +
            TextUtil.padLeft(currentFileCount, 12) + "  " +
            TextUtil.padLeft(maxFileCount, 12);
        }

        // The two-space indent plus a name padded to 12 fills the 14-character filesystem column.
        // The name is unescaped from its slot-name form. Block size uses byteFormat, while the
        // space columns use kbFormat.
        out.println(
          "  " +
          TextUtil.pad(SlotPath.unescape(fsProps[ii].getName()), 12) +
          TextUtil.padLeft(DaemonFileUtil.kbFormat.format(a.getFreeSpace()), 14) + "  " +
          TextUtil.padLeft(DaemonFileUtil.kbFormat.format(a.getTotalSpace()), 14) + "  " +
          TextUtil.padLeft(DaemonFileUtil.byteFormat.format(a.getBlockSize()), 12) +
          maxFileCount);
      }
    }

    // modules
    out.println();
    printlnLex(out, "modules");
    // doInit must run before getModules is read so the list is populated; the listener, possibly
    // null, is passed through.
    daemonPlatform.getModuleList().doInit(listener);
    SlotCursor cursor = daemonPlatform.getModuleList().
      getModules().getProperties();
    BModulePart module;
    // Every property of the module list is cast to BModuleInstallable, so a property of any other
    // type would raise ClassCastException here.
    while(cursor.next())
    {
      module = ((BModuleInstallable)cursor.get()).getModulePart();
      out.println("  " + BVersion.formatNameVersion(module, null));
    }

    // other
    out.println();
    printlnLex(out, "other");
    Property[] other = daemonPlatform.getOtherParts().getPropertiesArray();
    // With no other parts, a single indented "none" line is printed so the section is never blank.
    if (other.length == 0)
    {
      out.println("  " + lex.getText("PlatformAdministration.noneValue"));
    }
    else
    {
      for(int ii = 0; ii < other.length; ii++)
      {
        BGenericPart part = (BGenericPart)daemonPlatform.getOtherParts().get(other[ii]);
        out.println("  " + BVersion.formatNameVersion(part, null));
      }
    }

    // apps
    out.println();
    printlnLex(out, "apps");
    // Each app is built on one line with print calls and ended by println after the status, giving
    // "name autoStart=…, autoRestart=…, [ports], status=…" with labels taken from the lexicon.
    for(int ii = 0; ii < apps.length; ii++)
    {
      out.print("  " + apps[ii].toString(null) + ' ');
      printLex(out, "isAutoStart");
      out.print('=' + String.valueOf(apps[ii].getIsAutoStart()) + ", ");
      printLex(out, "isAutoRestart");
      out.print('=' + String.valueOf(apps[ii].getIsAutoRestart()) + ", ");
      if (apps[ii] instanceof BStationSurrogate)
      {
        BStationSurrogate station = (BStationSurrogate)apps[ii];
        // A port of -1 means the port is not set and is omitted. For example, with only a fox port
        // of 1911, just "fox=1911, " is added.
        if (station.getFoxPort() != -1)
        {
          out.print("fox=" + String.valueOf(station.getFoxPort()) + ", ");
        }
        if (station.getFoxsPort() != -1)
        {
          out.print("foxs=" + String.valueOf(station.getFoxsPort()) + ", ");
        }
        if (station.getHttpPort() != -1)
        {
          out.print("http=" + String.valueOf(station.getHttpPort()) + ", ");
        }
        if (station.getHttpsPort() != -1)
        {
          out.print("https=" + String.valueOf(station.getHttpsPort()) + ", ");
        }
      }
      printLex(out, "appStatus");
      out.println('=' + apps[ii].getAppStatus().toString());
    }

    // lexicons
    out.println();
    printlnLex(out, "lexicons");
    // The section header is printed even when the store is null; in that case nothing follows it.
    BDaemonDirectoryStore lexiconDir = BDaemonDirectoryStore.make(
      session.getFileSpace(), new FilePath("!lexicon"), true, false, false, null);
    if (lexiconDir != null)
    {
      Array lexiconChildren = lexiconDir.getChildren(BCacheAccessPolicy.lazyFetch);
      for(int ii = 0; ii < lexiconChildren.size(); ii++)
      {
        // Only subdirectories are listed, by name; plain files under the lexicon directory are
        // ignored.
        if (((BIFileStore)lexiconChildren.get(ii)).isDirectory())
          out.println("  " + ((BIFileStore)lexiconChildren.get(ii)).getFileName());
      }
    }

    // licenses
    out.println();
    printlnLex(out, "licenses");
    BDaemonDirectoryStore licenseDir = BDaemonDirectoryStore.make(
      session.getFileSpace(), new FilePath("!licenses"), true, false, false, null);
    if (licenseDir != null)
    {
      Array licensesChildren = licenseDir.getChildren(BCacheAccessPolicy.lazyFetch);
      for(int ii = 0; ii < licensesChildren.size(); ii++)
      {
        BIFileStore fileStore = (BIFileStore)licensesChildren.get(ii);
        // Only entries with the extension "license" are parsed into LicenseInfo; any other file in
        // the directory is skipped.
        if ("license".equals(fileStore.getExtension()))
        {
          LicenseInfo licenseInfo = new LicenseInfo(new BLicenseFile(fileStore));
          out.println("  " + licenseInfo.toString(null));
        }
      }
    }

    // certificates
    out.println();
    printlnLex(out, "certificates");
    BDaemonDirectoryStore certificatesDir = BDaemonDirectoryStore.make(
      session.getFileSpace(), new FilePath("!certificates"), true, false, false, null);
    if (certificatesDir != null)
    {
      Array certificatesChildren = certificatesDir.getChildren(BCacheAccessPolicy.lazyFetch);
      for (int ii = 0; ii < certificatesChildren.size(); ii++)
      {
        BIFileStore fileStore = (BIFileStore) certificatesChildren.get(ii);
        // As with licenses, only "certificate" files are parsed, each through a BCertificateFile
        // wrapped in CertificateInfo.
        if ("certificate".equals(fileStore.getExtension()))
        {
          CertificateInfo certificateInfo = new CertificateInfo(new BCertificateFile(fileStore));
          out.println("  " + certificateInfo.toString(null));
        }
      }
    }
  }

  /**
   * Returns one dash per character of s, for underlining; null or empty input gives an empty
   * string, and "Modules" gives seven dashes.
   */
  public static String getDashes(String s)
  {
    if (s == null) return "";
    StringBuffer b = new StringBuffer();
    for(int ii = 0; ii < s.length(); ii++) b.append('-');
    return b.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("platDaemon");

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  private static void printlnLex(PrintWriter out, String key)
  {
    // Plain section headings use the argument-less form with no underline.
    printlnLex(out, key, false);
  }

  private static void printlnLex(PrintWriter out, String key, boolean doUnderline)
  {
    // The label and its newline are printed before the optional underline, so the dashes land on
    // the next line, as long as the unformatted label.
    printLex(out, key);
    out.println();
    if (doUnderline)
      out.println(getDashes(lex.getText("PlatformAdministration." + key)));
  }

  private static void printLex(PrintWriter out, String key)
  {
    // An empty argument array lets keys without placeholders share the formatting path.
    printLex(out, key, new Object[0]);
  }

  /**
   * The underline text is fetched again with the same arguments, so its dash count matches the
   * formatted header, including the substituted hostname.
   */
  private static void printlnLex(PrintWriter out, String key, Object[] args, boolean doUnderline)
  {
    printLex(out, key, args);
    out.println();
    if (doUnderline)
      out.println(getDashes(lex.getText("PlatformAdministration." + key, args)));
  }

  private static void printLex(PrintWriter out, String key, Object[] args)
  {
    // Every key used by the helpers is resolved under the "PlatformAdministration." prefix in the
    // platDaemon lexicon.
    out.print(lex.getText("PlatformAdministration." + key, args));
  }

}
