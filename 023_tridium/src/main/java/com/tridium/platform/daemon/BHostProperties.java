/*
 * Holds what a platform daemon reports about its host (OS, VM, runtime part, installed parts,
 * limits, servlets, disk, CPU, memory, timezone, SSL and overlay state) as properties filled from
 * XML. load() clears the component and refills the static facts from one info element, then calls
 * update(), which refreshes the changing statistics and fires hostPropertiesChanged once at its
 * end. update() can also be called alone with a later element to refresh just the statistics.
 * checkTimestamp() resets everything to defaults when the daemon's session timestamp changes, and
 * loadServletsInfo() separately rebuilds the servlet list and the access level that
 * hasFullAccess() and supportsServlet() read.
 */
package com.tridium.platform.daemon;

import com.tridium.install.part.BGenericPart;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.ewf.BEwfBootCommand;
import com.tridium.platform.ewf.BEwfEnableState;
import com.tridium.platform.ewf.BEwfOverlayAttributes;
import com.tridium.platform.timezone.BDstSupportLevel;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

// This is the data model for the platform daemon, containing host system and platform
// capabilities.

public class BHostProperties extends BComponent
{
  // **** Properties ****

  public String getHostId() { return getString(hostId); }
  public void setHostId(String val) { setString(hostId, val, null); }
  public static final Property hostId = newProperty(3, "", null);

  public String getBrandId() { return getString(brandId); }
  public void setBrandId(String val) { setString(brandId, val, null); }
  public static final Property brandId = newProperty(3, "", null);

  public String getSessionTimestamp() { return getString(sessionTimestamp); }
  public void setSessionTimestamp(String val) { setString(sessionTimestamp, val, null); }
  /**
   * Compared against each incoming timestamp by checkTimestamp; its empty default means the first
   * non-empty timestamp always triggers a reset.
   */
  public static final Property sessionTimestamp = newProperty(3, "", null);

