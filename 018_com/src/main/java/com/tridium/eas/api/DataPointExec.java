package com.tridium.eas.api;

import java.util.Vector;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * The data points of a session: their records (create, load, update, erase, group links) and
 * the series and summaries computed over their logs. The client sends each call to the server
 * (DataPointExecCli), the server answers it from the database and the station's histories.
 */
public interface DataPointExec
{
  /**
   * Returns the data points linked to the group with this id.
   */
  public Vector getGroupDataPoints(int grp_id);

  public Vector getAllDataPointNames();

  public Vector getDataPoints(int index);

  public Vector getDataPoints(Site site);

  public Vector getMeterDPs(int index);

  public Vector getMeterDPs(Meter meter);

  public DataPoint load(int index);

  public Vector getDataPoints(String points);

  public boolean isMultistate(String dpName);

  public int getAvailableLicensedDataPointCount();

  /**
   * The point id comes first and the group id second. Both are int, so swapped arguments still
   * compile.
   */
  public int remGroupLink(int dpid, int grpid);

  /**
   * Argument order is the same as in remGroupLink: point id, then group id.
   */
  public int addGroupLink(int dpid, int grpid);

  public int create(String name, String station_name, String descr, int flags, int rc_type, int rc_subtype, boolean is_main, String vtype, String vunit, int site, int meter, String floorarea_vunit, double floorarea_value, String time_zone);

  /**
   * Takes the same fields as create, in the same order. The point to change is named by dpid.
   */
  public int update(int dpid, String name, String station_name, String descr, int flags, int rc_type, int rc_subtype, boolean is_main, String vtype, String vunit, int site, int meter, String floorarea_vunit, double floorarea_value, String time_zone);

  /**
   * Takes both the point's id and its name.
   */
  public int erase(int dpid, String name);

  public double getTotal(String name, EasLocalTime first, EasLocalTime last, BTimeZone timeZone);

  /**
   * Returns the samples as the log holds them, each with its own time and status. Nothing is
   * restored into intervals.
   */
  public DataSample[] getRawData(String dpName, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, BUnit unit) throws EasException;

  /**
   * Returns a regular series whose intervals are filled from the log by the given restoration
   * method.
   */
  public TSDataFloat getData(String dpName, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, RestorationMethod method, BUnit unit, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP) throws EasException;

  public TSDataSummary getAggregatedSummaryNorm(DPNormInfo[] dpNormInfoList, EasLocalTime first, EasLocalTime last, RestorationMethod method, RollupMethod rollupMethod, BUnit outputUnit, boolean normByFloorArea, BUnit floorAreaUnit, boolean doTemperature, double normTemperature, BUnit temperatureUnit, int incl_wdays, int excl_wdays, TimeInterval rollupInterval, int cycle, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP) throws EasException;

  /**
   * This is the only summary call here that declares no EasException, so callers get no checked
   * exception from it.
   */
  public TSDataSummary getAggregatedSummary(String[] dpNames, EasLocalTime first, EasLocalTime last, BTimeZone[] tzs, RestorationMethod method, int incl_wdays, int excl_wdays, TimeInterval rollupInterval, int cycle, double[] coeffs, BUnit[] units, BUnit outputUnit, int aggregationMethod, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP);

  public TSDataSummary getDataSummary(String name, EasLocalTime first, EasLocalTime last, BTimeZone timeZone, RestorationMethod method, int incl_wdays, int excl_wdays, BUnit inUnit, BUnit outUnit, TimeInterval rollupInterval, int cycle, double normCoeff, BUnit normUnit, String temperatureLogName, BUnit temperatureUnit, double normTemperature, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP) throws EasException;

  /**
   * Takes arrays for the normalization flags and points where the single-point calls take one flag
   * and one point.
   */
  public SiteSummary[] getRankedSummaries(String points, int rcType, int rcSubType, boolean isMain, int nSites, String category, int[] categoryIds, EasLocalTime first, EasLocalTime last, int incl_wdays, int excl_wdays, boolean normalized, double temperature, BUnit tUnit, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalizations[], DataPoint normalizeDPs[]) throws EasException;

  public ExceptionSummaryData getExceptionSummaryData(String dpName, EasLocalTime start, EasLocalTime end, BTimeZone tz, int incl_wdays, int excl_wdays, int start_hour, int start_minute, int end_hour, int end_minute, boolean update, TimeInterval ru, BUnit unit, boolean weather_norm, String temp_log_name, int rule, EasLocalTime bStart, int bLength, int type, double upper, double lower, int maxConsecutive, int maxTotal, RestorationMethod method, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP) throws EasException;

  public TSDataFloat getExceptionSeries(String dpName, boolean update, EasLocalTime start, EasLocalTime end, BTimeZone tz, int incl_wdays, int excl_wdays, int start_hour, int start_minute, int end_hour, int end_minute, boolean exclusive, TimeInterval ru, BUnit unit, boolean weather_norm, String temp_log_name, int rollup_method, EasLocalTime base_start, int base_len, RestorationMethod method, TimeInterval interval, boolean dataCleanse, int cleanseFlag, double cleanseCutoff, boolean dpNormalization, DataPoint normalizeDP) throws EasException;
}
