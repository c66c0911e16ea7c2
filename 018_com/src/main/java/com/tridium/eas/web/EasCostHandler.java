/*
 * Serves the cost part of the web API: it accepts rate, rate history, reconciliation, analyzer
 * report and budget requests, checks the caller, and then reads or writes the stored data. doGet
 * and doPost find the signed-in user, drop a four-character prefix from the request path, and send
 * each "/cost/..." path to a private handler, which takes its parameters from the query string.
 * Handlers that return data write an int (a count or a 0/1 found flag) and then either UTF strings
 * or one XML document; handlers that store data decode an XML request body. Rates and
 * reconciliation notes are XML files under the station home, while rate histories, reconciliation
 * data, budgets and analyzer reports live in database tables reached through the static
 * easService. setEasService must therefore have been called before any handler or static loader
 * runs.
 */
package com.tridium.eas.web;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.RateLoader;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ReconciliationNote;
import com.tridium.eas.cost.report.ReconciliationNotes;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.security.BPermissions;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Implementing RateLoader lets other cost code fetch rates by name and rate histories by meter id
 * through the same file-backed and database-backed loaders the web handlers use.
 */
public class EasCostHandler implements RateLoader
{
  //for RateLoader interface
  public Rate loadRateByName(String name) throws Exception { return loadRate(name); }
  /**
   * The id is handed to loadRateHistory as a meter id; that method catches database errors itself
   * and returns null rather than throwing them.
   */
  public RateHistory loadRateHistoryById(int id) throws Exception { return loadRateHistory(id); }

  /**
   * doGet and doPost ask this servlet for the requesting user, so it must be set before either
   * runs.
   */
  public void setEasServlet(EasServlet servlet) {  easServlet = servlet;  }
  /**
   * This writes the static easService field, so every handler instance and every static helper
   * below share whichever service was set last.
   */
  public void setEasService(BEasService service) {  easService = service;  }
  /**
   * This session is passed to Meter.get and DataPoint.get whenever a meter id or normalizer id
   * from a request is resolved.
   */
  public void setEasSession(EasSession s) {  easSession = s;  }

  /**
   * Handles read-only requests: it rejects callers with no resolved user, then matches the path
   * case-insensitively against the GET routes. Only the analyzer report route checks anything
   * beyond a signed-in user. A path that matches no route gets no body written.
   */
  public void doGet(WebOp op, Lexicon lexicon) throws Exception
  {
    HttpServletRequest  request  = op.getRequest();
    HttpServletResponse response = op.getResponse();

    //permissions
    BUser user = easServlet.getUser(request);
    if (user == null)
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    BPermissions permissions = user.getPermissionsFor(easService);

    String requestURINoPrefix = EasServlet.getRequestURINoPrefix(request);
    // The prefix-stripped URI must have at least four characters; for example, "abcd/cost/rate"
    // becomes "/cost/rate" and matches the rate route.
    String op2 = requestURINoPrefix.substring(4, requestURINoPrefix.length()); //skip the four-character prefix

    if (op2.equalsIgnoreCase("/cost/ratelist"))
    {
      //may or may not need "Admin Write" permission here
      getRateNames(request, response);
    }
    else if (op2.equalsIgnoreCase("/cost/costMeterList"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String name = null;

      if(userQueryString != null)
      {
        // HttpUtils.parseQueryString maps each parameter name to an array of its values; the named
        // field is then taken out and URL-decoded.
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("rateName", userQueryData));
      }

      // Without a query string the rate name stays null, loadCostMeterNames returns null, and the
      // client receives only a count of zero.
      getCostMeterNames(request, response, name);
    }
    else if (op2.equalsIgnoreCase("/cost/rateHistory"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      // -1 is passed on unchanged when the request has no query string.
      int meterId = -1;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        // A meterId that does not parse as an integer throws NumberFormatException out of doGet
        // before anything is written.
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
      }

      getRateHistoryById(request, response, meterId);
    }
    else if (op2.equalsIgnoreCase("/cost/rate"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String name = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("name", userQueryData));
      }

      // A null name makes loadRate return null, so the response is just the 0 flag.
      getRateByName(request, response, name);
    }
    else if (op2.equalsIgnoreCase("/cost/reconciliationList"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String name = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("directory", userQueryData));
      }

