/*
 * Reads and writes a distribution's install flags, target time zone, platform configuration and
 * TCP/IP host settings as attributes and child elements of the root XML element held by
 * BundleManifest. Boolean flags are stored as "true"/"false" text and read back with getb, with a
 * default of false. getExclusions extends the inherited exclusions with default exclusions
 * computed from the first provided part and, for nre-config installables, from the QNX OS
 * dependency. The platform and tcpIpSettings children are tracked in fields, so each setter
 * replaces the existing child instead of appending a second one.
 */
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;
import com.tridium.platform.tcpip.TcpUtil;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class DistributionManifest
    extends BundleManifest
{
    public static DistributionManifest make()
    {
        return new DistributionManifest();
    }

    public static DistributionManifest make(InputStream in)
        throws Exception
    {
        // Parses with whitespace kept.
        return make(in, true);
    }

    public static DistributionManifest make(InputStream in, boolean keepWhitespace)
        throws Exception
    {
        return make(XParser.make(in).parse(keepWhitespace));
    }

    public static DistributionManifest make(XElem elem)
        throws Exception
    {
        return new DistributionManifest(elem);
    }

    public boolean isDaemonBinaryUpdateRequired()
    {
        return rootElem.getb("updateDaemonBinaries", false);
    }

    public void setDaemonBinaryUpdateRequired(boolean updateRequired)
    {
        rootElem.setAttr("updateDaemonBinaries", String.valueOf(updateRequired));
    }

    public boolean noRunningStation()
    {
        // When noRunningApp is true, this returns true without reading its own attribute.
        // Otherwise the noRunningStation attribute decides, defaulting to false.
        boolean result = true;

        if (!this.noRunningApp())
        {
            result = rootElem.getb("noRunningStation", false);
        }

        return result;
    }

    public void setNoRunningStation(boolean noRunningStation)
    {
        rootElem.setAttr("noRunningStation", String.valueOf(noRunningStation));
    }

    public boolean noRunningApp()
    {
        // Falls back to the noStation attribute when noRunningApp is absent, and to false when
        // both are absent.
        return rootElem.getb("noRunningApp", rootElem.getb("noStation", false));
    }

    public void setNoRunningApp(boolean noRunningApp)
    {
        // Both attributes are written so that a reader of either one sees the same value.
        rootElem.setAttr("noRunningApp", String.valueOf(noRunningApp));
        rootElem.setAttr("noStation", String.valueOf(noRunningApp));
    }

    public String getHostId()
    {
        return rootElem.get("hostId", null);
    }

    public void setHostId(String val)
    {
        // A null value leaves any existing hostId untouched, so this setter cannot remove the
        // attribute.
        if (val != null)
        {
            rootElem.setAttr("hostId", val);
        }
    }

    public boolean isOsUpdateRequired()
    {
        return rootElem.getb("osInstall", false);
    }

    public void setOsUpdateRequired(boolean osUpdateRequired)
    {
        rootElem.setAttr("osInstall", String.valueOf(osUpdateRequired));
    }

    public boolean isStandalone()
    {
        return rootElem.getb("standalone", false);
    }

    public void setIsStandalone(boolean isStandalone)
    {
        rootElem.setAttr("standalone", String.valueOf(isStandalone));
    }

    public boolean isRebootRequired()
    {
        return rootElem.getb("reboot", false);
    }

    public void setRebootRequired(boolean rebootRequired)
    {
        rootElem.setAttr("reboot", String.valueOf(rebootRequired));
    }

    public boolean ignoreDefaultExclusions()
    {
        return rootElem.getb("ignoreDefaultExclusions", false);
    }

    public void setIgnoreDefaultExclusions(boolean ignoreExclusions)
    {
        rootElem.setAttr("ignoreDefaultExclusions", String.valueOf(ignoreExclusions));
    }

    public void setTargetOs(BOsPart os)
    {
        // Only the OS part's global file access setting is recorded, as the choice of absolute
        // element paths.
        setUseAbsoluteElementPaths(os.allowGlobalFileAccess());
    }

    public BModuleContent getUpdateModuleContent()
    {
        String tag = rootElem.get("setInstallFlag", null);
        // Returns null when the setInstallFlag attribute is absent; otherwise the stored tag is
        // turned back into a BModuleContent.
        return (tag == null) ? null : BModuleContent.make(tag);
    }

    public void setUpdateModuleContent(BModuleContent mc)
    {
        rootElem.setAttr("setInstallFlag", mc.getTag());
    }

    public void setNewOsTimeZone(BTimeZone tz)
        throws Exception
    {
        // A null zone is written as BTimeZone.NULL, so the attribute is present after every
        // successful call.
        if (tz == null)
        {
            tz = BTimeZone.NULL;
        }

        rootElem.setAttr("osTimeZone", tz.encodeToString());
    }

    public BTimeZone getNewOsTimeZone()
    {
        String tzString = rootElem.get("osTimeZone", null);
        BTimeZone tz = BTimeZone.NULL;

        // A missing attribute and a string that fails to decode both yield BTimeZone.NULL. The
        // decode failure is only printed, not rethrown.
        if (tzString != null)
        {
            try
            {
                tz = (BTimeZone)BTimeZone.DEFAULT.decodeFromString(tzString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return tz;
    }

    public BDependency[] getExclusions()
    {
        Array result = new Array(BDependency.class);

        // The inherited exclusions come first, followed by any defaults.
        result.addAll(super.getExclusions());

        if (!ignoreDefaultExclusions())
        {
            // Only the first provided part is examined for the OS and NRE core defaults. With no
            // provided parts those are skipped, but the nre-config check still runs.
            BPart[] provided = getProvidedParts(null);

            if (provided.length > 0)
            {
                addDefaultOsExclusions(provided[0], result);
                addDefaultNreCoreExclusions(provided[0], result);
            }

            addDefaultNreConfigExclusions(result);
        }

        // trim returns an array sized to the entries, typed by the Array's BDependency component
        // class.
        return (BDependency[])result.trim();
    }

    /**
     * Add the default exclusions for a provided QNX OS part.
     */
    protected void addDefaultOsExclusions(BPart part, Array excl)
    {
        // Applies only to OS parts whose name starts with qnx. Every exclusion added here reuses
        // the part's own name, vendor and type spec.
        if (part.getType().equals(BOsPart.TYPE) && part.getPartName().startsWith("qnx"))
        {
            /*
             * The first digits of the version define the OS version
             */
            Version ver = part.getVersion().getVendorVersion();

            // A vendor version with major 1 gets a single exclusion at 2.0. Any other major
            // version needs size() of at least 2, otherwise nothing is added.
            if (ver.major() == 1)
            {
                excl.add(new BDependency(
                    part.getPartName(),
                    new BVersion(part.getVersion().getVendor(), "2.0"),
                    part.getType().getTypeSpec()));
            }
            else if (ver.size() >= 2)
            {
                // Excludes the next minor version; for example, vendor version 2.6.500 adds 2.7.
                excl.add(new BDependency(
                    part.getPartName(),
                    new BVersion(
                        part.getVersion().getVendor(),
                        ver.major() + "." + (ver.minor() + 1)),
                    part.getType().getTypeSpec()));

                /*
                 * If the current QNX OS is 2.7, and we are installing this OS
                 * part, we will add an additional exclusion, so that you can
                 * only upgrade the current installation by an OS part that
                 * has a build number that is greater than the current, and
                 * is also evenly divisible by 100.
                 */
                if (ver.size() >= 3 &&
                        (ver.major() == 2 &&
                        ver.minor() == 7))
                {
                    // Worked values: build 350 becomes (350 + 99) / 100 * 100 = 400, giving
                    // 2.7.400. Build 400 is first bumped to 401 and then becomes 500, giving
                    // 2.7.500. Build 0 becomes 1 and then 100.
                    int newBuildNumber = ver.build();

                    // If the current QNX build number is evenly divisible by 100,
                    // increment it by one so we allow the next tier, otherwise
                    // round up to the next tier.
                    //
                    if (newBuildNumber % 100 == 0)
                    {
                        ++newBuildNumber;
                    }
                    newBuildNumber = ((newBuildNumber + 99) / 100) * 100;

                    excl.add(new BDependency(
                        part.getPartName(),
                        new BVersion(
                            part.getVersion().getVendor(),
                            ver.major() + "." + ver.minor() + "." + newBuildNumber),
                        part.getType().getTypeSpec()));
                }
            }
        }
    }

    /**
     * Add the default exclusions for a provided QNX NRE core part.
     */
    protected void addDefaultNreCoreExclusions(BPart part, Array excl)
    {
        // Only NRE parts whose name starts with nre-core-qnx qualify. Unlike the OS rule, there is
        // no special case for major version 1, and a version with size() below 2 adds nothing.
        if (part.getType().equals(BNrePart.TYPE) && part.getPartName().startsWith("nre-core-qnx"))
        {
            Version ver = part.getVersion().getVendorVersion();

            if (ver.size() >= 2)
            {
                // Excludes the next minor version, e.g. 3.7.x adds 3.8.
                excl.add(new BDependency(
                    part.getPartName(),
                    new BVersion(
                        part.getVersion().getVendor(),
                        ver.major() + "." + (ver.minor() + 1)),
                    part.getType().getTypeSpec()));

                /*
                 * If the NRE is version 3.8, and we are installing this NRE
                 * part, we will add an additional exclusion, so that the current
                 * nre-core part can only be upgraded by a part that has
                 * a build number that is greater than the current, and
                 * is also evenly divisible by 100.
                 */
                if (ver.size() >= 3 &&
                        (ver.major() == 3 &&
                        ver.minor() == 8))
                {
                    // For 3.8.120 the build rounds up to 200, adding an exclusion at 3.8.200. For
                    // 3.8.300 it is bumped to 301 and then becomes 400.
                    int newBuildNumber = ver.build();

                    // If the current build number is evenly divisible by 100,
                    // increment it by one so we allow the next tier, otherwise
                    // round up to the next tier.
                    //
                    if (newBuildNumber % 100 == 0)
                    {
                        ++newBuildNumber;
                    }
                    newBuildNumber = ((newBuildNumber + 99) / 100) * 100;

                    excl.add(new BDependency(
                        part.getPartName(),
                        new BVersion(
                            part.getVersion().getVendor(),
                            ver.major() + "." + ver.minor() + "." + newBuildNumber),
                        part.getType().getTypeSpec()));
                }
            }
        }
    }

    /**
     * Add the default exclusions for the QNX OS dependency of an
     * nre-config installable.
     */
    protected void addDefaultNreConfigExclusions(Array excl)
    {
        // The check uses this installable's own name, not a part name.
        if (this.getInstallableName().startsWith("nre-config") == false)
        {
            // Bail if this is not an nre-config installable
            return;
        }

        BDependency[] deps = this.getDependencies();

        for (int i = 0; i < deps.length; ++i)
        {
            BDependency dep = deps[i];

            // Matches an OS-type dependency on a part whose name starts with qnx and whose
            // relation is not exact. Exact dependencies are skipped and the scan continues.
            if (dep.getPartTypeSpec().equals(BOsPart.TYPE.getTypeSpec())
                && dep.getPartName().startsWith("qnx")
                && dep.getVersionRelation() != BVersionRelation.exact)
            {
                /*
                 * The first digits of the version define the OS version
                 */
                Version ver = dep.getVersion().getVendorVersion();

                // Same rules as addDefaultOsExclusions, but the name, version, vendor and type
                // spec come from the dependency rather than a provided part.
                if (ver.major() == 1)
                {
                    excl.add(new BDependency(
                        dep.getPartName(),
                        new BVersion(dep.getVersion().getVendor(), "2.0"),
                        dep.getPartTypeSpec()));
                }
                else if (ver.size() >= 2)
                {
                    excl.add(new BDependency(
                        dep.getPartName(),
                        new BVersion(
                            dep.getVersion().getVendor(),
                            ver.major() + "." + (ver.minor() + 1)),
                        dep.getPartTypeSpec()));

                    /*
                     * If the QNX OS dependency is 2.7, we will add an
                     * additional exclusion, so that you can only install
                     * with a build number that is greater than the dependent,
                     * and is also evenly divisible by 100.
                     */
                    if (ver.size() >= 3 &&
                            (ver.major() == 2 &&
                            ver.minor() == 7))
                    {
                        // Example: a dependency on 2.7.250 adds 2.7.300 alongside the 2.8
                        // exclusion.
                        int newBuildNumber = ver.build();

                        if (newBuildNumber % 100 == 0)
                        {
                            // If the current QNX build number is evenly
                            // divisible by 100, increment it by one so we allow
                            // the next tier, otherwise round up to the next tier.
                            //
                            ++newBuildNumber;
                        }
                        newBuildNumber = ((newBuildNumber + 99) / 100) * 100;

                        excl.add(new BDependency(
                            dep.getPartName(),
                            new BVersion(
                                dep.getVersion().getVendor(),
                                ver.major() + "." + ver.minor() + "." + newBuildNumber),
                            dep.getPartTypeSpec()));
                    }
                }

                // Only the first matching OS dependency is handled.
                break;
            }
        }
    }

    public XElem getPlatformXml()
    {
        return platformElem;
    }

    public void setPlatformXml(XElem elem)
    {
        // Removing the tracked platform child first means that, through this setter, the root
        // holds one platform element at most.
        if (platformElem != null)
        {
            rootElem.removeContent(platformElem);
        }

        platformElem = elem;
        rootElem.addContent(platformElem);
    }

    public void setPlatformBog(BIFile platformBogFile)
        throws Exception
    {
        setPlatformBog(platformBogFile, true);
    }

    public void setPlatformBog(BIFile platformBogFile, boolean isMerge)
        throws Exception
    {
        // Builds a fresh platform element. merge is written only when false, so a merging platform
        // element carries no merge attribute.
        XElem platformXml = new XElem("platform");

        if (isMerge == false)
        {
            platformXml.setAttr("merge", "false");
        }

        InputStream in = platformBogFile.getInputStream();
        // Takes the p elements under the first child element of the parsed document root and
        // copies each one before adding it to the new platform element.
        XElem[] pElems = XParser.make(in).parse().elem(0).elems("p");

        for (int i = 0; i < pElems.length; ++i)
        {
            platformXml.addContent(pElems[i].copy());
        }

        // The stream is closed after parsing, and any error while closing is ignored.
        try { in.close(); } catch (Exception e) {}

        setPlatformXml(platformXml);
    }

    public BTcpIpHostSettings getTcpIpSettings()
    {
        if (tcpIpElem == null)
        {
            return null;
        }
        else
        {
            // A new settings object is filled from the stored element on every call; null comes
            // back when no tcpIpSettings child is held.
            BTcpIpHostSettings result = new BTcpIpHostSettings();

            TcpUtil.updateFields(result, tcpIpElem);

            return result;
        }
    }

    public void setTcpIpSettings(BTcpIpHostSettings settings)
        throws Exception
    {
        // The old child is removed first, so null or read-only settings leave the root without a
        // tcpIpSettings element.
        if (tcpIpElem != null)
        {
            rootElem.removeContent(tcpIpElem);
        }

        if (settings == null)
        {
            tcpIpElem = null;
        }
        else if (!settings.getIsReadonly())
        {
            // Read-only settings are not serialized; only writable ones are converted to XML and
            // attached.
            tcpIpElem = TcpUtil.getHostSettingsXml(settings);

            rootElem.addContent(tcpIpElem);
        }
    }

    public void setStationTcpIpSettings()
        throws Exception
    {
        // Looks up the TCP/IP platform service through Sys and casts it. The service is polled
        // before its settings are read and stored through setTcpIpSettings.
        BTcpIpPlatformService tcpIpService = (BTcpIpPlatformService)Sys.getService(BTcpIpPlatformService.TYPE);

        tcpIpService.poll();
        setTcpIpSettings(tcpIpService.getSettings());
    }

    public void setDaemonTcpIpSettings(BDaemonSession session)
        throws Exception
    {
        // Fills a fresh settings object from the daemon session, then stores it through the same
        // replace logic.
        BTcpIpHostSettings settings = new BTcpIpHostSettings();

        TcpUtil.loadFromSession(settings, session);
        setTcpIpSettings(settings);
    }



    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////

    private DistributionManifest()
    {
        initialize();
    }

    private DistributionManifest(XElem manifestElem)
        throws Exception
    {
        super(manifestElem);
        // initialize clears the fields after the superclass has taken the element. The lookups
        // below then pick up any platform and tcpIpSettings children already present, so later
        // setters replace those children rather than add duplicates.
        initialize();

        platformElem = rootElem.elem("platform");
        tcpIpElem    = rootElem.elem("tcpIpSettings");
    }

    private final void initialize()
    {
        platformElem = null;
        tcpIpElem    = null;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private XElem platformElem;
    /**
     * This field and platformElem mirror the current children of the root element and are null
     * when no such child is held.
     */
    private XElem tcpIpElem;
}
