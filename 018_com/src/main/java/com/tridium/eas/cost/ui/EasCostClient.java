/*
 * Static helpers that call the server's /eas/cost endpoints through an EasSession to list, fetch,
 * save, rename and delete rates, rate histories, reconciliation reports, analyzer reports and
 * budgets, and to run reconciliations. Each read uses easSession.get and expects the reply to
 * start with an int: a count for name lists, or a flag that, when positive, is followed by one XML
 * document read by XmlDecoder. Each write uses easSession.put and either sends one XmlEncoder
 * document as the body or sends an empty body with every value in the query string. The two run
 * methods instead open a URLConnection themselves, so they can post a body and read a report back
 * on the same request. Two static tables, built on first use, cache the custom rate components
 * read from a bundled properties file.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasClientSession;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.baja.units.BUnit;

/*
 * This class is the client job interface to perform cost billing
 * related server-side tasks.
 */
public class EasCostClient {
  /**
   * Filled on the first call to loadUnlockedCustomRateComponents and returned unchanged after
   * that, so it holds only the entries that passed the unlock check for the session given on that
   * first call.
   */
  private static Hashtable unlockedCustomRateComponentMap = null;
  /**
   * Filled on the first call to loadCustomRateComponents with every entry of the properties file,
   * with no unlock check.
   */
  private static Hashtable customRateComponentMap         = null;

  /**
   * Reads a count and then that many readUTF strings; a count of 0 gives an empty array while a
   * negative count gives null, so callers must handle both.
   */
  public static String[] retrieveRateNames(EasSession easSession) throws Exception {
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/ratelist"));
    int numberOfRates = dataInputStream.readInt();
    if (numberOfRates < 0) return null;
    String[] strings = new String[numberOfRates];

    for (int i = 0; i < numberOfRates; i++) {
      strings[i] = dataInputStream.readUTF();
    }
    dataInputStream.close();

    return strings;
  }