      // The directory value is expected to be "meter" followed by a meter id, because
      // loadReconciliationReportNames parses the id that follows RATE_HISTORY_PREFIX.
      getReconciliationNames(request, response, name);
    }
    else if (op2.equalsIgnoreCase("/cost/reconciliation"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String directory = null;
      String name = null;
      String ratePeriod = null;
      boolean autoRun = false;
      boolean validate = true;
      String meterName = null;
      boolean enableFloorNormalizer = false;
      boolean enableWeatherNormalizer = false;
      BUnit normalizationUnits = null;
      // These defaults apply only when there is no query string; once one is present, every field
      // below is parsed, and a numeric field that does not parse throws out of doGet.
      double normalizationTemperature = 65.0;
      boolean dataCleanse = false;
      int dataCleanseWindowSize = 4;
      double deviationPercent = 100.0;
      boolean genericNormalization = false;
      DataPoint normalizeBy = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        directory = XmlDecoder.decodeUrl(EasServlet.getPostField("directory", userQueryData));
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("name", userQueryData));
        ratePeriod = XmlDecoder.decodeUrl(EasServlet.getPostField("billPeriod", userQueryData));
        // Boolean.valueOf yields true only for "true" in any letter case; any other value,
        // including null, yields false.
        autoRun = Boolean.valueOf(EasServlet.getPostField("run", userQueryData)).booleanValue();
        // The allowFuture parameter is passed on as the validate flag of runReport, replacing the
        // default of true whenever a query string exists.
        validate = Boolean.valueOf(EasServlet.getPostField("allowFuture", userQueryData)).booleanValue();
        meterName = XmlDecoder.decodeUrl(EasServlet.getPostField("meter", userQueryData));
        enableFloorNormalizer = Boolean.valueOf(EasServlet.getPostField("floorNorm", userQueryData)).booleanValue();
        enableWeatherNormalizer = Boolean.valueOf(EasServlet.getPostField("weatherNorm", userQueryData)).booleanValue();
        // The decoded unit name is looked up with BUnit.getUnit, and the resulting unit is used
        // for normalization.
        normalizationUnits = BUnit.getUnit(XmlDecoder.decodeUrl(EasServlet.getPostField("normUnits", userQueryData)));
        normalizationTemperature = Double.valueOf(EasServlet.getPostField("normTemp", userQueryData)).doubleValue();
        dataCleanse = Boolean.valueOf(EasServlet.getPostField("dataCleanse", userQueryData)).booleanValue();
        dataCleanseWindowSize = Integer.valueOf(EasServlet.getPostField("dataCleanseWindow", userQueryData)).intValue();
        deviationPercent= Double.valueOf(EasServlet.getPostField("dataCleansePercentage", userQueryData)).doubleValue();
        genericNormalization = Boolean.valueOf(EasServlet.getPostField("dpNormalization", userQueryData)).booleanValue();
        // The normalizer parameter is a data point id, resolved against this handler's session.
        normalizeBy = DataPoint.get(Integer.valueOf(EasServlet.getPostField("normalizer", userQueryData)).intValue(), easSession);
      }

      getReconciliation(request, response, directory, name, ratePeriod, autoRun, validate, meterName, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
    }
    else if (op2.equalsIgnoreCase("/cost/analyzerReport"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String userName = null;
      String name = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        userName = XmlDecoder.decodeUrl(EasServlet.getPostField("userName", userQueryData));
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("reportName", userQueryData));
      }

      // A named report owner other than "public" must be the signed-in user, or the request gets
      // 403; a user asking for another user's report is refused. A missing userName passes this
      // check, and loadAnalyzerReport then searches under "public".
      if (userName != null && !userName.equals("public") && !userName.equals(user.getUsername()))
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      getAnalyzerReportByName(request, response, userName, name);
    }
    else if (op2.equalsIgnoreCase("/cost/budget"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;
      String billCycle = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
        billCycle = XmlDecoder.decodeUrl(EasServlet.getPostField("billCycle", userQueryData));
      }

      // billCycle is passed to Budget.loadFromRdb as the bill cycle start time, along with the
      // meter id.
      getBudget(request, response, meterId, billCycle);
    }
  }

  /**
   * Handles write and compute requests. Saving or deleting rates, rate histories, reconciliations
   * and budgets needs admin write; saveReconciliation also accepts operator write; the run routes
   * and analyzer report saves need only a signed-in user, with analyzer saves also checked by
   * owner name.
   */
  public void doPost(WebOp op, Lexicon lexicon) throws Exception
  {
    HttpServletRequest  request  = op.getRequest();
    HttpServletResponse response = op.getResponse();

    //permissions
    BUser user = easServlet.getUser(request);
    if (user == null)
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    BPermissions permissions = user.getPermissionsFor(easService);

    String requestURINoPrefix = EasServlet.getRequestURINoPrefix(request);
    String op2 = requestURINoPrefix.substring(4, requestURINoPrefix.length()); //skip the four-character prefix

    if (op2.equalsIgnoreCase("/cost/saveRateHistory"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
      }

      // The meter id from the query string, not the name inside the posted history, decides which
      // meter's rows saveRateHistory writes.
      setRateHistory(request, response, meterId);
    }
    else if (op2.equalsIgnoreCase("/cost/saveRate"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      // The posted rate XML decides the file name through the rate's own name, so no query
      // parameters are read here.
      setRate(request, response);
    }
    else if (op2.equalsIgnoreCase("/cost/renameRate"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String oldName = null;
      String newName = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        oldName = XmlDecoder.decodeUrl(EasServlet.getPostField("oldName", userQueryData));
        newName = XmlDecoder.decodeUrl(EasServlet.getPostField("newName", userQueryData));
      }

      // A missing query string leaves both names null; loadRate(null) returns null, so setRateName
      // changes nothing and sends no error.
      setRateName(request, response, oldName, newName);
    }
    else if (op2.equalsIgnoreCase("/cost/deleteRate"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String name = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        name = XmlDecoder.decodeUrl(EasServlet.getPostField("rateName", userQueryData));
      }

      // Only the rate's XML file is looked up and deleted; database rows that name the rate are
      // not touched here.
      removeRate(request, response, name);
    }
    else if (op2.equalsIgnoreCase("/cost/saveReconciliation"))
    {
      //notes need operator write (as the client's notes dialog), the bill data "Admin Write"
      if (!permissions.hasAdminWrite() && !permissions.hasOperatorWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;
      String ratePeriod = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
        ratePeriod = XmlDecoder.decodeUrl(EasServlet.getPostField("billCycle", userQueryData));
      }

      // Passing hasAdminWrite as the data flag lets an operator-write-only user store notes, while
      // saveReconciliationReport skips the database write of bill data for that user.
      setReconciliationReport(request, response, meterId, ratePeriod, permissions.hasAdminWrite());
    }
    else if (op2.equalsIgnoreCase("/cost/deleteReconciliation"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;
      String ratePeriod = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
        ratePeriod = XmlDecoder.decodeUrl(EasServlet.getPostField("billCycle", userQueryData));
      }

      // Database rows and the notes file for this meter and bill cycle are both removed.
      removeReconciliationReport(request, response, meterId, ratePeriod);
    }
    else if (op2.equalsIgnoreCase("/cost/runReconciliation"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String meterName = null;
      String ratePeriod = null;
      boolean enableFloorNormalizer = false;
      boolean enableWeatherNormalizer = false;
      BUnit normalizationUnits = null;
      double normalizationTemperature = 65.0;
      boolean dataCleanse = false;
      int dataCleanseWindowSize = 4;
      double deviationPercent = 100.0;
      boolean genericNormalization = false;
      DataPoint normalizeBy = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterName = XmlDecoder.decodeUrl(EasServlet.getPostField("meter", userQueryData));
        ratePeriod = XmlDecoder.decodeUrl(EasServlet.getPostField("billPeriod", userQueryData));
        enableFloorNormalizer = Boolean.valueOf(EasServlet.getPostField("floorNorm", userQueryData)).booleanValue();
        enableWeatherNormalizer = Boolean.valueOf(EasServlet.getPostField("weatherNorm", userQueryData)).booleanValue();
        normalizationUnits = BUnit.getUnit(XmlDecoder.decodeUrl(EasServlet.getPostField("normUnits", userQueryData)));
        normalizationTemperature = Double.valueOf(EasServlet.getPostField("normTemp", userQueryData)).doubleValue();
        dataCleanse = Boolean.valueOf(EasServlet.getPostField("dataCleanse", userQueryData)).booleanValue();
        dataCleanseWindowSize = Integer.valueOf(EasServlet.getPostField("dataCleanseWindow", userQueryData)).intValue();
        deviationPercent= Double.valueOf(EasServlet.getPostField("dataCleansePercentage", userQueryData)).doubleValue();
        genericNormalization = Boolean.valueOf(EasServlet.getPostField("dpNormalization", userQueryData)).booleanValue();
        normalizeBy = DataPoint.get(Integer.valueOf(EasServlet.getPostField("normalizer", userQueryData)).intValue(), easSession);
      }

      // The posted body holds the reconciliation report to run, and the query string names the
      // meter and the billing period.
      runReconciliation(request, response, meterName, ratePeriod, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
    }
    else if (op2.equalsIgnoreCase("/cost/runAlternateReconciliation"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String[] meterNames = null;
      String ratePeriod = null;
      boolean aggregateTimestamps = true;
      boolean enableFloorNormalizer = false;
      boolean enableWeatherNormalizer = false;
      BUnit normalizationUnits = null;
      double normalizationTemperature = 65.0;
      boolean dataCleanse = false;
      int dataCleanseWindowSize = 4;
      double deviationPercent = 100.0;
      boolean genericNormalization = false;
      DataPoint normalizeBy = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);

        // The meters field is a count followed by that many names, all separated by ';' and each
        // XML-decoded; for example "2;meter5;meter9" yields {"meter5","meter9"}.
        String meterNameString = XmlDecoder.decodeUrl(EasServlet.getPostField("meters", userQueryData));
        StringTokenizer st = new StringTokenizer(meterNameString, ";");
        int index = Integer.parseInt(st.nextToken());

        // A count of zero or less leaves meterNames null, so runAlternateReconciliation finds no
        // meters and writes a 0 status.
        if (index > 0)
        {
          meterNames = new String[index];

          for (int i = 0; i < index; i++)
            meterNames[i] = XmlEncoder.decodeXmlString(st.nextToken());
        }

        ratePeriod = XmlDecoder.decodeUrl(EasServlet.getPostField("billPeriod", userQueryData));
        // aggregateTimestamps is true by default, which sends all meters through one runReport
        // call; false with two or more meters runs them one at a time and consolidates the
        // results.
        aggregateTimestamps = Boolean.valueOf(EasServlet.getPostField("aggregateTimestamps", userQueryData)).booleanValue();
        enableFloorNormalizer = Boolean.valueOf(EasServlet.getPostField("floorNorm", userQueryData)).booleanValue();
        enableWeatherNormalizer = Boolean.valueOf(EasServlet.getPostField("weatherNorm", userQueryData)).booleanValue();
        normalizationUnits = BUnit.getUnit(XmlDecoder.decodeUrl(EasServlet.getPostField("normUnits", userQueryData)));
        normalizationTemperature = Double.valueOf(EasServlet.getPostField("normTemp", userQueryData)).doubleValue();
        dataCleanse = Boolean.valueOf(EasServlet.getPostField("dataCleanse", userQueryData)).booleanValue();
        dataCleanseWindowSize = Integer.valueOf(EasServlet.getPostField("dataCleanseWindow", userQueryData)).intValue();
        deviationPercent= Double.valueOf(EasServlet.getPostField("dataCleansePercentage", userQueryData)).doubleValue();
        genericNormalization = Boolean.valueOf(EasServlet.getPostField("dpNormalization", userQueryData)).booleanValue();
        normalizeBy = DataPoint.get(Integer.valueOf(EasServlet.getPostField("normalizer", userQueryData)).intValue(), easSession);
      }

      runAlternateReconciliation(request, response, meterNames, ratePeriod, aggregateTimestamps, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse,  dataCleanseWindowSize,  deviationPercent,  genericNormalization,  normalizeBy);
    }
    else if (op2.equalsIgnoreCase("/cost/saveAnalyzerReport"))
    {
      //may or may not need "Admin Write" permission here
      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      String userName = null;

      if(userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        userName = XmlDecoder.decodeUrl(EasServlet.getPostField("userName", userQueryData));
      }

      // The same owner check as in doGet: a non-public user name must be the signed-in user.
      if (userName != null && !userName.equals("public") && !userName.equals(user.getUsername()))
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      setAnalyzerReport(request, response, userName);
    }
    else if (op2.equalsIgnoreCase("/cost/saveBudget"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
      }

      // The budget XML comes from the request body; the meter id from the query decides where it
      // is stored.
      setBudget(request, response, meterId);
    }
    else if (op2.equalsIgnoreCase("/cost/deleteBudget"))
    {
      if (!permissions.hasAdminWrite())
      {
        response.sendError(HttpServletResponse.SC_FORBIDDEN); //no permission
        return;
      }

      String  userQueryString = request.getQueryString();
      Hashtable userQueryData = null;
      int meterId = -1;
      String billCycle = null;

      if (userQueryString != null)
      {
        userQueryData = HttpUtils.parseQueryString(userQueryString);
        meterId = Integer.valueOf(EasServlet.getPostField("meterId", userQueryData)).intValue();
        billCycle = XmlDecoder.decodeUrl(EasServlet.getPostField("billCycle", userQueryData));
      }

      // Budget.deleteFromRdb receives the meter id and bill cycle; -1 and null are passed on when
      // there is no query string.
      removeBudget(request, response, meterId, billCycle);
    }
  }

  /**
   * Writes the number of rate names and then each name as UTF; if loading fails, the error is
   * logged and a count of zero is written, so the client can always read the leading int.
   */
  private void getRateNames(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    String[] rateNames = null;

    try
    {
      rateNames = loadRateNames();
    }
    catch (Exception e)
    {
      BEasService.log.error("Could not load rate names.", e);
    }

    int numNames = 0;

    if (rateNames != null)
      numNames = rateNames.length;

    //write out number of records we are returning
    output.writeInt(numNames);

    if (rateNames != null)
    {
      for (int i = 0; i < numNames; i++)
        output.writeUTF(rateNames[i]);
    }

    output.flush();
  }

  private void getCostMeterNames(HttpServletRequest request, HttpServletResponse response, String rateName) throws IOException
  {
    // Errors while building the names are caught inside loadCostMeterNames, which then returns
    // null, so they show up here as a zero count.
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    String[] rateMeterNames = loadCostMeterNames(rateName, easSession);

    int numMeters = 0;

    if(rateMeterNames != null)
      numMeters = rateMeterNames.length;

    //write out number of records we are returning
    output.writeInt(numMeters);

    if(rateMeterNames != null)
    {
      for(int i = 0; i < numMeters; i++)
        output.writeUTF(rateMeterNames[i]);
    }

    output.flush();
  }

  /**
   * Writes a 1 flag followed by the rate as an XML document, or only a 0 flag if the rate is
   * missing or fails to load.
   */
  private void getRateByName(HttpServletRequest request, HttpServletResponse response, String name) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    Rate rate = null;

    try
    {
      rate = loadRate(name);
    }
    catch (Exception e) { e.printStackTrace(); }

    int success = 0;

    if (rate != null)
      success = 1;

    //write out success of finding
    output.writeInt(success);

    if (rate != null)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(rate);
    }

    output.flush();
  }

  /**
   * A decode or save failure sends 500; success returns with no body and the default status.
   */
  private void setRate(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      // The cast assumes the body's root document is a Rate; any other type throws
      // ClassCastException, which the catch below turns into a 500.
      Rate r = (Rate)decoder.decodeDocument();
      saveRate(r);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    input.close();
  }

  /**
   * The old file is located before saving, because the renamed rate is written to "<newName>.xml",
   * and the old file is deleted only if it is not that same path. Renaming a rate to its own name
   * therefore keeps the file instead of deleting what was just written. Database references are
   * updated last.
   */
  private void setRateName(HttpServletRequest request, HttpServletResponse response, String oldName, String newName) throws IOException
  {
    try
    {
      Rate r = loadRate(oldName);

      if (r != null)
      {
        r.setName(newName);

        File file = loadRateFile(oldName);

        saveRate(r);

        if (file != null && !file.equals(new File(getRateDirectory(), newName + ".xml")))
          file.delete();

        // Only the rate file and the RATE_NAME columns are changed; any other place that stores
        // the rate name is left alone.
        adjustRateHistories(oldName, newName);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Failures are printed and the response carries no error status; a name with no matching file
   * does nothing.
   */
  private void removeRate(HttpServletRequest request, HttpServletResponse response, String name) throws IOException
  {
    try
    {
      File file = loadRateFile(name);

      if (file != null)
        file.delete();
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Writes a 1 flag followed by the history as XML, or only 0 when loadRateHistory returns null,
   * which it also does after a database error.
   */
  private void getRateHistoryById(HttpServletRequest request, HttpServletResponse response, int meterId) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    RateHistory history = null;

    try
    {
      history = loadRateHistory(meterId);
    }
    catch (Exception e) { e.printStackTrace(); }

    int success = 0;

    if (history != null)
      success = 1;

    //write out success of finding
    output.writeInt(success);

    if (history != null)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(history);
    }

    output.flush();
  }

  /**
   * Decode and save errors are only printed, so the client sees the default success status either
   * way.
   */
  private void setRateHistory(HttpServletRequest request, HttpServletResponse response, int meterId) throws IOException
  {
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      RateHistory h = (RateHistory)decoder.decodeDocument();
      saveRateHistory(h, meterId);
    }
    catch (Exception e) { e.printStackTrace(); }

    input.close();
  }

  /**
   * Rewrites RATE_NAME from the old name to the new one in the three tables that refer to rates,
   * using one statement; an error stops the remaining updates and is only printed.
   */
  private void adjustRateHistories(String oldName, String newName) throws IOException
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      stmt.executeUpdate( "update " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") + " set RATE_NAME=" + Dbx.str2db(newName) + " where RATE_NAME=" + Dbx.str2db(oldName) );
      stmt.executeUpdate( "update " + dbs.getFullTableName("EAS", "ACTUAL_COSTS") + " set RATE_NAME=" + Dbx.str2db(newName) + " where RATE_NAME=" + Dbx.str2db(oldName) );

      stmt.executeUpdate( "update " + dbs.getFullTableName("EAS", "BILLING_CYCLES") + " set RATE_NAME=" + Dbx.str2db(newName) + " where RATE_NAME=" + Dbx.str2db(oldName) );
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        // The statement is closed before the connection goes back to the pool, and a failure to
        // close is only printed so that freeConnection still runs.
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }
  }

  /**
   * Writes a count and then each "meterN_MonYYYY"-style name produced by
   * loadReconciliationReportNames, or a count of zero when that returns null.
   */
  private void getReconciliationNames(HttpServletRequest request, HttpServletResponse response, String directory) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    String[] reconNames = loadReconciliationReportNames(directory);

    int numNames = 0;

    if(reconNames != null)
      numNames = reconNames.length;

    //write out number of records we are returning
    output.writeInt(numNames);

    if(reconNames != null)
    {
      for(int i = 0; i < numNames; i++)
        output.writeUTF(reconNames[i]);
    }

    output.flush();
  }

  /**
   * Builds the report for one meter and rate period and, if autoRun is set, runs it against that
   * meter's rate history before encoding it.
   */
  private void getReconciliation(HttpServletRequest request, HttpServletResponse response, String directory, String name, String ratePeriod, boolean autoRun, boolean validate, String meterName, boolean enableFloorNormalizer, boolean enableWeatherNormalizer, BUnit normalizationUnits, double normalizationTemperature, boolean dataCleanse, int dataCleanseWindowSize, double deviationPercent, boolean genericNormalization, DataPoint normalizeBy) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    ReconciliationReport report = null;

    try
    {
      report = loadReconciliationReport(directory, ratePeriod);

      if (report != null && autoRun)
      {
        // Example: a meterName of "meter12" drops the five characters of RATE_HISTORY_PREFIX,
        // leaving "12", so meter id 12 is used.
        int meterId = Integer.parseInt(meterName.substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));
        RateHistory history = loadRateHistory(meterId);
        Meter meter = Meter.get(meterId, easSession);

        if (history != null && meter != null)
        {
          // runReport is skipped when either the rate history or the meter cannot be resolved, and
          // the report is returned as loaded.
          report.runReport(ratePeriod, history, meter, validate, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
        }
      }
    }
    catch (Exception e) { e.printStackTrace(); }

    // The flag reflects only whether the report was loaded: if runReport throws, the exception is
    // caught after the report was assigned, so the flag is still 1 and the report is still
    // encoded.
    int success = 0;

    if (report != null)
      success = 1;

    //write out success of finding
    output.writeInt(success);

    //write out the reconciliationReport (or NULL) as document
    if (report != null)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(report);
    }

    output.flush();
  }

  /**
   * The data flag comes from the caller's admin-write permission and decides whether bill data
   * reaches the database; notes are handled whatever its value.
   */
  private void setReconciliationReport(HttpServletRequest request, HttpServletResponse response, int meterId, String ratePeriod, boolean data) throws IOException
  {
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      ReconciliationReport rec = (ReconciliationReport)decoder.decodeDocument();
      // Errors are only printed, so a failed save still returns the default status to the client.
      saveReconciliationReport(meterId, ratePeriod, rec, data);
    }
    catch (Exception e) { e.printStackTrace(); }

    input.close();
  }

  /**
   * The database rows and the notes file are removed in separate try blocks, so a database failure
   * does not stop the notes file from being deleted.
   */
  private void removeReconciliationReport(HttpServletRequest request, HttpServletResponse response, int meterId, String ratePeriod) throws IOException
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      ReconciliationReport.deleteFromRdb(meterId, ratePeriod, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    try
    {
      File file = loadReconciliationNotesFile(meterId, ratePeriod);

      if (file != null)
        file.delete();
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Decodes the report posted in the body, runs it against the named meter's rate history with
   * validation on, and returns a status int followed by the report only on success.
   */
  private void runReconciliation(HttpServletRequest request, HttpServletResponse response, String meterName, String ratePeriod, boolean enableFloorNormalizer, boolean enableWeatherNormalizer, BUnit normalizationUnits, double normalizationTemperature, boolean dataCleanse, int dataCleanseWindowSize, double deviationPercent, boolean genericNormalization, DataPoint normalizeBy) throws IOException
  {
    ReconciliationReport report = null;

    //read the xml report
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      report = (ReconciliationReport)decoder.decodeDocument();
    }
    catch (Exception ex) { ex.printStackTrace(); }

    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    RateHistory history = null;
    // meterName must start with RATE_HISTORY_PREFIX followed by digits, such as "meter7".
    int meterId = Integer.parseInt(meterName.substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));

    try { history = loadRateHistory(meterId); } catch (Exception ex) { ex.printStackTrace(); }

    Meter meter = Meter.get(meterId, easSession);

    int success = 0;

    // Success requires the decoded report, the history and the meter, and a runReport call that
    // does not throw; any one missing yields a 0 status with no document.
    if (history != null && meter != null && report != null)
    {
      try
      {
        report.runReport(ratePeriod, history, meter, true, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);
        success = 1;
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    //write out success of reconciliation status
    output.writeInt(success);

    //write out the reconciliationReport (or NULL) as document
    if (success > 0)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(report);
    }

    output.flush();
    output.close();
    input.close();
  }

  /**
   * The request body holds two XML documents read in order from one decoder: first the report and
   * then the rate history to apply to every meter.
   */
  private void runAlternateReconciliation(HttpServletRequest request, HttpServletResponse response, String[] meterName, String ratePeriod, boolean aggregateTimestamps, boolean enableFloorNormalizer, boolean enableWeatherNormalizer, BUnit normalizationUnits, double normalizationTemperature, boolean dataCleanse, int dataCleanseWindowSize, double deviationPercent, boolean genericNormalization, DataPoint normalizeBy) throws IOException
  {
    ReconciliationReport report = null;
    RateHistory history = null;

    //read the xml report
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      // The first decode passes false and the second uses the decoder's default; the report must
      // come first because the history is read after it from the same decoder.
      report = (ReconciliationReport)decoder.decodeDocument(false);
      history = (RateHistory)decoder.decodeDocument();
    }
    catch (Exception ex) { ex.printStackTrace(); }

    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    Meter[] meters = null;

    if(meterName != null)
    {
      meters = new Meter[meterName.length];
      int meterId;

      // Each meter name is parsed like "meter7" into an id; an id that Meter.get does not resolve
      // leaves that array slot as returned.
      for(int i = 0; i < meters.length; i++)
      {
        meterId = Integer.parseInt(meterName[i].substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));
        meters[i] = Meter.get(meterId, easSession);
      }
    }

    int success = 0;

    if (history != null && meters != null && report != null)
    {
      try
      {
        // Per-meter mode: the same report object is rerun for each meter, and its result is merged
        // into temp through consolidateReconciliations({temp, report}). With three meters, temp
        // after the loop holds the consolidation of the empty starting report and the three runs,
        // and that replaces report.
        if(!aggregateTimestamps && meters.length > 1)
        {
          ReconciliationReport temp = new ReconciliationReport(report.getName());
          ReconciliationReport[] reports = new ReconciliationReport[2];

          for(int i = 0; i < meters.length; i++)
          {
            report.runReport(ratePeriod, history, meters[i], true, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);

            reports[0] = temp;
            reports[1] = report;

            temp = ReconciliationReport.consolidateReconciliations(reports);
          }

          if(meters.length > 0)
            report = temp;
        }
        else
          report.runReport(ratePeriod, history, meters, enableFloorNormalizer, enableWeatherNormalizer, normalizationUnits, normalizationTemperature, dataCleanse, dataCleanseWindowSize, deviationPercent, genericNormalization, normalizeBy);

        success = 1;
      }
      catch (Exception ex) { ex.printStackTrace(); }
    }

    //write out success of reconciliation status
    output.writeInt(success);

    //write out the reconciliationReport (or NULL) as document
    if (success > 0)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(report);
    }

    output.flush();
    output.close();
    input.close();
  }

  /**
   * user may be null; loadAnalyzerReport then searches under "public" before falling back to
   * public reports.
   */
  private void getAnalyzerReportByName(HttpServletRequest request, HttpServletResponse response, String user, String name) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    AnalyzerReport report = null;

    try
    {
      report = loadAnalyzerReport(user, name);
    }
    catch (Exception e) { e.printStackTrace(); }

    int success = 0;

    if (report != null)
      success = 1;

    //write out success of finding
    output.writeInt(success);

    if (report != null)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(report);
    }

    output.flush();
  }

  /**
   * Sends a 100 status and touches the output stream before reading the body, then decodes and
   * stores the report, answering 500 on failure and 201 on success.
   */
  private void setAnalyzerReport(HttpServletRequest request, HttpServletResponse response, String user) throws IOException
  {
    //send a continue status before reading the request body
    response.setStatus(HttpServletResponse.SC_CONTINUE);
    response.getOutputStream();

    ServletInputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      // decodeDocument is called with false here, the same form used for the first of two
      // documents in runAlternateReconciliation.
      AnalyzerReport analyzerReport = (AnalyzerReport)decoder.decodeDocument(false);

      saveAnalyzerReport(analyzerReport, user);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    response.setStatus(HttpServletResponse.SC_CREATED);
  }

  /**
   * Writes a 1 flag followed by the budget XML, or only 0 when no budget loads for this meter and
   * bill cycle.
   */
  private void getBudget(HttpServletRequest request, HttpServletResponse response, int meterId, String billCycle) throws IOException
  {
    DataOutputStream output = new DataOutputStream(response.getOutputStream());
    Budget budget = null;

    try
    {
      budget = loadBudget(meterId, billCycle);
    }
    catch (Exception e) { e.printStackTrace(); }

    int success = 0;

    if (budget != null)
      success = 1;

    //write out success of finding
    output.writeInt(success);

    if (budget != null)
    {
      XmlEncoder encoder = new XmlEncoder(output);
      encoder.encodeDocument(budget);
    }

    output.flush();
  }

  /**
   * Save errors are printed only; the client receives no error status.
   */
  private void setBudget(HttpServletRequest request, HttpServletResponse response, int meterId) throws IOException
  {
    InputStream input = request.getInputStream();

    try
    {
      XmlDecoder decoder = new XmlDecoder(input);
      Budget b = (Budget)decoder.decodeDocument();
      saveBudget(meterId, b);
    }
    catch (Exception e) { e.printStackTrace(); }

    input.close();
  }

  /**
   * Removes one meter's budget for one bill cycle; errors are printed, and the connection is freed
   * either way.
   */
  private void removeBudget(HttpServletRequest request, HttpServletResponse response, int meterId, String billCycle) throws IOException
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      Budget.deleteFromRdb(meterId, billCycle, stmt, dbs);
    }
    catch(Exception ex) {ex.printStackTrace();}
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  //returns null if the directory cannot be listed, otherwise an array fitted to the number of rates loaded
  private static Rate[] loadRates() throws IOException
  {
    File dir = getRateDirectory();
    // getRateDirectory always returns a File, so in practice a null comes only from dir.list below
    // when the directory cannot be read.
    if (dir == null) return null;

    String[] files = dir.list();
    if (files == null) return null;

    // The array is sized for every directory entry because non-XML entries and files that fail to
    // decode are skipped; for example, five entries of which three decode give a final array of
    // three.
    Rate[] rates = new Rate[files.length];
    int numRates = 0;
    for(int i = 0; i < files.length; i++)
    {
      if (files[i].endsWith(".xml"))
      {
        try
        {
          // A file that fails to decode is reported and skipped, so one bad file does not stop the
          // rest from loading.
          rates[numRates] = (Rate)new XmlDecoder(new File(dir, files[i])).decodeDocument();
          numRates++;
        }
        catch (Exception e)  //decode errored
        {
          System.out.println("Error loading rates.");
          e.printStackTrace();
        }
      }
    }

    //fit array to correct size
    Rate[] realRates = new Rate[numRates];
    System.arraycopy(rates, 0, realRates, 0, numRates);
    return realRates;
  }

  /**
   * Resolves the rates folder under the station home and creates it if it is missing, so callers
   * always get a File back.
   */
  private static File getRateDirectory() throws IOException
  {
    File station = Sys.getStationHome();
    File dir = new File(station, "eas\\rates");
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /**
   * The names follow the order of dir.list, which is not sorted here.
   */
  private static String[] loadRateNames() throws IOException
  {
    Rate[] rates = loadRates();
    if (rates == null) return null;

    String[] rateNames = new String[rates.length];
    for(int i = 0; i < rates.length; i++)
      rateNames[i] = rates[i].getName();

    return rateNames;
  }

  /**
   * Returns display names for the meters attached to a rate: each distinct METER_ID in
   * RATE_ATTACHMENTS for that rate, formatted as "Site: Meter" when the meter has a site, or just
   * the meter name otherwise. Any exception is printed and null is returned.
   */
  private static String[] loadCostMeterNames(String rateName, EasSession easSession) throws IOException
  {
    if (rateName == null) return null;
    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      rs = stmt.executeQuery( "select distinct METER_ID from " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") + " where RATE_NAME=" + Dbx.str2db(rateName) );

      int numMeters = 0;
      Vector meterIds = new Vector();

      while(rs.next())
      {
        // All ids are collected into a Vector first so the count is known before the name array is
        // built.
        meterIds.addElement(new Integer(rs.getInt(1)));
        numMeters++;
      }

      //copy the names over in the correct order
      String[] meterNames = new String[numMeters];

      for(int i = 0; i < numMeters; i++)
      {
        Meter meter = Meter.get(((Integer)meterIds.elementAt(i)).intValue(), easSession);
        // Example: a meter named "Main" on a site named "North" becomes "North: Main"; without a
        // site it stays "Main".
        meterNames[i] = (meter.getSite()!=null?(meter.getSite().getName() + ": ") : "") + meter.getName();
      }

      return meterNames;
    }
    catch(Exception ex) {ex.printStackTrace();}
    finally
    {
      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return null;
  }

  /**
   * Tries the direct file "<name>.xml" first and accepts it only if it lies inside the rates
   * folder and its stored name matches. Otherwise it scans every rate, which finds rates whose
   * file name differs from their stored name. A name such as "../x" fails isWithin and goes
   * straight to the scan.
   */
  public static Rate loadRate(String name) throws Exception
  {
    if (name == null) return null;

    File dir = getRateDirectory();
    if (dir == null) return null;

    File rateFile = new File(dir, name+".xml");
    if (isWithin(dir, rateFile) && rateFile.exists())
    {
      Rate rate = (Rate)new XmlDecoder(rateFile).decodeDocument();
      // A file whose internal name differs is not returned here; the scan below may still find the
      // real rate in another file.
      if (!rate.getName().equals(name)) rate = null;
      if (rate != null) return rate;
    }

    Rate[] rates = loadRates();
    if (rates == null) return null;

    for(int i = 0; i < rates.length; i++)
    {
      if (name.equals(rates[i].getName()))
        return rates[i];
    }

    return null;
  }

  /**
   * Uses the same two-step lookup as loadRate but returns the matching File. Unlike loadRates, a
   * file that fails to decode during the scan throws out of this method.
   */
  private static File loadRateFile(String name) throws Exception
  {
    if (name == null) return null;

    File dir = getRateDirectory();
    if (dir == null) return null;

    File rateFile = new File(dir, name+".xml");
    if (isWithin(dir, rateFile) && rateFile.exists())
    {
      Rate rate = (Rate)new XmlDecoder(rateFile).decodeDocument();
      if (rate.getName().equals(name)) return rateFile;
    }

    String[] files = dir.list();
    if (files == null) return null;

    for(int i = 0; i < files.length; i++)
    {
      if (files[i].endsWith(".xml"))
      {
        rateFile = new File(dir, files[i]);
        Rate rate = (Rate)new XmlDecoder(rateFile).decodeDocument();
        if (rate.getName().equals(name))
          return rateFile;
      }
    }

    return null;
  }

  /**
   * Writes the rate to "<name>.xml" in the rates folder, replacing any file at that path; a name
   * that would resolve outside the folder is refused with an IOException.
   */
  private static void saveRate(Rate r) throws Exception
  {
    if (r == null || r.getName() == null)
      throw new IllegalArgumentException("Cannot save null rate (or rate with null name).");

    File dir = getRateDirectory();
    if (dir == null) throw new IOException("Cannot find eas/rates directory.");

    File rateFile = new File(dir, r.getName()+".xml");
    if (!isWithin(dir, rateFile))
      throw new IOException("Rate file must be inside eas/rates directory.");
    XmlEncoder encoder = new XmlEncoder(rateFile);
    encoder.encodeDocument(r);
    encoder.close();
  }

  /**
   * Rates are saved in array order, and the first failure stops the rest.
   */
  private static void saveRates(Rate[] r) throws Exception
  {
    if (r == null)
      throw new IllegalArgumentException("Cannot save null rates.");

    for(int i = 0; i < r.length; i++)
      saveRate(r[i]);
  }

  /**
   * Returns one history for each distinct meter id in RATE_ATTACHMENTS, or null on any error. All
   * ids are read before loadFromRdb reuses the same statement, because re-executing a JDBC
   * Statement closes its open ResultSet.
   */
  private static RateHistory[] loadRateHistories() throws IOException
  {
    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      rs = stmt.executeQuery( "select distinct METER_ID from " + dbs.getFullTableName("EAS", "RATE_ATTACHMENTS") );

      int numHistories = 0;
      Vector used = new Vector();

      while(rs.next())
      {
        used.addElement(new Integer(rs.getInt(1)));
        numHistories++;
      }

      RateHistory[] loaded = new RateHistory[numHistories];

      for (int i = 0; i < numHistories; i++)
        loaded[i] = RateHistory.loadFromRdb(((Integer)used.elementAt(i)).intValue(), stmt, dbs);
      return loaded;
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return null;
  }

  /**
   * Any exception is printed and the method returns null, so callers cannot tell a missing history
   * from a database failure.
   */
  public static RateHistory loadRateHistory(int meterId) throws Exception
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      return RateHistory.loadFromRdb(meterId, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return null;
  }

  /**
   * Derives the meter id from the history's name, for example "meter7" gives 7, and saves under
   * that id.
   */
  private static void saveRateHistory(RateHistory hist) throws Exception
  {
    int meterId = Integer.parseInt(hist.getName().substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));
    saveRateHistory(hist, meterId);
  }

  /**
   * Errors are printed rather than thrown, so callers such as setRateHistory cannot tell that a
   * save failed.
   */
  private static void saveRateHistory(RateHistory hist, int meterId) throws Exception
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      hist.saveToRdb(meterId, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }
  }

  /**
   * Builds one name for each distinct MONTH/YEAR pair in MISC_COSTS for the meter. Months count
   * from 0, so month 2 of year Y for meter 12 gives "meter12_Mar" followed by Y. A month outside
   * 0–11 leaves the month and year out, giving just "meter12_".
   */
  private static String[] loadReconciliationReportNames(String directory) throws IOException
  {
    int meterId = Integer.parseInt(directory.substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));
    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      rs = stmt.executeQuery( "select distinct MONTH, YEAR from " + dbs.getFullTableName("EAS", "MISC_COSTS") + " where METER_ID="+meterId );

      int numNames = 0;
      String prefix = "meter" + meterId + "_";
      Vector used = new Vector();
      int month = 0;
      int year = 0;

      while(rs.next())
      {
        month = rs.getInt(1);
        year = rs.getInt(2);
        String reportName = "";
        switch (month)
        {
          case 0:  reportName = "Jan" + year;  break;
          case 1:  reportName = "Feb" + year;  break;
          case 2:  reportName = "Mar" + year;  break;
          case 3:  reportName = "Apr" + year;  break;
          case 4:  reportName = "May" + year;  break;
          case 5:  reportName = "Jun" + year;  break;
          case 6:  reportName = "Jul" + year;  break;
          case 7:  reportName = "Aug" + year;  break;
          case 8:  reportName = "Sep" + year;  break;
          case 9:  reportName = "Oct" + year;  break;
          case 10: reportName = "Nov" + year;  break;
          case 11: reportName = "Dec" + year;  break;
        }

        used.addElement(prefix + reportName);
        numNames++;
      }

      String[] loaded = new String[numNames];

      //copy over the names in order
      for (int i = 0; i < numNames; i++)
        loaded[i] = (String)used.elementAt(i);

      return loaded;
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return null;
  }

  /**
   * Deletes every entry in the meter's notes folder and then the folder itself.
   * getReconciliationNotesDirectory creates the folder if it is missing, so calling this for a
   * meter with no notes creates an empty folder and then removes it.
   */
  public static void deleteReconciliationNotesDirectory(int meterId)
  {
    try
    {
      File directory = getReconciliationNotesDirectory("meter" + meterId);
      if (directory == null) return;

      String[] files = directory.list();

      if (files != null)
      {
        for (int i = 0; i < files.length; i++)
        {
          File reportFile = new File(directory, files[i]);
          reportFile.delete();
        }
      }

      //no more reports, delete the "meterX" directory
      directory.delete();
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Accepts only a single plain name: new File(meterName).getName() equals meterName only when
   * there is no separator, so "meter5" passes while "a/b", "." and ".." return null. The folder is
   * created if it does not exist.
   */
  private static File getReconciliationNotesDirectory(String meterName) throws IOException
  {
    String leaf = new File(meterName).getName();
    if (!leaf.equals(meterName) || leaf.equals("..") || leaf.equals(".")) return null;

    File station = Sys.getStationHome();
    File dir = new File(station, ("eas\\reconciliationNotes\\" + meterName));
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /**
   * Builds a report skeleton from the meter's rate history: for each generated rate, a header row,
   * a default billing period if none exists, and one row per rate component. It then overlays
   * stored database values and finally attaches notes from the notes file. Report names look like
   * "meter12_" followed by the rate period.
   */
  private static ReconciliationReport loadReconciliationReport(String directory, String ratePeriod) throws Exception
  {
    if (directory == null || ratePeriod == null) return null;

    int meterId = Integer.parseInt(directory.substring(EasCostHandler.RATE_HISTORY_PREFIX.length()));
    String name = directory + "_" + ratePeriod;

    RateHistory hist = loadRateHistory(meterId);
    if (hist == null) return null;

    Rate[] rates = hist.generateRates();
    if (rates == null) return null;
    ReconciliationReport report = new ReconciliationReport(name);

    for(int j = 0; j < rates.length; j++)
    {
      report.addReconciliationRow(new ReconciliationRow(rates[j].getName()));

      // A billing period is added only the first time a rate name appears, so a repeated rate name
      // still gets one period.
      if (RateHistory.findMatchingRateBillingPeriod(report.getRateBillingPeriods(), rates[j].getName()) == null)
      {
        // The default start and end times come from the rate history for this rate name and
        // period.
        long start = hist.computeDefaultStartTime(rates[j].getName(), ratePeriod);
        long end = hist.computeDefaultEndTime(rates[j].getName(), ratePeriod);
        report.addRateBillingPeriod(new RateBillingPeriod(rates[j].getName(), start, end));
      }

      RateComponent[] cmps = rates[j].getRateComponents();

      if (cmps != null)
      {
        //pull in all fields of rate into reconciliation rows
        String rateName = rates[j].getName();
        // level is the length of the rate name and is given to every component row of that rate.
        int level = rateName.length();
        BUnit currency = rates[j].getCurrency();
        BUnit consumption = rates[j].getConsumptionUnits();
        BUnit demand = rates[j].getDemandUnits();
        BUnit reactiveEnergy = rates[j].getReactiveEnergyUnits();
        BUnit apparentEnergy = rates[j].getApparentEnergyUnits();
        BUnit reactivePower = rates[j].getReactivePowerUnits();
        BUnit apparentPower = rates[j].getApparentPowerUnits();

        for(int k = 0; k < cmps.length; k++)
        {
          String rowName = rateName + cmps[k].getName();

          // Consumption units are the default, so an applicable-data code outside 0–5 falls back
          // to them.
          BUnit used = consumption;

          switch(cmps[k].getApplicableData())
          {
            case 0: used = consumption;     break;
            case 1: used = demand;          break;
            case 2: used = reactiveEnergy;  break;
            case 3: used = reactivePower;   break;
            case 4: used = apparentEnergy;  break;
            case 5: used = apparentPower;   break;
          }

          // Each row gets its own copy of the component, so changes made to the report do not
          // reach the rate's component objects.
          report.addReconciliationRow(new ReconciliationRow(rowName, level, (RateComponent)cmps[k].newCopy(), 0.0, false, currency, used));
        }
      }
    }

    //load database portions (chunks)
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      // loadFromRdb returns the report that replaces the skeleton; if it throws, the exception is
      // printed and the skeleton built above is kept.
      report = ReconciliationReport.loadFromRdb(report, meterId, ratePeriod, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    File notesDir = getReconciliationNotesDirectory(directory);
    // An unusable directory name skips the notes and returns the report without them.
    if (notesDir == null)  return report;

    File notesFile = new File(notesDir, name+".xml");
    if (isWithin(notesDir, notesFile) && notesFile.exists())
    {
      ReconciliationNotes notes = (ReconciliationNotes)new XmlDecoder(notesFile).decodeDocument();
      // Notes are attached only if the file's stored name matches this report name.
      if (notes.getName().equals(name))
        report.setReconciliationNotes(notes.getReconciliationNotes());
    }

    return report;
  }

  /**
   * Finds the notes file for a meter and rate period: first "meterN_<period>.xml", then a scan of
   * every XML file in the folder for a matching stored name. Decode errors in either step throw.
   */
  private static File loadReconciliationNotesFile(int meterId, String ratePeriod) throws Exception
  {
    String directory = "meter" + meterId;
    String name = directory + "_" + ratePeriod;

    File dir = getReconciliationNotesDirectory(directory);
    if (dir == null) return null;

    File notesFile = new File(dir, name+".xml");
    if (isWithin(dir, notesFile) && notesFile.exists())
    {
      ReconciliationNotes notes = (ReconciliationNotes)new XmlDecoder(notesFile).decodeDocument();
      if (notes.getName().equals(name)) return notesFile;
    }

    String[] files = dir.list();
    if (files == null) return null;

    for(int i = 0; i < files.length; i++)
    {
      if (files[i].endsWith(".xml"))
      {
        notesFile = new File(dir, files[i]);
        ReconciliationNotes notes = (ReconciliationNotes)new XmlDecoder(notesFile).decodeDocument();
        if (notes.getName().equals(name))
          return notesFile;
      }
    }

    return null;
  }

  /**
   * Writes bill data to the database only when data is true, then stores the notes in
   * "meterN_<period>.xml" or deletes the old notes file when there are none. A database error is
   * printed, and the notes are still handled.
   */
  private static void saveReconciliationReport(int meterId, String ratePeriod, ReconciliationReport rec, boolean data) throws Exception
  {
    if (rec == null || rec.getName() == null)
      throw new IllegalArgumentException("Cannot save null reconciliation (or reconciliation with null name).");

    //save the database portions (chunks)
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      if (data) rec.saveToRdb(meterId, ratePeriod, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    ReconciliationNote[] notes = rec.getReconciliationNotes();

    //save (or overwrite despite multiple notes) reconciliation notes, or delete them if zero
    if (notes != null && notes.length > 0)
    {
      String directory = "meter" + meterId;
      String name = directory + "_" + ratePeriod;

      ReconciliationNotes reconciliationNotes = new ReconciliationNotes(name, notes);

      File dir = getReconciliationNotesDirectory(directory);

      // A null directory is possible only if the derived "meterN" name fails the plain-name check.
      if (dir == null)
        throw new IOException("Cannot find eas/reconciliationNotes/" + directory + " directory.");

      File notesFile = new File(dir, name+".xml");
      if (!isWithin(dir, notesFile))
        throw new IOException("Notes file must be inside eas/reconciliationNotes/" + directory + " directory.");
      XmlEncoder encoder = new XmlEncoder(notesFile);
      encoder.encodeDocument(reconciliationNotes);
      encoder.close();
    }
    else  //no notes to save, make sure old file is deleted
    {
      try
      {
        File file = loadReconciliationNotesFile(meterId, ratePeriod);

        if (file != null)
          file.delete();
      }
      catch (Exception e) { e.printStackTrace(); }
    }

  }

  /**
   * Queries the user's what-if analyzer reports; exceptions raised while reading or decoding are
   * printed, and the method returns whatever reports holds at that point.
   */
  private static AnalyzerReport[] loadAnalyzerReports(String user) throws IOException
  {
    if (user == null)
      return null;

    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    AnalyzerReport[] reports = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();

      rs = stmt.executeQuery( "select REPORT_DATA from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " where REPORT_USER=" + Dbx.str2db(user) + " and REPORT_TYPE=" + Dbx.str2db("whatIfAnalyzer") );

      int index = 0;

      while(rs.next())
      {
        reports[index] = (AnalyzerReport)new XmlDecoder( new BufferedInputStream(rs.getBinaryStream(1)) ).decodeDocument();
        index++;
      }
    }
    catch(Exception sql) {sql.printStackTrace();}
    finally
    {
      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return reports;
  }

  /**
   * Looks first for the named report owned by the user, or by "public" when user is null, and then
   * for any report of that name flagged public. Only SQLException is caught, so decode errors
   * reach the caller.
   */
  public static AnalyzerReport loadAnalyzerReport(String user, String name) throws Exception
  {
    if (name == null)
      return null;

    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    AnalyzerReport report = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();

      rs = stmt.executeQuery( "select REPORT_DATA from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " where REPORT_USER=" + Dbx.str2db((user!=null ? user : "public")) + " and REPORT_NAME=" + Dbx.str2db(name) + " and REPORT_TYPE=" + Dbx.str2db("whatIfAnalyzer") );

      if(rs.next())
      {
        report = (AnalyzerReport)new XmlDecoder( new BufferedInputStream(rs.getBinaryStream(1)) ).decodeDocument();
      }
      else  //not found, search for public report
      {
        // Re-executing the same statement closes the first result set, as JDBC requires, and the
        // finally block closes the second one.
        rs = stmt.executeQuery( "select REPORT_DATA from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " where PUBLIC_REPORT=1 and REPORT_NAME=" + Dbx.str2db(name) + " and REPORT_TYPE=" + Dbx.str2db("whatIfAnalyzer") );

        if(rs.next())
        {
          report = (AnalyzerReport)new XmlDecoder( new BufferedInputStream(rs.getBinaryStream(1)) ).decodeDocument();
        }
      }
    }
    catch(SQLException sql) {sql.printStackTrace();}
    finally
    {
      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return report;
  }

  /**
   * Encodes the report to bytes and then updates the existing row for this owner, public flag and
   * name, or inserts a new row with a fresh id. A null user is saved as "public".
   */
  private static void saveAnalyzerReport(AnalyzerReport an, String user) throws Exception
  {
    if (an == null || an.getName() == null)
      throw new IllegalArgumentException("Cannot save null analyzer report (or analyzer report with null name).");

    String name = an.getName();
    if (user == null) user = "public";

    int i = -1;
    boolean reportNumFound = false;
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    InputStream anbytes = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();

      // The public flag is 0 for a named user and 1 for "public", so a user's private report and a
      // public report with the same name are separate rows.
      rs = stmt.executeQuery( "select REPORT_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " where REPORT_USER=" + Dbx.str2db((user!=null ? user : "public")) + " and PUBLIC_REPORT=" + ((user!=null && !user.equals("public")) ? 0 : 1) + " and REPORT_NAME=" + Dbx.str2db(name) + " and REPORT_TYPE=" + Dbx.str2db("whatIfAnalyzer") );

      if(rs.next())
      {
        i = rs.getInt(1);
        reportNumFound = true;
      }

      ByteArrayOutputStream an_encoded_bytes = new ByteArrayOutputStream();
      XmlEncoder anencoder = new XmlEncoder(an_encoded_bytes);
      anencoder.encodeDocument(an);
      anencoder.close();

      byte[] an_bytes = an_encoded_bytes.toByteArray();
      an_encoded_bytes.close();

      if(reportNumFound)  //overwrite existing copy if already saved
      {
        pstmt = conn.prepareStatement("update " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " set REPORT_DATA = ? where REPORT_ID=" + i);
        anbytes = new ByteArrayInputStream(an_bytes);
        // For a ByteArrayInputStream, available() gives the number of bytes not yet read, which
        // here is the full encoded length.
        pstmt.setBinaryStream(1, anbytes, anbytes.available());
        pstmt.executeUpdate();
      }
      else  //report not already saved
      {
        pstmt = conn.prepareStatement("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "SAVED_REPORTS") + " (REPORT_ID, PUBLIC_REPORT, REPORT_USER, REPORT_NAME, REPORT_TYPE, REPORT_DATA) VALUES (?, ?, ?, ?, ?, ?)");

        //parameter index starts at 1
        pstmt.setInt(2, (user.equals("public") ? 1 : 0));
        pstmt.setString(3, user);
        pstmt.setString(4, name);
        pstmt.setString(5, "whatIfAnalyzer");

        boolean error = true;
        // Because the loop checks --chances >= 0, there are ten attempts, with chances going from
        // 9 down to 0. An exception on the tenth attempt is rethrown, while ten attempts that each
        // update a row count other than 1 end with the error log below.
        int chances = 10;

        //on error, keep trying up to another <chances> times to get an unused report id
        while(error && --chances >= 0)
        {
          // A fresh stream is made for every attempt, because a failed attempt may already have
          // read some of the previous stream.
          anbytes = new ByteArrayInputStream(an_bytes);
          pstmt.setBinaryStream(6, anbytes, anbytes.available());

          try
          {
            //choose new report number
            pstmt.setInt(1, easService.getDatabase().getNewId());

            if(pstmt.executeUpdate() == 1)
              error = false;
            else
              error = true;
          }
          catch(Exception ex)
          {
            if (chances==0)
              throw ex;

            error = true;
          }

          //close anbytes else keep leaky memory
          try { anbytes.close(); }
          catch (Exception e) { }

          anbytes = null;
        }

        if(error)
          BEasService.log.error("Could not save what if analyzer report " + name);
      }
    }
    catch (SQLException sql)
    {
      BEasService.log.error("Error saving what if analyzer report", sql);
      throw sql;
    }
    finally
    {
      //close anbytes else keep leaky memory
      try { anbytes.close(); }
      catch (Exception e) { }

      if(rs != null)
      {
        try{ rs.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(pstmt != null)
      {
        try{ pstmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      // The commit runs in the finally block, after both success and failure, before the
      // connection is freed; a commit error is ignored.
      try { conn.commit(); }
      catch (SQLException sql) { }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }
  }

  /**
   * Any exception is printed and null is returned, which getBudget reports as not found.
   */
  private static Budget loadBudget(int meterId, String billCycleStartTime) throws Exception
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      return Budget.loadFromRdb(meterId, billCycleStartTime, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }

    return null;
  }
  /**
   * Errors are printed rather than thrown, so setBudget cannot report a failed save.
   */
  private static void saveBudget(int meterId, Budget budget) throws Exception
  {
    Statement stmt = null;
    Connection conn = null;

    try
    {
      conn = easService.getDatabase().getConnection();
      stmt = conn.createStatement();
      DBSpecific dbs = easService.getDatabase().getDBSpecific();

      budget.saveToRdb(meterId, stmt, dbs);
    }
    catch(Exception ex) { ex.printStackTrace(); }
    finally
    {
      if(stmt != null)
      {
        try{ stmt.close();  } catch(SQLException sql) { sql.printStackTrace(); }
      }

      if(conn != null)
        easService.getDatabase().freeConnection(conn);
    }
  }

  /**
   * Compares canonical paths and adds a separator to the folder path, so a sibling such as
   * "rates2" does not count as inside "rates", and neither does the folder itself. For example,
   * "rates/../x.xml" resolves outside the folder and fails.
   */
  private static boolean isWithin(File dir, File file) throws IOException
  {
    return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
  }

  private EasServlet easServlet;
  /**
   * Static, so static loaders can reach the database; it is set by the instance method
   * setEasService.
   */
  private static BEasService easService;
  private EasSession easSession;

  /**
   * The five characters stripped from names such as "meter12" before the meter id is parsed; the
   * same text starts reconciliation folder and report names.
   */
  public static final String RATE_HISTORY_PREFIX = "meter";
}
