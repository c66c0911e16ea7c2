/*
 * Runs a station web service that gates a metering and cost reporting site behind a license, keeps
 * saved reports in a database table, and limits how many station sources may feed reports. On
 * start it refuses to run beside a second copy and reads the license once into static fields
 * shared by every instance. It then creates its home and upload folders, opens the database, and
 * builds the session and servlet that answer any request not claimed by a report in the reports
 * container. Saved reports live in one SAVED_REPORTS table keyed by user, public flag, name and
 * type, and legacy report files are moved into it. Station configs register into a static list
 * capped by the license, which history checks consult; a freed slot is offered to another waiting
 * config except during shutdown.
 */
package com.tridium.eas;

import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.enums.BHomePageSelectEnum;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.web.EasCostHandler;
import com.tridium.eas.web.EasServlet;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.BNiagaraNetwork;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.collection.BICollection;
import javax.baja.history.BIHistory;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * This component represents the EAS service
 *
 */
public class BEasService extends BWebServlet {

/////////////////////////////////////////////////////////////////////////////////////////
// BOG Properties
/////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <i>homePage</i> property.
   * This is the home page selection for the EAS web site.
   * @see #getHomePage
   * @see #setHomePage
   */
  public static final Property homePage =
    newProperty(0, BHomePageSelectEnum.useDefault, null);

  /**
   * Getter for the <i>homePage</i> property.
   * This is the home page selection for the EAS web site.
   * @see #homePage
   */
  public BHomePageSelectEnum getHomePage() {
    return (BHomePageSelectEnum)get(homePage);
  }

  /**
   * Setter for the <i>homePage</i> property.
   * This is the home page selection for the EAS web site.
   * @see #homePage
   */
  public void setHomePage(BHomePageSelectEnum v) {
    set(homePage, v, null);
  }

  /////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <i>customHomePage</i> property.
   * This is the custom home page file for the EAS web site.
   * @see #getCustomHomePage
   * @see #setCustomHomePage
   */
  public static final Property customHomePage =
    newProperty(0, BOrd.NULL, BFacets.make("targetType", "baja:IFile"));

  /**
   * Getter for the <i>customHomePage</i> property.
   * This is the custom home page file for the EAS web site.
   * @see #customHomePage
   */
  public BOrd getCustomHomePage() {
    return (BOrd)get(customHomePage);
  }

  /**
   * Setter for the <i>customHomePage</i> property.
   * This is the custom home page file for the EAS web site.
   * @see #customHomePage
   */
  public void setCustomHomePage(BOrd v) {
    set(customHomePage, v, null);
  }  
  
  /////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <i>visibleCustomRateComponents</i> property.
   * This property indicates which of the custom rate components are visible,
   * indicating that they have been unlocked.
   * @see #getVisibleCustomRateComponents
   * @see #setVisibleCustomRateComponents
   */
  public static final Property visibleCustomRateComponents =
    newProperty(0, BCustomRateComponents.DEFAULT, null);

  /**
   * Getter for the <i>visibleCustomRateComponents</i> property.
   * This property indicates which of the custom rate components are visible,
   * indicating that they have been unlocked.
   * @see #visibleCustomRateComponents
   * @see #getVisibleCustomRateComponents
   */
  public BCustomRateComponents getVisibleCustomRateComponents() {
    return (BCustomRateComponents)get(visibleCustomRateComponents);
  }

  /**
   * Setter for the <i>visibleCustomRateComponents</i> property.
   * This property indicates which of the custom rate components are visible,
   * indicating that they have been unlocked.
   * @see #visibleCustomRateComponents
   * @see #setVisibleCustomRateComponents
   */
  public void setVisibleCustomRateComponents(BCustomRateComponents v) {
    set(visibleCustomRateComponents, v, null);
  }

  /**
   * Slot for the <i>databaseConfiguration</i> property.
   * This property indicates the connection information to the database.
   * @see #getDatabaseConfiguration
   * @see #setDatabaseConfiguration
   */
  public static final Property databaseConfiguration =
    newProperty(0, new BDatabaseConfiguration(), null);

  /**
   * Getter for the <i>databaseConfiguration</i> property.
   * This property indicates the connection information to the database.
   * @see #databaseConfiguration
   * @see #getDatabaseConfiguration
   */
  public BDatabaseConfiguration getDatabaseConfiguration() {
    return (BDatabaseConfiguration)get(databaseConfiguration);
  }

  /**
   * Setter for the <i>databaseConfiguration</i> property.
   * This property indicates the connection information to the database.
   * @see #databaseConfiguration
   * @see #setDatabaseConfiguration
   */
  public void setDatabaseConfiguration(BDatabaseConfiguration v) {
    set(databaseConfiguration, v, null);
  }

  /**
   * Slot for the <i>reports</i> property.
   * This container holds the EAS report definitions
   * (<code>BEasReport</code> children).
   * @see #getReports
   * @see #setReports
   */
  public static final Property reports =
    newProperty(7, new BEasReportContainer(), null);

  /**
   * Getter for the <i>reports</i> property.
   * This container holds the EAS report definitions
   * (<code>BEasReport</code> children).
   * @see #reports
   * @see #getReports
   */
  public BEasReportContainer getReports() {
    return (BEasReportContainer)get(reports);
  }