  public static Rate retrieveRate(EasSession easSession, String rateName) throws Exception {
    // A null name returns null without contacting the server.
    if (rateName == null) return null;

    // The name is URL-encoded so that spaces or ampersands in a rate name cannot split the query
    // string.
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/rate?name=" + XmlEncoder.encodeUrl(rateName)));
    int rateExists = dataInputStream.readInt();
    // The server writes a leading int: zero or negative means there is no such rate and nothing
    // more is read, while a positive value means an XML document follows.
    if (rateExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    // The cast assumes the document decodes to a Rate; any other type throws ClassCastException
    // here.
    Rate rate = (Rate)xmlDecoder.decodeDocument();
    dataInputStream.close();

    return rate;
  }

  /**
   * Returns false only for a null rate; otherwise the rate is written as one XML document, and
   * true means the body was written and closed, not that the server accepted it, since no reply is
   * read.
   */
  public static boolean storeRate(EasSession easSession, Rate rate) throws Exception {
    if (rate == null) return false;

    OutputStream outputStream = easSession.put("/eas/cost/saveRate");
    XmlEncoder xmlEncoder = new XmlEncoder(outputStream);
    xmlEncoder.encodeDocument(rate);
    // Flushing and closing the put stream is what completes the request, so both must happen
    // before returning.
    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * The request has no body; both names travel URL-encoded in the query, and true is returned
   * whenever no exception is thrown.
   */
  public static boolean renameRate(EasSession easSession, String oldName, String newName) throws Exception {
    OutputStream outputStream = easSession.put("/eas/cost/renameRate?oldName=" + XmlEncoder.encodeUrl(oldName)
                                               + "&newName=" + XmlEncoder.encodeUrl(newName));
    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * Uses the same empty-body pattern as renameRate, with the rate name as the only parameter.
   */
  public static boolean deleteRate(EasSession easSession, String rateName) throws Exception {
    OutputStream outputStream = easSession.put("/eas/cost/deleteRate?rateName=" + XmlEncoder.encodeUrl(rateName));
    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * The meter is sent as its decimal id; a non-positive leading flag means no history is stored
   * for it, and null is returned.
   */
  public static RateHistory retrieveRateHistory(EasSession easSession, int meterID) throws Exception {
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/rateHistory?meterId=" + String.valueOf(meterID)));
    int historyExists = dataInputStream.readInt();
    if (historyExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    RateHistory rateHistory = (RateHistory)xmlDecoder.decodeDocument();
    dataInputStream.close();

    return rateHistory;
  }

  /**
   * A null history returns false without a request; the meter id goes in the query and the history
   * goes in the XML body.
   */
  public static boolean storeRateHistory(EasSession easSession, int meterID, RateHistory rateHistory) throws Exception {
    if (rateHistory == null) return false;

    OutputStream outputStream = easSession.put("/eas/cost/saveRateHistory?meterId=" + String.valueOf(meterID));

    XmlEncoder xmlEncoder = new XmlEncoder(outputStream);
    xmlEncoder.encodeDocument(rateHistory);

    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * Lists the report names stored under the given meter path, using the same count-then-strings
   * layout as retrieveRateNames; a null path returns null without a request.
   */
  public static String[] retrieveReconciliationReportNames(EasSession easSession, String meterPath) throws Exception {
    if (meterPath == null) return null;

    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/reconciliationList?directory=" + XmlEncoder.encodeUrl(meterPath)));
    int numberOfReports = dataInputStream.readInt();
    if (numberOfReports < 0) return null;
    String[] strings = new String[numberOfReports];

    for (int i = 0; i < numberOfReports; i++) {
      strings[i] = dataInputStream.readUTF();
    }
    dataInputStream.close();

    return strings;
  }

  /**
   * Several arguments go out under other query names: includesDP as run, usesPort as allowFuture,
   * driverName as meter, hasDut as floorNorm, hasStw as weatherNorm and weatherNorm as normTemp,
   * so match them by position when changing either side. units must not be null, because its unit
   * name is read unconditionally.
   */
  public static ReconciliationReport retrieveReconciliationReport(EasSession easSession, String meterPath, String meterName,
                                                                  String billCycle, boolean includesDP, boolean usesPort,
                                                                  String driverName, boolean hasDut, boolean hasStw,
                                                                  BUnit units, double weatherNorm, boolean dataCleanse,
                                                                  int dataCleanseWindow, double dataCleansePercentage,
                                                                  boolean dpNormalization,
                                                                  DataPoint normalizer) throws Exception {
    // Only meterName and meterPath are checked here; a null billCycle or driverName is still
    // passed to encodeUrl.
    if ((meterName == null) || (meterPath == null)) return null;

    // The data point id goes in normalizer only when dpNormalization is true and a normalizer is
    // given; for example, dpNormalization false, or true with a null normalizer, both send
    // normalizer=-1.
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/reconciliation?directory=" + XmlEncoder.encodeUrl(meterPath) +
                                                                         "&name=" + XmlEncoder.encodeUrl(meterName) +
                                                                         "&billPeriod=" + XmlEncoder.encodeUrl(billCycle) +
                                                                         "&run=" + String.valueOf(includesDP) +
                                                                         "&allowFuture=" + String.valueOf(usesPort) +
                                                                         "&meter=" + XmlEncoder.encodeUrl(driverName) +
                                                                         "&floorNorm=" + String.valueOf(hasDut) +
                                                                         "&weatherNorm=" + String.valueOf(hasStw) +
                                                                         "&normUnits=" + XmlEncoder.encodeUrl(units.getUnitName()) +
                                                                         "&normTemp=" + String.valueOf(weatherNorm) +
                                                                         "&dataCleanse=" + String.valueOf(dataCleanse) +
                                                                         "&dataCleanseWindow=" + String.valueOf(dataCleanseWindow) +
                                                                         "&dataCleansePercentage=" + String.valueOf(dataCleansePercentage) +
                                                                         "&dpNormalization=" + String.valueOf(dpNormalization) +
                                                                         "&normalizer=" + String.valueOf((dpNormalization && (normalizer != null)) ? normalizer.getId() : -1)));
    int reportExists = dataInputStream.readInt();
    if (reportExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    ReconciliationReport reconciliationReport = (ReconciliationReport)xmlDecoder.decodeDocument();
    dataInputStream.close();

    return reconciliationReport;
  }

  /**
   * Both the report and the bill cycle are required; the meter id and the URL-encoded bill cycle
   * in the query select where the XML body is stored.
   */
  public static boolean storeReconciliationReport(EasSession easSession, int meterID, String billCycle,
                                                  ReconciliationReport reconciliationReport) throws Exception {
    if ((reconciliationReport == null) || (billCycle == null)) return false;

    OutputStream outputStream = easSession.put("/eas/cost/saveReconciliation?meterId=" + String.valueOf(meterID) +
                                               "&billCycle=" + XmlEncoder.encodeUrl(billCycle));

    XmlEncoder xmlEncoder = new XmlEncoder(outputStream);
    xmlEncoder.encodeDocument(reconciliationReport);

    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * Sends an empty-body request keyed by meter id and bill cycle, and returns true whenever no
   * exception is thrown.
   */
  public static boolean deleteReconciliationReport(EasSession easSession, int meterID, String billCycle) throws Exception {
    OutputStream outputStream = easSession.put("/eas/cost/deleteReconciliation?meterId=" + String.valueOf(meterID) +
                                               "&billCycle=" + XmlEncoder.encodeUrl(billCycle));
    outputStream.flush();
    outputStream.close();

    return true;
  }
  
  /**
   * Unlike the get/put helpers, this builds its own connection from the URL the session supplies,
   * so it can post a report body and read the server's new report on the same request; easSession
   * must be an EasClientSession, or the cast throws ClassCastException.
   */
  public static ReconciliationReport runReconciliationReport(EasSession easSession, String driverPath, String billCycle,
                                                             ReconciliationReport reconciliationReport, boolean hasDUT,
                                                             boolean hasSTW, BUnit units, double weatherNorm,
                                                             boolean dataCleanse, int dataCleanseWindow,
                                                             double dataCleansePercentage, boolean dpNormalization,
                                                             DataPoint normalizer) throws Exception {
    // Returns null before any network call if the report or the driver path is null.
    if ((reconciliationReport == null) || (driverPath == null)) return null;

    // Setup a connection.
    URL url = ((EasClientSession)easSession).getURL("/eas/cost/runReconciliation?meter=" + XmlEncoder.encodeUrl(driverPath) +
                                                    "&billPeriod=" + XmlEncoder.encodeUrl(billCycle) +
                                                    "&floorNorm=" + String.valueOf(hasDUT) +
                                                    "&weatherNorm=" + String.valueOf(hasSTW) +
                                                    "&normUnits=" + XmlEncoder.encodeUrl(units.getUnitName()) +
                                                    "&normTemp=" + String.valueOf(weatherNorm) +
                                                    "&dataCleanse=" + String.valueOf(dataCleanse) +
                                                    "&dataCleanseWindow=" + String.valueOf(dataCleanseWindow) +
                                                    "&dataCleansePercentage=" + String.valueOf(dataCleansePercentage) +
                                                    "&dpNormalization=" + String.valueOf(dpNormalization) +
                                                    "&normalizer=" + String.valueOf((dpNormalization && (normalizer != null)) ? normalizer.getId() : -1));
    // The run options travel in the query string just built, with the same normalizer=-1 rule as
    // retrieveReconciliationReport; openConnection does not send anything yet.
    URLConnection connection = url.openConnection();

    // Authenticate, set the connection type, and send the array data over.
    ((EasClientSession)easSession).setAuthorization(connection);
    ((EasClientSession)easSession).setLanguage(connection);
    // The content type is set here because this request does not go through easSession.put.
    connection.setRequestProperty("content-type", "x-application/tridium-easdata");
    // The report is encoded into memory first, so its exact byte count is known and can be sent as
    // content-length before any body bytes are written.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlEncoder xmlEncoder = new XmlEncoder(baos);
    xmlEncoder.encodeDocument(reconciliationReport);
    int numBytes = baos.size();
    connection.setRequestProperty("content-length", Integer.toString(numBytes));
    // These flags must be set before getOutputStream, which connects; once connected, request
    // properties and these flags can no longer be changed, so this order is required.
    connection.setDoOutput(true);
    connection.setDoInput(true);

    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
    baos.writeTo(out);
    out.flush();

    // Read the new report, created by the server.
    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
    // The reply starts with the same int flag the retrieve methods use; a non-positive value means
    // the server produced no report, and null is returned.
    int reportExists = dataInputStream.readInt();
    if (reportExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    ReconciliationReport report = (ReconciliationReport)xmlDecoder.decodeDocument();

    out.close();
    connection.getContentLength();
    dataInputStream.close();

    return report;
  }

  /**
   * Runs one reconciliation over several drivers and posts both the report and a rate history;
   * combineMeters is sent as aggregateTimestamps. A null report, path array or history returns
   * null before any request.
   */
  public static ReconciliationReport runAlternateReconciliationReport(EasSession easSession, String[] driverPaths,
                                                                      String billCycle, boolean combineMeters, 
                                                                      ReconciliationReport reconciliationReport, boolean hasDUT,
                                                                      boolean hasSTW, BUnit units, double weatherNorm,
                                                                      RateHistory rateHistory, boolean dataCleanse,
                                                                      int dataCleanseWindow, double dataCleansePercentage,
                                                                      boolean dpNormalization,
                                                                      DataPoint normalizer) throws Exception {
    if ((reconciliationReport == null) || (driverPaths == null) || (rateHistory == null)) return null;

    // Encode the driver path array.
    int numDrivers = driverPaths.length;
    // The paths are packed into one parameter: the count, then each path after encodeXmlString,
    // each preceded by a semicolon. For example, two paths P and Q give "2;P';Q'", where P' and Q'
    // are their encoded forms, and the whole string is then URL-encoded.
    StringBuffer drivers = new StringBuffer();
    drivers.append(String.valueOf(numDrivers));
    for (int i = 0; i < numDrivers; i++) {
      drivers.append(";" + XmlEncoder.encodeXmlString(driverPaths[i]));
    }

    // Setup a connection.
    URL url = ((EasClientSession)easSession).getURL("/eas/cost/runAlternateReconciliation?meters=" + XmlEncoder.encodeUrl(drivers.toString()) +
                                                    "&billPeriod=" + XmlEncoder.encodeUrl(billCycle) +
                                                    "&aggregateTimestamps=" + String.valueOf(combineMeters) +
                                                    "&floorNorm=" + String.valueOf(hasDUT) +
                                                    "&weatherNorm=" + String.valueOf(hasSTW) +
                                                    "&normUnits=" + XmlEncoder.encodeUrl(units.getUnitName()) +
                                                    "&normTemp=" + String.valueOf(weatherNorm) +
                                                    "&dataCleanse=" + String.valueOf(dataCleanse) +
                                                    "&dataCleanseWindow=" + String.valueOf(dataCleanseWindow) +
                                                    "&dataCleansePercentage=" + String.valueOf(dataCleansePercentage) +
                                                    "&dpNormalization=" + String.valueOf(dpNormalization) +
                                                    "&normalizer=" + String.valueOf((dpNormalization && (normalizer != null)) ? normalizer.getId() : -1));
    URLConnection connection = url.openConnection();

    // Authenticate, set the connection type, and send the array data over.
    ((EasClientSession)easSession).setAuthorization(connection);
    ((EasClientSession)easSession).setLanguage(connection);
    connection.setRequestProperty("content-type", "x-application/tridium-easdata");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlEncoder xmlEncoder = new XmlEncoder(baos);
    // Two documents are written back to back into the same buffer, report first and rate history
    // second, so content-length covers both and the server reads them in that order.
    xmlEncoder.encodeDocument(reconciliationReport);
    xmlEncoder.encodeDocument(rateHistory);
    int numBytes = baos.size();
    connection.setRequestProperty("content-length", Integer.toString(numBytes));
    connection.setDoOutput(true);
    connection.setDoInput(true);

    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
    baos.writeTo(out);
    out.flush();

    // Read the new report, created by the server.
    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
    // Handles the leading flag the same way as runReconciliationReport.
    int reportExists = dataInputStream.readInt();
    if (reportExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    ReconciliationReport report = (ReconciliationReport)xmlDecoder.decodeDocument();

    out.close();
    connection.getContentLength();
    dataInputStream.close();

    return report;
  }

  /**
   * A null username falls back to "public", matching storeAnalyzerReport, so a report saved with
   * no user is looked up under that name; the report name is required.
   */
  public static AnalyzerReport retrieveAnalyzerReport(EasSession easSession, String username, String reportName) throws Exception {
    if (reportName == null) return null;

    if (username == null) username = "public";
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/analyzerReport?userName=" + XmlEncoder.encodeUrl(username) +
                                                                         "&reportName=" + XmlEncoder.encodeUrl(reportName)));
    int reportExists = dataInputStream.readInt();
    if (reportExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    AnalyzerReport analyzerReport = (AnalyzerReport)xmlDecoder.decodeDocument();
    dataInputStream.close();

    return analyzerReport;
  }

  /**
   * Uses the same "public" fallback as retrieveAnalyzerReport; the report name is not in the
   * query, only in the XML body.
   */
  public static boolean storeAnalyzerReport(EasSession easSession, AnalyzerReport analyzerReport, String username) throws Exception {
    if (analyzerReport == null) return false;

    if (username == null) username = "public";
    OutputStream outputStream = easSession.put("/eas/cost/saveAnalyzerReport?userName=" + XmlEncoder.encodeUrl(username));

    XmlEncoder xmlEncoder = new XmlEncoder(outputStream);
    xmlEncoder.encodeDocument(analyzerReport);

    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * Budgets are keyed by meter id and bill cycle; a null bill cycle returns null without a
   * request.
   */
  public static Budget retrieveBudget(EasSession easSession, int meterID, String billCycle) throws Exception {
    if (billCycle == null) return null;

    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/budget?meterId=" + String.valueOf(meterID) +
                                                                         "&billCycle=" + XmlEncoder.encodeUrl(billCycle)));

    int budgetExists = dataInputStream.readInt();
    if (budgetExists <= 0) return null;

    XmlDecoder xmlDecoder = new XmlDecoder(dataInputStream);
    Budget budget = (Budget)xmlDecoder.decodeDocument();
    dataInputStream.close();

    return budget;
  }

  /**
   * Unlike deleteBudget, only the meter id goes in the query; everything else about the budget
   * travels in its XML body.
   */
  public static boolean storeBudget(EasSession easSession, int meterID, Budget budget) throws Exception {
    if (budget == null) return false;

    OutputStream outputStream = easSession.put("/eas/cost/saveBudget?meterId=" + String.valueOf(meterID));

    XmlEncoder xmlEncoder = new XmlEncoder(outputStream);
    xmlEncoder.encodeDocument(budget);

    outputStream.flush();
    outputStream.close();

    return true;
  }

  public static boolean deleteBudget(EasSession easSession, int meterID, String billCycle) throws Exception {
    OutputStream outputStream = easSession.put("/eas/cost/deleteBudget?meterId=" + String.valueOf(meterID) +
                                               "&billCycle=" + XmlEncoder.encodeUrl(billCycle));
    outputStream.flush();
    outputStream.close();

    return true;
  }

  /**
   * Fetches the costMeterList for the URL-encoded rate name, using the same count-then-strings
   * layout as retrieveRateNames.
   */
  public static String[] retrieveCostMeters(EasSession easSession, String rateName) throws Exception {
    DataInputStream dataInputStream = new DataInputStream(easSession.get("/eas/cost/costMeterList?rateName=" + XmlEncoder.encodeUrl(rateName)));
    int numberOfMeters = dataInputStream.readInt();
    if (numberOfMeters < 0) return null;
    String[] strings = new String[numberOfMeters];

    for (int i = 0; i < numberOfMeters; i++) {
      strings[i] = dataInputStream.readUTF();
    }
    dataInputStream.close();

    return strings;
  }

  /**
   * Builds the cache once. It reads the bundled properties file through the class loader of the
   * session's class, keeps only the keys that Meter.isCustomRateComponentUnlocked accepts for this
   * session, and returns that same table on every later call, whatever session is passed.
   */
  public static Hashtable loadUnlockedCustomRateComponents(EasSession easSession) {
    if (unlockedCustomRateComponentMap == null) {
      InputStream inputStream = easSession.getClass().getResourceAsStream("/com/tridium/eas/cost/rate/components/customRateComponents.properties");
      Properties properties = new Properties();
      // A missing resource leaves properties empty, which yields an empty table that is still
      // cached.
      if (inputStream != null) {
        try {
          properties.load(inputStream);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      unlockedCustomRateComponentMap = new Hashtable();
      Enumeration enumeration = properties.propertyNames();
      while (enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        if (Meter.isCustomRateComponentUnlocked(easSession, key)) {
          unlockedCustomRateComponentMap.put(key, properties.getProperty(key));
        }
      }
    }

    return unlockedCustomRateComponentMap;
  }

  /**
   * Uses the same file and caching as loadUnlockedCustomRateComponents but without the unlock
   * filter; c only selects the class loader and matters only on the first call.
   */
  public static Hashtable loadCustomRateComponents(Class c) {
    if (customRateComponentMap == null) {
      InputStream inputStream = c.getResourceAsStream("/com/tridium/eas/cost/rate/components/customRateComponents.properties");
      Properties properties = new Properties();
      if (inputStream != null) {
        try {
          properties.load(inputStream);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      customRateComponentMap = new Hashtable();
      Enumeration enumeration = properties.propertyNames();
      while (enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        customRateComponentMap.put(key, properties.getProperty(key));
      }
    }

    return customRateComponentMap;
  }

}