  public BModuleContent getModuleContent() { return (BModuleContent)get(moduleContent); }
  public void setModuleContent(BModuleContent val) { set(moduleContent, val, null); }
  public static final Property moduleContent = newProperty(3, BModuleContent.doc, null);

  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int val) { setInt(httpPort, val, null); }
  /**
   * Stays -1 when the info element has no httpPort attribute, since load passes -1 as the
   * fallback.
   */
  public static final Property httpPort = newProperty(3, -1, null);

  public boolean getStripLineNumbers() { return getBoolean(stripLineNumbers); }
  public void setStripLineNumbers(boolean val) { setBoolean(stripLineNumbers, val, null); }
  public static final Property stripLineNumbers = newProperty(3, false, null);

  public String getHostArch() { return getString(hostArch); }
  public void setHostArch(String val) { setString(hostArch, val, null); }
  public static final Property hostArch = newProperty(3, "unknown", null);

  public String getModelName() { return getString(modelName); }
  public void setModelName(String val) { setString(modelName, val, null); }
  public static final Property modelName = newProperty(3, "unknown", null);

  public String getOsCrcText() { return getString(osCrcText); }
  public void setOsCrcText(String val) { setString(osCrcText, val, null); }
  /**
   * Kept as text and parsed on demand by getOsCrc; load stores the os element's crc attribute, or
   * "-1" when absent.
   */
  public static final Property osCrcText = newProperty(3, "-1", null);

  public String getOsName() { return getString(osName); }
  public void setOsName(String val) { setString(osName, val, null); }
  public static final Property osName = newProperty(3, "unknown", null);

  public String getOsDesc() { return getString(osDesc); }
  public void setOsDesc(String val) { setString(osDesc, val, null); }
  public static final Property osDesc = newProperty(3, "unknown", null);

  public String getOsVersion() { return getString(osVersion); }
  public void setOsVersion(String val) { setString(osVersion, val, null); }
  public static final Property osVersion = newProperty(3, "", null);

  public boolean getOsInstallable() { return getBoolean(osInstallable); }
  public void setOsInstallable(boolean val) { setBoolean(osInstallable, val, null); }
  public static final Property osInstallable = newProperty(3, false, null);

  public String getNrePartName() { return getString(nrePartName); }
  public void setNrePartName(String val) { setString(nrePartName, val, null); }
  public static final Property nrePartName = newProperty(3, "unknown", null);

  public String getNrePartDesc() { return getString(nrePartDesc); }
  public void setNrePartDesc(String val) { setString(nrePartDesc, val, null); }
  public static final Property nrePartDesc = newProperty(3, "unknown", null);

  public String getNrePartVersion() { return getString(nrePartVersion); }
  public void setNrePartVersion(String val) { setString(nrePartVersion, val, null); }
  public static final Property nrePartVersion = newProperty(3, "", null);

  public String getVmName() { return getString(vmName); }
  public void setVmName(String val) { setString(vmName, val, null); }
  public static final Property vmName = newProperty(3, "unknown", null);

  public String getVmVendor() { return getString(vmVendor); }
  public void setVmVendor(String val) { setString(vmVendor, val, null); }
  public static final Property vmVendor = newProperty(3, "unknown", null);

  public String getVmVersion() { return getString(vmVersion); }
  public void setVmVersion(String val) { setString(vmVersion, val, null); }
  public static final Property vmVersion = newProperty(3, "", null);

  public boolean getIsVmUnspecified() { return getBoolean(isVmUnspecified); }
  public void setIsVmUnspecified(boolean val) { setBoolean(isVmUnspecified, val, null); }
  /**
   * Only load sets this, and only to true, when the vm element lacks a name or the name contains
   * "Undetermined"; it is never set back to false there.
   */
  public static final Property isVmUnspecified = newProperty(3, false, null);

  public BVector getParts() { return (BVector)get(parts); }
  public void setParts(BVector val) { set(parts, val, null); }
  /**
   * Keyed by SlotPath-escaped part names, each value built by BGenericPart.make from a part
   * element.
   */
  public static final Property parts = newProperty(3, new BVector(), null);

  public boolean getIsDirty() { return getBoolean(isDirty); }
  public void setIsDirty(boolean val) { setBoolean(isDirty, val, null); }
  public static final Property isDirty = newProperty(3, true, null);

  public BVector getServletNames() { return (BVector)get(servletNames); }
  public void setServletNames(BVector val) { set(servletNames, val, null); }
  /**
   * Each slot name is the raw servlet name and its value is the same name as a BString;
   * supportsServlet looks names up here.
   */
  public static final Property servletNames = newProperty(3, new BVector(), null);

  public int getMaxStations() { return getInt(maxStations); }
  public void setMaxStations(int val) { setInt(maxStations, val, null); }
  /**
   * The default of 1 applies only until load runs, which falls back to 32 unless the host is
   * embedded.
   */
  public static final Property maxStations = newProperty(3, 1, null);

  public int getMaxSedonaApps() { return getInt(maxSedonaApps); }
  public void setMaxSedonaApps(int val) { setInt(maxSedonaApps, val, null); }
  public static final Property maxSedonaApps = newProperty(3, 1, null);

  public int getNumCpus() { return getInt(numCpus); }
  public void setNumCpus(int val) { setInt(numCpus, val, null); }
  public static final Property numCpus = newProperty(3, 1, null);

  public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }
  public void setCurrentCpuUsage(int val) { setInt(currentCpuUsage, val, null); }
  /**
   * -1 means no cpu element has been seen; update keeps -1 when the element lacks the attribute.
   */
  public static final Property currentCpuUsage = newProperty(3, -1, null);

  public int getOverallCpuUsage() { return getInt(overallCpuUsage); }
  public void setOverallCpuUsage(int val) { setInt(overallCpuUsage, val, null); }
  public static final Property overallCpuUsage = newProperty(3, -1, null);

  public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }
  public void setTotalPhysicalMemory(int val) { setInt(totalPhysicalMemory, val, null); }
  /**
   * Holds kilobytes, not bytes: update divides the reported byte count by 1024.
   */
  public static final Property totalPhysicalMemory = newProperty(3, -1, null);

  public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }
  public void setFreePhysicalMemory(int val) { setInt(freePhysicalMemory, val, null); }
  public static final Property freePhysicalMemory = newProperty(3, -1, null);

  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }
  public void setFilesystemAttributes(BVector val) { set(filesystemAttributes, val, null); }
  /**
   * Entries are keyed by escaped filesystem name and are updated in place by update; entries no
   * longer reported are never removed.
   */
  public static final Property filesystemAttributes = newProperty(3, new BVector(), null);

  public BDstSupportLevel getTimezoneDayModeSupport() { return (BDstSupportLevel)get(timezoneDayModeSupport); }
  public void setTimezoneDayModeSupport(BDstSupportLevel val) { set(timezoneDayModeSupport, val, null); }
  public static final Property timezoneDayModeSupport = newProperty(3, BDstSupportLevel.none, null);

  public BDaemonAccessLevel getAccessLevel() { return (BDaemonAccessLevel)get(accessLevel); }
  public void setAccessLevel(BDaemonAccessLevel val) { set(accessLevel, val, null); }
  public static final Property accessLevel = newProperty(3, BDaemonAccessLevel.restricted, null);

  public boolean getAllowStationRestart() { return getBoolean(allowStationRestart); }
  public void setAllowStationRestart(boolean val) { setBoolean(allowStationRestart, val, null); }
  public static final Property allowStationRestart = newProperty(3, true, null);

  public int getFailureRebootLimit() { return getInt(failureRebootLimit); }
  public void setFailureRebootLimit(int val) { setInt(failureRebootLimit, val, null); }
  public static final Property failureRebootLimit = newProperty(3, 3, null);

  public BRelTime getFailureRebootLimitPeriod() { return (BRelTime)get(failureRebootLimitPeriod); }
  public void setFailureRebootLimitPeriod(BRelTime val) { set(failureRebootLimitPeriod, val, null); }
  public static final Property failureRebootLimitPeriod = newProperty(3, BRelTime.HOUR, null);

  public BVector getEwfOverlays() { return (BVector)get(ewfOverlays); }
  public void setEwfOverlays(BVector val) { set(ewfOverlays, val, null); }
  /**
   * Keyed by escaped drive name; each entry holds enable state, boot command and RAM usage in
   * megabytes.
   */
  public static final Property ewfOverlays = newProperty(3, new BVector(), null);

  public String getConfigDistFileName() { return getString(configDistFileName); }
  public void setConfigDistFileName(String val) { setString(configDistFileName, val, null); }
  public static final Property configDistFileName = newProperty(3, "nre-config-*.dist", null);

  public boolean getIsNpsdk() { return getBoolean(isNpsdk); }
  public void setIsNpsdk(boolean val) { setBoolean(isNpsdk, val, null); }
  public static final Property isNpsdk = newProperty(3, false, null);

  public boolean getSedonaSupported() { return getBoolean(sedonaSupported); }
  public void setSedonaSupported(boolean val) { setBoolean(sedonaSupported, val, null); }
  public static final Property sedonaSupported = newProperty(3, false, null);

  public boolean getSedonaEnabled() { return getBoolean(sedonaEnabled); }
  public void setSedonaEnabled(boolean val) { setBoolean(sedonaEnabled, val, null); }
  public static final Property sedonaEnabled = newProperty(3, false, null);

  public boolean getNiagaraStationsEnabled() { return getBoolean(niagaraStationsEnabled); }
  public void setNiagaraStationsEnabled(boolean val) { setBoolean(niagaraStationsEnabled, val, null); }
  public static final Property niagaraStationsEnabled = newProperty(3, true, null);

  public boolean getNiagaraR2Supported() { return getBoolean(niagaraR2Supported); }
  public void setNiagaraR2Supported(boolean val) { setBoolean(niagaraR2Supported, val, null); }
  public static final Property niagaraR2Supported = newProperty(3, false, null);

  public boolean getNiagaraR2Enabled() { return getBoolean(niagaraR2Enabled); }
  public void setNiagaraR2Enabled(boolean val) { setBoolean(niagaraR2Enabled, val, null); }
  public static final Property niagaraR2Enabled = newProperty(3, false, null);

  public boolean getSslSupported() { return getBoolean(sslSupported); }
  public void setSslSupported(boolean val) { setBoolean(sslSupported, val, null); }
  public static final Property sslSupported = newProperty(3, false, null);

  /** The home folder that the daemon serves (a path of its host), as it tells it. */
  public String getHomeDirectory() { return getString(homeDirectory); }
  public void setHomeDirectory(String val) { setString(homeDirectory, val, null); }
  public static final Property homeDirectory = newProperty(3, "", null);

  public BPlatformSSLSettings getSslSettings() { return (BPlatformSSLSettings)get(sslSettings); }
  public void setSslSettings(BPlatformSSLSettings val) { set(sslSettings, val, null); }
  public static final Property sslSettings = newProperty(3, new BPlatformSSLSettings(), null);

  // **** Topics ****

  public void fireHostPropertiesChanged(BValue val) { fire(hostPropertiesChanged, val, null); }
  /**
   * Fired once at the end of every update(), so listeners see all properties already refreshed.
   */
  public static final Topic hostPropertiesChanged = newTopic(0, null);

  ////////////////////////////////////////////////////////////////
  // Utility Methods
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The lookup uses the slot name, so partName must match the SlotPath-escaped form load stores;
   * returns null when no such part exists.
   */
  public String getPartDescription(String partName)
  {
    BValue part = getParts().loadSlots().get(partName);
    return part == null ? null : part.toString();
  }

  /**
   * True only when accessLevel is exactly full, which loadServletsInfo sets when a servlet named
   * "reboot" is listed.
   */
  public boolean hasFullAccess()
  {
    boolean status = false;

    if (getAccessLevel() == BDaemonAccessLevel.full)
      status = true;

    return status;
  }

  /**
   * Parses the stored text as a decimal long, so the default "-1" gives -1, and a crc attribute
   * that is not a decimal number makes Long.parseLong throw NumberFormatException.
   */
  public long getOsCrc()
  {
    return Long.parseLong(getOsCrcText());
  }

  /**
   * Empties the parts and servlet vectors, then copies every property from a newly constructed
   * instance, returning all values to their declared defaults.
   */
  public void reset()
  {
    getParts().removeAll();
    getServletNames().removeAll();
    copyFrom(new BHostProperties());
  }

  /**
   * A timestamp that differs from the stored one means a new daemon session, so stale data is
   * wiped before the new value is stored; an equal timestamp leaves everything as is.
   */
  public void checkTimestamp(String timestamp)
  {
    if (!getSessionTimestamp().equals(timestamp))
    {
      reset();
      // Must follow reset(), because reset copies in the empty default timestamp.
      setSessionTimestamp(timestamp);
    }
  }

  /**
   * Rebuilds the servlet list from each servlet child's name attribute; access is forced to
   * restricted first so a full level from an earlier call cannot survive a list without "reboot".
   */
  public void loadServletsInfo(XElem info) throws Exception
  {
    getServletNames().removeAll();
    setAccessLevel(BDaemonAccessLevel.restricted);

    XElem[] servletInfos = info.elems("servlet");
    for (int i = 0; i < servletInfos.length; i++)
    {
      String servletName = servletInfos[i].get("name");
      getServletNames().add(servletName, BString.make(servletName));
      // Presence of a servlet named "reboot" is the only thing that grants full access; for
      // example servlets "status" and "reboot" give full, "status" alone gives restricted.
      if (servletName.equals("reboot"))
        setAccessLevel(BDaemonAccessLevel.full);
    }
  }

  /**
   * Checks for a slot with this exact name in servletNames, as filled by loadServletsInfo.
   */
  public boolean supportsServlet(String name)
  {
    boolean status = false;
    if (getServletNames().getProperty(name) != null)
      status = true;

    return status;
  }

  public void load(XElem info) throws Exception
  {
    // Properties whose XML element or attribute is absent are only set where a default is passed
    // below; fields set inside the vm, os, nre and model blocks keep their earlier values when
    // those elements are missing.
    removeAll();
    setHostId(info.get("hostId"));
    setHttpPort(info.geti("httpPort", -1));
    setHomeDirectory(info.get("home", ""));

    String brandId = info.get("brandId", "noBrand");
    // A blank or whitespace-only brandId is treated like a missing one, so " " becomes "noBrand".
    if (brandId.trim().length() == 0) brandId = "noBrand";
    setBrandId(brandId);

    String moduleContentStr = info.get("moduleContent", null);
    if (moduleContentStr == null) moduleContentStr = info.get("installFlag", null);
    // Falls back in order: moduleContent attribute, then installFlag, then the embedded flag,
    // where embedded true gives "runtime" and false gives "doc".
    if (moduleContentStr == null) moduleContentStr = info.getb("embedded", false) ? "runtime" : "doc";
    setModuleContent(BModuleContent.make(moduleContentStr));

    // An explicit stripLineNumbers attribute wins; otherwise line numbers are stripped exactly
    // when the host is embedded.
    if (info.get("stripLineNumbers", null) != null)
      setStripLineNumbers(info.getb("stripLineNumbers", false));
    else
      setStripLineNumbers(info.getb("embedded", false));

    // An explicit maxStations attribute wins; otherwise an embedded host gets 1 and any other host
    // 32.
    if (info.get("maxStations", null) != null)
      setMaxStations(info.geti("maxStations", 32));
    else if (info.getb("embedded", false))
      setMaxStations(1);
    else
      setMaxStations(32);

    // Same precedence as maxStations: an explicit attribute, else 1 for embedded hosts, else
    // 0xFFFF.
    if (info.get("maxSedonaApps", null) != null)
      setMaxSedonaApps(info.geti("maxSedonaApps", 0xFFFF));
    else if (info.getb("embedded", false))
      setMaxSedonaApps(1);
    else
      setMaxSedonaApps(0xFFFF);

    setFailureRebootLimit(info.geti("failureRebootLimit", 3));

    // When present, the attribute is read as a long and passed to BRelTime.make; when absent the
    // period is one hour, matching the property default.
    if (info.get("failureRebootLimitPeriod", null) != null)
      setFailureRebootLimitPeriod(BRelTime.make(info.getl("failureRebootLimitPeriod")));
    else
      setFailureRebootLimitPeriod(BRelTime.HOUR);

    setConfigDistFileName(info.get("configDistFileName", "nre-config-*.dist"));

    setIsNpsdk(info.getb("npsdk", false));

    setSedonaSupported(info.getb("sedonaSupported", false));
    setSedonaEnabled(info.getb("sedonaEnabled", false));
    setNiagaraStationsEnabled(info.getb("niagaraStationsEnabled", true));
    setNiagaraR2Supported(info.getb("niagaraR2Supported", false));
    setNiagaraR2Enabled(info.getb("niagaraR2Enabled", false));

    String arch = info.get("arch", null);
    // A top-level arch attribute is applied here, but an arch attribute on the os element below is
    // applied later and replaces it, stored as given without the amd64 mapping.
    if (arch != null)
    {
      // Report amd64 as x64
      if (arch.equals("amd64")) arch = "x64";
      setHostArch(arch);
    }

    XElem vmElem = info.elem("vm");
    if (vmElem != null)
    {
      String vmNameValue = vmElem.get("name", null);
      // A missing name or one containing "Undetermined" only flags the VM as unspecified; vendor
      // and version are then left unchanged.
      if ((vmNameValue == null) || (vmNameValue.indexOf("Undetermined") != -1))
      {
        setIsVmUnspecified(true);
      }
      else
      {
        setVmName(vmNameValue);
        setVmVendor(vmElem.get("vendor", "unknown"));
        setVmVersion(vmElem.get("version", ""));
      }
    }

    XElem osElem = info.elem("os");
    if (osElem != null)
    {
      setOsName(osElem.get("name", "unknown"));
      String osHostArch = osElem.get("arch", null);
      if (osHostArch != null) setHostArch(osHostArch);
      setOsDesc(osElem.get("desc", "unknown"));
      setOsVersion(osElem.get("version", ""));
      setOsCrcText(osElem.get("crc", "-1"));
      // When the element has no installable attribute, the OS counts as installable only if its
      // name, just set above, starts with "qnx" ignoring case.
      setOsInstallable(osElem.getb("installable", getOsName().toLowerCase().startsWith("qnx")));
    }

    // Must run after the os block: without the attribute, restarts default to allowed only when
    // the OS name starts with "win", and with no os element the current name (default "unknown")
    // gives false.
    setAllowStationRestart(info.getb("allowStationRestart", getOsName().toLowerCase().startsWith("win")));

    XElem nreElem = info.elem("nre");
    if (nreElem != null)
    {
      setNrePartName(nreElem.get("name", "unknown"));
      setNrePartDesc(nreElem.get("desc", "unknown"));
      setNrePartVersion(nreElem.get("version", ""));
    }

    XElem modelElem = info.elem("model");
    if (modelElem != null)
    {
      setModelName(modelElem.get("name", "unknown"));
    }

    // Parts are rebuilt from scratch on each load; names are SlotPath-escaped because raw part
    // names may contain characters not allowed in slot names.
    getParts().removeAll();
    XElem[] partInfo = info.elems("part");
    for (int i = 0; i < partInfo.length; i++)
      getParts().add(SlotPath.escape(partInfo[i].get("name")), BGenericPart.make(partInfo[i]));

    // Runs the statistics refresh last so a full load also fires hostPropertiesChanged once
    // everything is set.
    update(info);
  }

  /**
   * Refreshes only the sections present in the element; a missing section leaves its properties as
   * they were.
   */
  public void update(XElem info)
  {
    XElem filesystemsInfo = info.elem("filesystems");
    if (filesystemsInfo != null)
    {
      XElem[] filesystemInfos = filesystemsInfo.elems("filesystem");
      for (int i = 0; i < filesystemInfos.length; i++)
      {
        // The same escaping is applied on every call, so a filesystem reported again maps to its
        // existing entry instead of a new one.
        String rootName =  SlotPath.escape(filesystemInfos[i].get("name"));
        BFilesystemAttributes attrs = (BFilesystemAttributes)getFilesystemAttributes().get(rootName);
        if (attrs == null)
        {
          // Byte counts become kilobytes by integer division, e.g. totalBytes 1500 stores 1 and
          // 2048 stores 2; maxFileCount and currentFileCount fall back to -1 and isFlash to false.
          attrs = new BFilesystemAttributes(filesystemInfos[i].getl("totalBytes") / 1024,
            filesystemInfos[i].getl("freeBytes") / 1024,
            filesystemInfos[i].geti("blockSize"),
            filesystemInfos[i].getl("maxFileCount", -1),
            filesystemInfos[i].getl("currentFileCount", -1),
            filesystemInfos[i].getb("isFlash", false));
          getFilesystemAttributes().add(rootName, attrs);
        }
        else
        {
          // An existing entry is updated field by field rather than replaced, so references to it
          // held elsewhere keep seeing current values.
          attrs.setTotalSpace(filesystemInfos[i].getl("totalBytes") / 1024);
          attrs.setFreeSpace(filesystemInfos[i].getl("freeBytes") / 1024);
          attrs.setBlockSize(filesystemInfos[i].geti("blockSize"));
          attrs.setMaxFileCount(filesystemInfos[i].getl("maxFileCount", -1));
          attrs.setCurrentFileCount(filesystemInfos[i].getl("currentFileCount", -1));
          attrs.setIsFlash(filesystemInfos[i].getb("isFlash", false));
        }
      }
    }

    XElem cpuInfo = info.elem("cpu");
    if (cpuInfo != null)
    {
      setCurrentCpuUsage(cpuInfo.geti("currentUtilization", -1));
      setOverallCpuUsage(cpuInfo.geti("overallUtilization", -1));
      // Without an nCpus attribute the count reverts to 1, not to its previous value.
      setNumCpus(cpuInfo.geti("nCpus", 1));
    }

    XElem physicalMemoryInfo = info.elem("physicalMemory");
    if (physicalMemoryInfo != null)
    {
      // The kilobyte count is cast to int, so any value above Integer.MAX_VALUE kilobytes keeps
      // only its low 32 bits.
      setTotalPhysicalMemory((int)(physicalMemoryInfo.getl("totalBytes") / 1024));
      setFreePhysicalMemory((int)(physicalMemoryInfo.getl("freeBytes") / 1024));
    }

    XElem tzLevelInfo = info.elem("tzSupport");
    if (tzLevelInfo != null)
      setTimezoneDayModeSupport(BDstSupportLevel.make(tzLevelInfo.get("dayMode", "none")));

    XElem sslSupportedElem = info.elem("sslSupported");
    // The element's presence alone marks SSL as supported; its absence never sets sslSupported
    // back to false.
    if (sslSupportedElem != null)
    {
      setSslSupported(true);
      // Recreates the settings component if the slot holds null, so updateFromXml always has a
      // target.
      if (getSslSettings() == null)
        setSslSettings(new BPlatformSSLSettings());
      getSslSettings().updateFromXml(sslSupportedElem);
    }

    XElem ewfInfo = info.elem("ewf");
    if (ewfInfo != null)
    {
      XElem[] overlayInfos = ewfInfo.elems("overlay");
      for (int i = 0; i < overlayInfos.length; i++)
      {
        String drive = SlotPath.escape(overlayInfos[i].get("drive"));
        BEwfOverlayAttributes overlay = (BEwfOverlayAttributes)getEwfOverlays().get(drive);
        if (overlay == null)
        {
          overlay = new BEwfOverlayAttributes(BEwfEnableState.make(overlayInfos[i].geti("state")),
            BEwfBootCommand.make(overlayInfos[i].geti("command")),
            overlayInfos[i].getl("ramUsage") / 1048576d);
          getEwfOverlays().add(drive, overlay);
        }
        else
        {
          // Existing overlays are updated in place, like filesystems; drives no longer reported
          // remain in the vector.
          overlay.setEnableState(BEwfEnableState.make(overlayInfos[i].geti("state")));
          overlay.setBootCommand(BEwfBootCommand.make(overlayInfos[i].geti("command")));
          overlay.setRamUsage(overlayInfos[i].getl("ramUsage") / 1048576d);
        }
      }
    }

    // Fired with a null value; listeners must read the properties themselves instead of expecting
    // data in the event.
    fireHostPropertiesChanged(null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHostProperties.class);

}