  /**
   * Setter for the <i>reports</i> property.
   * This container holds the EAS report definitions
   * (<code>BEasReport</code> children).
   * @see #reports
   * @see #setReports
   */
  public void setReports(BEasReportContainer v) {
    set(reports, v, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BEasService.class);
  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constants and Statics
////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("eas");

  /**
   * The servlet name is fixed to "eas", and stripServletPrefix later removes it from request URIs
   * before reports and the servlet see them.
   */
  public BEasService() 
  { 
    setServletName("eas"); 
    setFlags(servletName, 1); 
    MULTISTATE = BUnit.make("easMultistate", "", BDimension.DEFAULT);
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Called when the service starts.  Make sure
   * that there is no more than one EAS service running in the station.
   */
  public final void serviceStarted() throws Exception {
    // Sys.getServices returns every running service of this type, so two copies both see a length
    // of 2 and both mark themselves fatal. Neither then calls super.serviceStarted or creates
    // directories, and later lifecycle methods and requests back off because isFatalFault is true.
    BComponent[] e2Services = Sys.getServices(TYPE);
    if (e2Services.length > 1)
    {
      for (int i = 0; i < e2Services.length; i++)
      {
        ((BEasService)e2Services[i]).configFatal("Only one EAS service is allowed per station. " + 
            "Remove duplicate EAS services(s) and restart station.");
      }
      return;
    }

    // checkLicense throws FeatureNotLicensedException when the feature is missing or unreadable,
    // so an unlicensed start ends here with the service fatal. A true result lets the station
    // config mix-in be enabled before the web servlet base class starts.
    if (checkLicense())
    {
      // Enable the EasStationConfig mix-in while the EAS service is running.
      getComponentSpace().enableMixIn(BEasStationConfig.TYPE);

      if (log.isTraceOn())
        log.trace("Starting the Eas Service...");

      super.serviceStarted();
      // The home and uploads folders are made only after a successful license check; folders that
      // already exist are left alone.
      createEasDirectories();
    }
  }

  /**
   * Called after all descendants have started.
   */
  public final void descendantsStarted() throws Exception {

    super.descendantsStarted();
    // The same license and fatal tests gate this second stage, so a duplicate or unlicensed
    // service never opens the database or builds a servlet.
    if (checkLicense() && !isFatalFault())
    {
      // Register all EASStationConfigs if the station is already started
      if (Sys.isStationStarted())
        registerStations(null);

      // The finally block runs on the success path and also after the catch's return, so the
      // server session and servlet are built and marked ready once this point is reached. If the
      // EasDatabase constructor threw, db keeps its previous value, which is null on a first
      // start.
      try
      {
        db = new EasDatabase(this);
        getDatabaseConfiguration().doOpenDatabase();
      }
      catch (Exception x)
      {
        log.error("Problem initializing EasDatabase", x);
        return;
      }
      finally
      {
        easServerSession = new EasServerDxSession(this, db);
        servlet = new EasServlet(this, easServerSession);
        servlet.setReady(true);
        servlet.init();
      }
    }
  }

  /**
   * This method is called after the station has started.
   */
  public final void stationStarted() throws Exception
  {
    // Stations are registered here on a normal boot; descendantsStarted covers a service that
    // starts into a station already running.
    super.stationStarted();
    if (checkLicense() && !isFatalFault())
      registerStations(null);
  }

  /**
   * This method will be called when this service is stopped.
   */
  public final void serviceStopped() throws Exception {
    if (log.isTraceOn())
      log.trace("Stopping the Eas Service...");

    // The mix-in is disabled and every config is unregistered with SHUTDOWN_CONTEXT. That context
    // tells unregisterEasStation not to offer freed slots to other configs while the BQL cursor is
    // still iterating.
    getComponentSpace().disableMixIn(BEasStationConfig.TYPE);
    unregisterStations();

    super.serviceStopped();
  }
  
  /**
   * Returns whether EAS E2 is licensed: EAS is licensed and
   * data points or EAS stations are licensed.
   */
  public final boolean isEasE2Licensed()  
  { 
    // A license with the eas feature but both limits at zero is the demo case. For example,
    // dataPoint.limit 0 and station.limit 5 give true here, while 0 and 0 give false and make
    // isDemo true.
    return isEasLicensed() && 
    (   licensedDataPoints > 0 
     || licensedEasStations > 0); 
  }

  /**
   * Returns whether EAS cost is licensed
   */
  public final boolean isEasCostLicensed()
  { 
    // Cost shares the E2 test, so any license that passes isEasE2Licensed also enables cost.
    return isEasE2Licensed(); 
  }

  /**
   * Returns whether EAS partitioning is licensed
   */
  public final boolean isEasPartitioningLicensed()
  { 
    // Returns false whatever the license holds; the partitioning flag read in checkLicense does
    // not enter into the answer.
    return false; 
  }
  
  ////////////////////////////////////////////////////////////////
  // License
  ////////////////////////////////////////////////////////////////
    
  public final EasDatabase getDatabase() { return db; }
      
  /**
   * Return true if this EAS environment is running in demo mode.
   * This is determined by -  if eas is licensed AND NOT(1+ data points
   * OR 1+ EAS Stations licensed)
   */
  public final boolean isDemo() { return isEasLicensed() && !isEasE2Licensed(); }

  /**
   * Returns the home page selection
   * @return  home page (ordinal)
   */
  public int getHomePageSelection() {
    return getHomePage().getOrdinal();
  }

  /**
   * Return the number of licensed data points
   */
  public final int getLicensedDataPointCount()
  {
    return licensedDataPoints;
  }
  
  /**
   * licensedCostMeters starts at Integer.MAX_VALUE, and nothing in this class assigns it.
   */
  public final int getLicensedMeterCount() { return licensedCostMeters; }

  /**
   * Return whether or not eas is licensed
   */
  public final boolean isEasLicensed() { return easFeatureLicensed; }
  
  ///////////////////////////////////////////////////////////////
// Licensing
///////////////////////////////////////////////////////////////    
    private boolean checkLicense()
    {
      // A fatal state, such as a duplicate service, short-circuits to false without reading the
      // license, so callers treat the service as unlicensed.
      if (isFatalFault())
        return false;
      try
      {
        // The license is read once and cached in static fields. After that licenseChecked stays
        // true, so later calls from any lifecycle method just return true.
        if (!licenseChecked)
        {
          Feature feature = Sys.getLicenseManager().getFeature("tridium", "eas");
          // A missing feature is thrown inside the try, so it lands in the catch below, which
          // repeats configFatal and rethrows; either way the caller receives
          // FeatureNotLicensedException.
          if (feature == null)
          {
            configFatal("eas not licensed");
            throw new FeatureNotLicensedException("eas not licensed");
          }

          // check runs before any field is set, so a feature that fails it, for example an expired
          // one, leaves easFeatureLicensed false and ends in the catch.
          feature.check();               // OK to pass, check expiration, etc
          easFeatureLicensed = true;

          // A limit is either the word none, in any letter case, meaning Integer.MAX_VALUE, or a
          // decimal count. For example, "NONE" gives 2147483647 and "250" gives 250. Text such as
          // "ten" throws NumberFormatException and makes the service fatal through the catch. An
          // absent key defaults to "0".
          String licensedDataPointString = feature.get("dataPoint.limit","0");
          if (licensedDataPointString != null)
          {
            if (TextUtil.toLowerCase(licensedDataPointString).equals(
                    "none"))
              licensedDataPoints = Integer.MAX_VALUE;
            else
              licensedDataPoints = Integer.parseInt(licensedDataPointString);
          }

          // Despite the variable name, this reads station.limit into licensedEasStations, the
          // capacity that registerEasStation enforces.
          String licensedMeterString = feature.get("station.limit","0");
          if (licensedMeterString != null)
          {
            if (TextUtil.toLowerCase(licensedMeterString).equals("none"))
              licensedEasStations = Integer.MAX_VALUE;
            else
            licensedEasStations = Integer.parseInt(licensedMeterString);
          }
          
          // Each of these two flags licenses a whole family of reports at once; they are applied
          // per report below.
          allE2ReportsLicensed = feature.getb("allE2Reports", false);
          allCostReportsLicensed = feature.getb("allCostReports", false);
          
          // now check all our licensed reports
          BEasReport[] reports = getReportList();
          if (reports != null)
          {
            int len = reports.length;
            for (int i = 0; i < len; i++)
            {
              String key = reports[i].getEasKey();
              // The keys allE2Reports and allCostReports name placeholder reports whose only role
              // is the flags above. They get no entry in licensedReports, so isReportLicensed
              // returns false for them.
              if (key.equalsIgnoreCase("allE2Reports") || key.equalsIgnoreCase("allCostReports"))
                continue;   // dummy report for indicating E2/cost reports are licensed
              
              // report types: 0 = E2, 1 = cost, 2 = E2 and cost
              int type = reports[i].getEasReportType();
              // A report is licensed when a family flag covers its type or its own key is set in
              // the feature. For example, type 2 with only allCostReports set is licensed, while
              // type 0 with only allCostReports set needs its own key.
              boolean keyVal = (allE2ReportsLicensed && (type == 0 || type == 2)) ||
                               (allCostReportsLicensed && (type == 1 || type == 2)) ||
                               feature.getb(key, false);

              // isDemo already sees the limits set above, so in demo mode every report in the
              // container is entered as licensed.
              if (isDemo())  // if we are in demo, all 'licensed' modules will be available
                keyVal = true;
              // Entries are made only for reports present when the license is first read; a report
              // added later has no entry, and isReportLicensed returns false for it.
              licensedReports.put(key, keyVal ? Boolean.TRUE : Boolean.FALSE);
            }
          }
          
          partitioningLicensed = feature.getb("partitioning", false);

          if (isDemo())
            log.message("The EAS service is running in DEMO mode.  To get out of DEMO mode, a new license and station restart is required.");

          // This flag is set only after every step succeeds. Any exception instead reaches the
          // catch, which clears the flag, marks the service fatal and rethrows.
          licenseChecked = true;
        }
      }
      catch (Exception e)
      {
        licenseChecked = false;
        configFatal("eas not licensed");
        throw new FeatureNotLicensedException("eas not licensed");
      }
      return licenseChecked;
    }
    
  /**
   * Check license for this report.
   * @param key One of the listed keys for this EAS installation.  This should come from the BEasReport.getEasKey.
   * @return true if that individual module is licensed
   */
  public final boolean isReportLicensed(String key)
  {
    // A null key, an unknown key and a missing map all read as unlicensed; only checkLicense fills
    // the map.
    if (key == null) return false;

    if (licensedReports == null) return false;
    
    Boolean b = (Boolean)licensedReports.get(key);
    if (b == null) return false;
    
    return b.booleanValue();
  }
  
  /**
   * Get the number of site meters that have rate links attached
   */
  public final int getAttachedMeterCount()
  {
    // Counts the meters, across all site groups, whose rate history has at least one rate link.
    // For example, two sites with three meters each, four of them with links, give 4. A meter
    // whose history fails to load has its stack trace printed and is not counted.
    int pointCount = 0;
    Group[] groups = Site.getGroups(easServerSession);
    if (groups != null)
    {
      for (int i = 0; i < groups.length; i++)
      {
        // Each group is cast to Site; a group of any other class would throw ClassCastException
        // out of this method.
        Vector meters = easServerSession.getMeterExec().getSiteMeters((Site)groups[i]);
        if (meters != null)
        {
          for(int j = 0; j < meters.size(); j++)
          {
            RateHistory rh = null;
            try
            {
              rh = (EasCostHandler.loadRateHistory(((Meter)meters.elementAt(j)).getId()));
            }
            catch(Exception x) { x.printStackTrace(); }
            
            if (rh != null && 
                rh.getRateLinks() != null && 
                rh.getRateLinks().length > 0)
              pointCount++;
          }
        }
      }
    }
    return pointCount;
  }

  ///////////////////////////////////////////////////////////////
// Directory functions
///////////////////////////////////////////////////////////////    
    private File easHomeDir;
    /**
     * The getters below set these lazily on first use and then reuse them.
     */
    private File reportsDir;
    private File dbDir;
    private File upldDir;

    private void createEasDirectories()
    {
      // This local easHomeDir shadows the field, and getHomeDirectory fills the field itself.
      // mkdirs also creates any missing parents, and its result is not checked.
      File easHomeDir = this.getHomeDirectory();
      if (!easHomeDir.exists())
        easHomeDir.mkdirs();

      File uploadDir = this.getUploadDirectory();
      if (!uploadDir.exists())
        uploadDir.mkdirs();
    }

    public File getHomeDirectory()
    {
      // The path is built on the first call and cached, so it always points at the eas folder
      // under the station home seen at that first call.
      if (this.easHomeDir == null)
      {
        File stationHome = Sys.getStationHome();
        this.easHomeDir = new File(stationHome, "eas");
      }
      return this.easHomeDir;
    }

    private File getOldReportsDirectory()
    {
      // migration/upgrade folder only
      if (this.reportsDir == null)
      {
        // Only the legacy report migration reads this folder.
        File shome = this.getHomeDirectory();
        this.reportsDir = new File(shome, "reports");
      }
      return this.reportsDir;
    }

    public File getUploadDirectory()
    {
      if (this.upldDir == null)
      {
        // This is the uploads folder under the eas home, created at start by createEasDirectories.
        File shome = this.getHomeDirectory();
        this.upldDir = new File(shome, "uploads");
      }
      return this.upldDir;
    }

    /**
     * Purge files older than five minutes from the 'uploads' directory of the EAS home directory
     */        
    public void purgeUploadDirectory()
    {
      // 1000*60*5 is 300000 ms, so the cutoff is five minutes before now. A file last modified six
      // minutes ago falls below the cutoff and is deleted; one modified four minutes ago is kept.
      // Despite its name, oneHourAgoMilli holds that five-minute cutoff.
      long uploadDirMaxAgeMilli = 1000*60*5; // 5 min
      // uploads cleanup
      long oneHourAgoMilli = System.currentTimeMillis() - uploadDirMaxAgeMilli;

      // iterate over all uploads
      String[] uploadDirFileList = this.getUploadDirectory().list();

      // Each name is joined to the upload folder because list returns bare names. A subfolder is
      // handled like a file, and delete removes it only if it is empty.
      for (int i=0; i<uploadDirFileList.length; i++)
      {
        File currFile = new File(this.getUploadDirectory(), uploadDirFileList[i]);
        if (currFile.lastModified() < oneHourAgoMilli)
          currFile.delete();
      }
    }

    private void updateSavedReports(Connection conn, File dir, String category)
    {
      if (dir == null || !dir.exists())
        return;

      // The folder's own name becomes the category passed to its subfolders and the report type of
      // its files. So reports/x.rep is stored as user "public", type "reports", PUBLIC_REPORT 1,
      // while reports/u/t/x.rep gets user "u", type "t" and PUBLIC_REPORT 0.
      String userOrType = dir.getName();

      String[] files = dir.list();
      int len = files.length;

      for (int i = 0; i < len; i++)
      {
        File next = new File(dir, files[i]);

        // A name matches when .rep or .xml appears anywhere in it.
        if (next.isDirectory()) // sub-directory
          updateSavedReports(conn, next, userOrType);
        else if ( (files[i].indexOf(".rep") != -1) ||        // legacy
                  (files[i].indexOf(".xml") != -1) ) // old BConfigDocument format
        {
          PreparedStatement pstmt = null;
          boolean error = true;
          InputStream is = null;
          try
          {
            if (log.isTraceOn())
              log.trace("Upgrading saved report " + next.getCanonicalPath());

            // The last four characters are taken as the extension, so monthly.rep becomes the
            // report name monthly.
            String key = files[i].substring(0, files[i].length() - 4);

            pstmt = conn.prepareStatement("insert into " +
                    this.getDatabase().
                    getDBSpecific().
                    getFullTableName("EAS", "SAVED_REPORTS") +
                    " (REPORT_ID, PUBLIC_REPORT, REPORT_USER, REPORT_NAME, REPORT_TYPE, REPORT_DATA) " +
                    "VALUES (?, ?, ?, ?, ?, ?)");
            pstmt.setInt(2, (category.equals("public")) ? 1 : 0);
            pstmt.setString(3, category);
            pstmt.setString(4, key);
            pstmt.setString(5, userOrType);

            // tries starts at 10 and is tested after a pre-decrement, so the loop makes at most
            // ten attempts, the last with tries at 0. Each attempt reopens the file and asks for a
            // new REPORT_ID, so a retry never reuses an id that already failed. On the last
            // attempt an exception is rethrown to the outer catch, which logs it and keeps the
            // file.
            int tries = 10;
            while (error && (--tries >= 0))
            {
              is = new FileInputStream(next);
              // available on a FileInputStream gives the bytes left in the file, used here as the
              // stream length.
              pstmt.setBinaryStream(6, is, is.available());
              try
              {
                pstmt.setInt(1, this.getDatabase().getNewId());
                // An update count other than 1 leaves error true and triggers another attempt, the
                // same as an exception does.
                error = pstmt.executeUpdate() != 1;
              }
              catch (Exception x)    // retry on error
              {
                if (tries == 0)
                  throw x;
              }
              try
              {
                is.close();
              }
              catch (Exception x)
              {
                // Ignore
              }
              is = null;
            }

            // The file is deleted only after a confirmed insert, so a row that failed leaves its
            // source file for a later migration.
            if (error)
            {
              log.error("Could not upgrade saved report " + next.getCanonicalPath());
            }
            else
            {
              if (log.isTraceOn())
                log.trace("Removing old saved report file " + next.getCanonicalPath());
              next.delete();
            }
          }
          catch (Exception x)
          {
            log.error("Problem upgrading saved reports.", x);
            if (is != null) try { is.close(); } catch (Exception e) { }
          }
          finally
          {
            if (pstmt != null) try { pstmt.close(); } catch (SQLException sqlex) { }
          }
        }
      }

      try
      {
        if (log.isTraceOn())
          log.trace("Removing old saved report directory " + dir.getCanonicalPath());
      }
      catch (Exception ioex) { }
      // File.delete removes a folder only when it is empty, so a folder stays while any of its
      // files failed to migrate or did not match the extensions.
      dir.delete();
    }

    /**
     * The legacy tree starts at eas/reports with the category public; each migrated file is
     * deleted and each emptied folder is removed.
     */
    public void upgradeSavedReports(Connection c)
    {
      // Get old report directory
      File reportsDir = this.getOldReportsDirectory();
      updateSavedReports(c, reportsDir, "public");
    }

  ///////////////////////////////////////////////////////////////
// Saved reports
///////////////////////////////////////////////////////////////

  /**
   * Store the report data in the saved reports table.  A public report is
   * stored when username is null.  If this report already exists, just
   * overwrite it
   */
    public void saveReport(String username, String filename, String reportType, byte[] data)
      throws IOException
  {
    // The first query decides between update and insert. If it fails with SQLException, the error
    // is only logged and the method goes on to insert a new row.
    boolean updating = false;
    int reportId = -1;

    Connection conn = this.getDatabase().getConnection();
    ResultSet rs = null;
    PreparedStatement stmt = null;

    try
    {
      stmt = conn.prepareStatement("select REPORT_ID from " +
              this.getDatabase().
              getDBSpecific().
              getFullTableName("EAS", "SAVED_REPORTS") +
              " where REPORT_USER=? and PUBLIC_REPORT=? and REPORT_NAME=? and REPORT_TYPE=?");
      // A null username maps to user "public" with PUBLIC_REPORT 1; any other name is a private
      // row with PUBLIC_REPORT 0.
      stmt.setString(1, (username != null) ? username : "public");
      stmt.setInt(2, (username == null) ? 1 : 0);
      stmt.setString(3, filename);
      stmt.setString(4, reportType);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        reportId = rs.getInt(1);
        updating = true;
      }
    }
    catch (SQLException sqlx)
    {
      log.error("Problem checking for saved report of same name.", sqlx);
    }
    finally
    {
      if (rs != null) try { rs.close(); } catch (SQLException e) { log.error("Cannot close result set", e); }
      if (stmt != null) try { stmt.close(); } catch (SQLException e) { log.error("Cannot close statement", e); }
    }


    PreparedStatement pstmt = null;
    InputStream is = null;

    if (updating)
    {
      try
      {
        // The existing id, read from the database as an int, is appended to the SQL text. Only the
        // data column changes; user, name and type stay as they were.
        pstmt = conn.prepareStatement("update " +
                this.getDatabase().
                getDBSpecific().
                getFullTableName("EAS","SAVED_REPORTS") +
                " SET REPORT_DATA = ? where REPORT_ID="+reportId);
        is = new ByteArrayInputStream(data);
        // ByteArrayInputStream.available is the full array length here, since nothing has been
        // read yet.
        pstmt.setBinaryStream(1, is, is.available());
        pstmt.executeUpdate();
      }
      catch (SQLException sqlex)
      {
        log.error("Problem updating saved report.", sqlex);
      }
    }
    else
    {
      try
      {
        pstmt = conn.prepareStatement("insert into " +
                this.getDatabase().
                getDBSpecific().
                getFullTableName("EAS", "SAVED_REPORTS") +
                " (REPORT_ID, PUBLIC_REPORT, REPORT_USER, REPORT_NAME, REPORT_TYPE, REPORT_DATA) " +
                "VALUES (?, ?, ?, ?, ?, ?)");
        pstmt.setInt(2, (username == null) ? 1 : 0);
        pstmt.setString(3, (username != null) ? username : "public");
        pstmt.setString(4, filename);
        pstmt.setString(5, reportType);

        boolean error = true;
        int tries = 10;


        // This is the same bounded retry as the migration: at most ten attempts, each with a fresh
        // stream and a new id, rethrowing on the last so the catch below logs it. A final update
        // count other than 1 is logged as a failed save. Errors are logged rather than thrown, so
        // callers see no IOException from them.
        while (error && (--tries >= 0))
        {
          is = new ByteArrayInputStream(data);
          pstmt.setBinaryStream(6, is, is.available());
          try
          {
            pstmt.setInt(1, this.getDatabase().getNewId());
            error = pstmt.executeUpdate() != 1;
          }
          catch (Exception x)    // retry on error
          {
            if (tries == 0)
              throw x;
          }
          try
          {
            is.close();
          }
          catch (Exception x)
          {
            // Ignore
          }
          is = null;
        }

        if (error)
          log.error("Could not save report " + filename);
      }
      catch (Exception x)
      {
        log.error("Problem creating saved report.", x);
      }
    }

    // After a completed insert loop, is is null and the surrounding catch absorbs the resulting
    // exception; on the update path this closes the array stream.
    try
    {
      is.close();
    }
    catch (Exception x)
    {
      // Ignore
    }

    if (pstmt != null) try { pstmt.close(); } catch (SQLException e) { }

    try
    {
      // The commit is explicit and happens before the connection goes back through freeConnection.
      // A failed commit is ignored, so the caller gets no signal that the save did not persist.
      conn.commit();
    }
    catch (SQLException sqlex) { }

    this.getDatabase().freeConnection(conn);
  }

    /**
     * Load the data of a saved report, falling back to the public report
     * of the same name and type
     */
    public byte[] loadReport(String username, String filename, String reportType)
      throws IOException
    {
      // Returns null when neither query finds a row, or when an SQLException occurs, which is
      // logged rather than thrown.
      byte[] reportData = null;
      Connection conn = null;
      ResultSet rs = null;
      PreparedStatement stmt = null;

      ByteArrayOutputStream baos = null;
      BufferedInputStream bois = null;
      try
      {
        conn = this.getDatabase().getConnection();
        stmt = conn.prepareStatement("select REPORT_DATA " +
                               "from " +
                               this.getDatabase().
                               getDBSpecific().
                               getFullTableName("EAS", "SAVED_REPORTS") +
                               " where REPORT_USER=? and PUBLIC_REPORT=? and REPORT_NAME=? and REPORT_TYPE=?");
        stmt.setString(1, (username != null) ? username : "public");
        stmt.setInt(2, (username == null) ? 1 : 0);
        stmt.setString(3, filename);
        stmt.setString(4, reportType);
        rs = stmt.executeQuery();

        // A row matching the given user, or the public row when username is null, takes priority.
        // For a named user with no row of their own, the second query falls back to a public
        // report with the same name and type.
        if (rs.next())
        {
          baos = new ByteArrayOutputStream();
          bois = new BufferedInputStream(rs.getBinaryStream(1));
          // Copies the blob in 1024-byte chunks until read returns -1.
          byte[] buffer = new byte[1024];
          int bytes;
          while ((bytes = bois.read(buffer, 0, buffer.length)) != -1)
            baos.write(buffer, 0, bytes);
          reportData = baos.toByteArray();
        }
        else
        {
          // The first result set and statement are closed before stmt is replaced, because the
          // finally block only sees the last ones.
          rs.close();
          stmt.close();
          stmt = conn.prepareStatement("select REPORT_DATA " +
                                 "from " +
                                 this.getDatabase().
                                 getDBSpecific().
                                 getFullTableName("EAS", "SAVED_REPORTS") +
                                 " where PUBLIC_REPORT=1 and REPORT_NAME=? and REPORT_TYPE=?");
          stmt.setString(1, filename);
          stmt.setString(2, reportType);
          rs = stmt.executeQuery();

          if (rs.next())
          {
            baos = new ByteArrayOutputStream();
            bois = new BufferedInputStream(rs.getBinaryStream(1));
            byte[] buffer = new byte[1024];
            int bytes;
            while ((bytes = bois.read(buffer, 0, buffer.length)) != -1)
              baos.write(buffer, 0, bytes);

            reportData = baos.toByteArray();
          }
        }
      }
      catch (SQLException sqlex)
      {
        log.error("Problem loading saved report " + filename, sqlex);
      }
      finally
      {
        // The streams are null when no row matched. Each close has its own catch-all, so one
        // failure does not skip the others.
        try { baos.close(); } catch (Exception e) { }
        try { bois.close(); } catch (Exception e) { }
        if (rs != null) try { rs.close(); } catch (SQLException e) { log.error("Cannot close result set", e); }
        if (stmt != null) try { stmt.close(); } catch (SQLException e) { log.error("Cannot close statement", e); }
        if (conn != null)
          this.getDatabase().freeConnection(conn);
      }

      return reportData;
    }

    public boolean deleteReport(BUser user, String username,
                                String filename,
                                String reportType)
    {
      // A null username targets the shared public row, which needs admin write permission on this
      // service; private rows get no permission check here. user must not be null, because its
      // permissions are read first.
      boolean publicReport = username == null;
      BPermissions reportPerm = user.getPermissionsFor(this);
      if (publicReport && !reportPerm.hasAdminWrite())
        return false;

      boolean deleted = false;
      Connection conn = null;
      ResultSet rs = null;
      PreparedStatement stmt = null;
      try
      {
        conn = this.getDatabase().getConnection();
        stmt = conn.prepareStatement("delete " +
              "from " +
              this.getDatabase().
              getDBSpecific().
              getFullTableName("EAS", "SAVED_REPORTS") +
              " where REPORT_USER=? and PUBLIC_REPORT=? and REPORT_NAME=? and REPORT_TYPE=?");
        stmt.setString(1, (username != null) ? username : "public");
        stmt.setInt(2, (username == null) ? 1 : 0);
        stmt.setString(3, filename);
        stmt.setString(4, reportType);
        // The delete count is not checked, so true means only that the statement ran; deleting a
        // name that does not exist also returns true.
        stmt.executeUpdate();
        deleted = true;
      }
      catch (SQLException sqlex)
      {
        log.error("Problem deleting saved report " + filename, sqlex);
      }
      finally
      {
        if (rs != null) try { rs.close(); } catch (SQLException e) { log.error("Cannot close result set", e); }
        if (stmt != null) try { stmt.close(); } catch (SQLException e) { log.error("Cannot close statement", e); }
        if (conn != null)
        {
          // The commit comes before freeConnection, and a failed commit is ignored even though
          // deleted may already be true.
          try { conn.commit(); } catch (SQLException e) {}
          this.getDatabase().freeConnection(conn);
        }
      }
      return deleted;
    }

    public Hashtable getReports (String reportType,
                                  BUser user,
                                  boolean getPublic,
                                  boolean getUser)
    {
      // The result maps each report type to a Vector of names. Its initial capacity is 16 with
      // public reports or 8 without, times 9 when reportType is null, so getPublic with a null
      // type gives 144.
      int size = getPublic ? 16 : 8;
      if (reportType == null)
        size *= 9;
      Hashtable list = new Hashtable(size);
      appendReports(list, reportType, user, getPublic, getUser);
      return list;
    }

    public void appendReports (Hashtable list,
                               String reportType,
                               BUser user,
                               boolean getPublic,
                               boolean getUser)
    {
      Connection conn = null;
      ResultSet rs = null;
      PreparedStatement stmt = null;

      try
      {
        conn = this.getDatabase().getConnection();
        // First, get all the public reports
        if (getPublic)
        {
          // Public rows are read first, so within each type's Vector the public names come before
          // the user's private names, and a name present in both appears twice.
          StringBuffer qstring = new StringBuffer();
          qstring.append("select REPORT_NAME, REPORT_TYPE " +
                         "from " +
                         this.getDatabase().
                         getDBSpecific().
                         getFullTableName("EAS", "SAVED_REPORTS") +
                         " where PUBLIC_REPORT=1");
          // The type parameter is added only when a filter is given, so a null reportType returns
          // every type.
          if (reportType != null)
            qstring.append(" and REPORT_TYPE=?");

          stmt = conn.prepareStatement(qstring.toString());
          if (reportType != null)
            stmt.setString(1, reportType);
          rs = stmt.executeQuery();

          while (rs.next())
          {
            String name = rs.getString(1);
            String category = rs.getString(2);

            Vector vec = (Vector) list.get(category);
            if (vec == null)
            {
              vec = new Vector(10);
              list.put(category, vec);
            }
            vec.addElement(name);
          }
        }
        // Private rows are read only when asked for and when a user is given. They match on the
        // user's name, and the type filter becomes parameter 2.
        if (getUser && user != null)
        {
          // Closing the previous statement also closes its result set before rs is replaced.
          if (stmt != null)
            stmt.close();
          StringBuffer qstring = new StringBuffer();
          qstring.append("select REPORT_NAME, REPORT_TYPE " +
                         "from " +
                         this.getDatabase().
                         getDBSpecific().
                         getFullTableName("EAS", "SAVED_REPORTS") +
                         " where PUBLIC_REPORT=0 and REPORT_USER=?");
          if (reportType != null)
            qstring.append(" and REPORT_TYPE=?");

          stmt = conn.prepareStatement(qstring.toString());
          stmt.setString(1, user.getUsername());
          if (reportType != null)
            stmt.setString(2, reportType);
          rs = stmt.executeQuery();

          while (rs.next())
          {
            String name = rs.getString(1);
            String category = rs.getString(2);

            Vector vec = (Vector) list.get(category);
            if (vec == null)
            {
              vec = new Vector(10);
              list.put(category, vec);
            }
            vec.addElement(name);
          }
        }
      }
      catch (SQLException sqlx)
      {
        log.error("Problem finding reports", sqlx);
      }
      finally
      {
        if (rs != null) try { rs.close(); } catch (SQLException e) { log.error("Cannot close result set", e); }
        if (stmt != null) try { stmt.close(); } catch (SQLException e) { log.error("Cannot close statement", e); }
        if (conn != null)
        {
          try { conn.commit(); } catch (SQLException e) { }
          this.getDatabase().freeConnection(conn);
        }
      }
    }

  ///////////////////////////////////////////////////////////////
// WebServlet functions
///////////////////////////////////////////////////////////////  
  
  /**
   * Implementation of a servlet "doGet"
   *
   * @param op The web request
   */
  public final void doGet(WebOp op) throws Exception
  {
    // The request is refused with status 405 when the license feature is off or the service is
    // disabled or fatal, before any URI parsing.
    if (!isEasLicensed() || isDisabled() || isFatalFault())
    {
      op.getResponse().sendError(405, "Get");
      return;
    }

    // After the prefix is removed, the reports container gets the first chance: a report bound to
    // this URI handles it, and anything else goes to the servlet built in descendantsStarted.
    String easRequestUri = stripServletPrefix( op.getRequest().getRequestURI() );
    if (log.isTraceOn())
    {
      log.trace("***********************************************");
      log.trace("Processing EasService doGet request with the following");
      log.trace("   Method: "                    + op.getRequest().getMethod());
      log.trace("   PathInfo: "                  + op.getRequest().getPathInfo());
      log.trace("   PathTranslated: "            + op.getRequest().getPathTranslated());
      log.trace("   ContextPath: "               + op.getRequest().getContextPath());
      log.trace("   QueryString: "               + op.getRequest().getQueryString());
      log.trace("   RemoteUser: "                + op.getRequest().getRemoteUser());
      log.trace("   RequestedSessionId: "        + op.getRequest().getRequestedSessionId());
      log.trace("   RequestURI: "                + op.getRequest().getRequestURI());
      log.trace("   RequestURL: "                + op.getRequest().getRequestURL().toString());
      log.trace("   ServletPath: "               + op.getRequest().getServletPath());

      log.trace("   easRequestUri: " + easRequestUri);
      log.trace("***********************************************");
    }

    BEasReport report = getReports().getReportByUri(easRequestUri);
    if (report != null)
      report.doGet(op);
    else
      servlet.doGet(op);
  }
  
  /**
   * Implementation of a servlet "doPost"
   *
   * @param op The web request
   */
  public final void doPost(WebOp op) throws Exception
  {
    // Mirrors doGet: the same license and state gate, then a report chosen by URI or the servlet.
    if (!isEasLicensed() || isDisabled() || isFatalFault())
    {
      op.getResponse().sendError(405, "Post");
      return;
    }

    String easRequestUri = stripServletPrefix(op.getRequest().getRequestURI());
    if (log.isTraceOn())
    {
      log.trace("***********************************************");
      log.trace("Processing EasService doPost request with the following");
      log.trace("   Method: "                    + op.getRequest().getMethod());
      log.trace("   PathInfo: "                  + op.getRequest().getPathInfo());
      log.trace("   PathTranslated: "            + op.getRequest().getPathTranslated());
      log.trace("   ContextPath: "               + op.getRequest().getContextPath());
      log.trace("   QueryString: "               + op.getRequest().getQueryString());
      log.trace("   RemoteUser: "                + op.getRequest().getRemoteUser());
      log.trace("   RequestedSessionId: "        + op.getRequest().getRequestedSessionId());
      log.trace("   RequestURI: "                + op.getRequest().getRequestURI());
      log.trace("   RequestURL: "                + op.getRequest().getRequestURL().toString());
      log.trace("   ServletPath: "               + op.getRequest().getServletPath());

      log.trace("   easRequestUri: " + easRequestUri);
      log.trace("***********************************************");
    }
    BEasReport report = getReports().getReportByUri(easRequestUri);
    if (report != null)
      report.doPost(op);
    else
      servlet.doPost(op);
  }

  /**
   * With the servlet name eas, "/eas/meters/" becomes "/meters/" and then "/meters", and "eas/x"
   * becomes "/x". "/eas/" becomes "/", which keeps its slash because a result of length 1 is not
   * trimmed. A URI without the prefix only loses a trailing slash.
   */
  private String stripServletPrefix(String requestUri)
  {
    String easRequestUri = requestUri;
    if (requestUri.startsWith("/" + this.getServletName() ))
      easRequestUri = requestUri.substring( this.getServletName().length() + 1 );  // +1 for extra "/"
    else if (requestUri.startsWith(this.getServletName()))
      easRequestUri = requestUri.substring( this.getServletName().length() );
    if (easRequestUri.length() > 1 && easRequestUri.endsWith("/"))
      easRequestUri = easRequestUri.substring( 0, easRequestUri.length()-1 );   // remove ending slash in parse if needed
    return easRequestUri;
  }

  /**
   * BComplex "getIcon" functionality.
   */
  public BIcon getIcon()    { return icon; }

  /**
   * Service "getServiceTypes" functionality.
   */
  public Type[] getServiceTypes() { return serviceTypes; }
  
  ///////////////////////////////////////////////////////////////
// UI Proxying
///////////////////////////////////////////////////////////////    
    public boolean isCustomRateComponentUnlocked(String typeId)
    {
      // True when typeId is listed in visibleCustomRateComponents, the set of custom rate
      // components marked unlocked.
      return this.getVisibleCustomRateComponents().includes(typeId);
    }

    public final BEasReport[] getReportList()
    {
      // Returns only the BEasReport children of the reports container; children of other types are
      // skipped.
      return (BEasReport[])this.getReports().getChildren(BEasReport.class);
    }
    
    ///////////////////////////////////////////////////////////////
// Internal data
///////////////////////////////////////////////////////////////    
    public EasServerDxSession getEasServerSession() { return easServerSession; }

    ///////////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////////    
    /**
     * This function gets the BUser associated with a username.
     *
     * @param remoteUser The authenticated Niagara username to get the BUser for.
     */
    public static BUser getUser(String remoteUser)
    {
      // A null or empty remote user maps to the guest user; any other name is looked up in the
      // user service.
      if(remoteUser == null || remoteUser.length() == 0)
        return BUserService.getService().getGuestUser();

      return BUserService.getService().getUser(remoteUser);
    }
    
    /**
     * These license fields are static, so every instance of this class shares the values read by
     * the first successful checkLicense.
     */
    private static boolean licenseChecked = false;
    private static final BIcon icon = BIcon.make("module://eas/com/tridium/eas/web/images/lineChart.png");
    private static Type[] serviceTypes = { BEasService.TYPE };
    private static boolean easFeatureLicensed = false;
    private static int licensedDataPoints = 0;                 // max number of data points allowed to have reports
    private static int licensedCostMeters = Integer.MAX_VALUE;
    private static boolean partitioningLicensed = false;
    private static HashMap licensedReports = new HashMap();     // report keys versus (boolean) licensed
    private static boolean allE2ReportsLicensed = false;
    private static boolean allCostReportsLicensed = false;
    private static int licensedEasStations = 0;                // max number of EAS Stations
    /**
     * Holds the registered station sources for all instances. registerEasStation and
     * unregisterEasStation lock on it while changing it, and its size is compared against
     * licensedEasStations.
     */
    private static Array registeredStations = new Array(BComplex.class);  
    /**
     * It is compared by identity, so only this exact object marks a shutdown unregistration. Any
     * other context, null included, lets unregisterEasStation refill the freed slot.
     */
    private static final Context SHUTDOWN_CONTEXT = new BasicContext()
    {
      public boolean equals(Object o) { return this == o; }
      public String toString() { return "Context.easShutdown"; }
    };
    /**
     * These three are first set in descendantsStarted and are null before it gets that far.
     */
    private EasDatabase db;
    private EasServerDxSession easServerSession;
    private EasServlet servlet;
    
    public static BUnit MULTISTATE = BUnit.make("easMultistate", "", BDimension.DEFAULT);
    
    public static final int DEMO_DP_COUNT = 88;
    
///////////////////////////////////////////////////////////////
// Eas Station Stuff
///////////////////////////////////////////////////////////////
    public final boolean isEasStationLicensed(BIHistory ih)
    {
      // The history's last source ord is resolved against this service, then its parents are
      // walked up to the first accepted history source. The history counts only if that source is
      // registered. A null history, an empty source list, a non-complex target or any exception
      // gives false.
      if (ih == null)
        return false;
      try 
      {
        BOrdList ordList = ih.getConfig().getSource();
        if (ordList.size() > 0)
        {
          BOrd lastSourceOrd = ordList.get(ordList.size()-1);
          BObject sourceObj = lastSourceOrd.get(this);
          if (!sourceObj.isComplex())
            return false;

          BComplex source = sourceObj.asComplex();

          while (source != null)
          {
            if( BEasStationConfig.isAcceptedHistorySource(source))
            {
              // When a station proxy's name differs from the device name in the history id, the
              // network's station with that device name replaces it. A failed lookup keeps the
              // original proxy.
              if (source instanceof NiagaraStation)
              {
                try
                {      
                  String devName = ih.getId().getDeviceName();
                  if (!devName.equals(((NiagaraStation) source).getStationName()))
                  {
                    BNiagaraNetwork ndNet = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
                    NiagaraStation station = ndNet.getStation(devName);
                    if (station != null)
                      source = (BComplex) station;
                  } 
                }
                catch (Exception x) { }
              }
              // The first accepted source ends the walk whether or not it is registered, so a
              // registered ancestor higher up is not considered.
              return registeredStations.contains(source);
            }
            source = source.getParent();
          }// while
        }// test last element exists
      }
      catch (Exception x) 
      {
        if (log.isTraceOn())
          log.trace("Cannot determine if covered under station.limit for history " + ih.getId(), x); 
      }
      return false;
    }
    
    public final int getLicensedStationCount()
    {
      return licensedEasStations;
    }

    public final int getEasStationCount()
    {
      return registeredStations.size();
    }

    final boolean registerEasStation(BEasStationConfig config)
    {
      // A config that is already registered reports success without taking another slot.
      if( config.registeredSource != null) 
        return true;

      // The config's parent is the source counted against the limit.
      BComplex src = config.getParent();


      // filter out non accepted sources
      if(!BEasStationConfig.isAcceptedHistorySource(src))
        return false;

      // The capacity test and the add happen under one lock, so two configs cannot both take the
      // last slot. For example, with station.limit 3 and three sources registered, a fourth config
      // gets false.
      synchronized(registeredStations)
      {
        // test for room
        if (registeredStations.size() >= licensedEasStations)
          return false; 
        // Save as registered
        registeredStations.add(src);
        config.registeredSource = src; 
        return true;
      }
    }

    final void unregisterEasStation(BEasStationConfig config, Context cx)
    {
      if( config.registeredSource == null)
        return;

      synchronized(registeredStations)
      {
        // Save as unregistered
        registeredStations.remove(config.registeredSource);
        // Clearing registeredSource lets the same config register again later.
        config.registeredSource = null;
      }

      // filter out shutdown so we don't mutate cache during iteration
      if( SHUTDOWN_CONTEXT != cx) 
        registerStations(config);
    }   

    /**
     * Runs a BQL query for every EasStationConfig in the station and asks each one to register
     * with this service, skipping the config passed as exception. When an exception is given, the
     * walk stops as soon as the list is full, since only a freed slot needs filling. A full
     * start-up walk goes on to the end.
     */
    private  void registerStations(BEasStationConfig exception)
    {
      BICollection col = (BICollection) BOrd.make(
      "station:|slot:/|bql:select from eas:EasStationConfig").resolve().get();      
      for(Cursor c=col.cursor(); c.next(); )
      {
        BEasStationConfig ec = (BEasStationConfig)c.get();     
        // Skip exception
        if (ec != exception)
          ec.register(this);
          
        if (exception != null && registeredStations.size() >= licensedEasStations)
          break;
      }
    }

    private void unregisterStations()
    {
      // Unregisters every config with SHUTDOWN_CONTEXT, so no refill runs while this cursor is
      // open.
      BICollection col = (BICollection) BOrd.make(
      "station:|slot:/|bql:select from eas:EasStationConfig").resolve().get();      
      for(Cursor c=col.cursor(); c.next(); )
        ((BEasStationConfig)c.get()).unregister(this, SHUTDOWN_CONTEXT);
    }
}
