package com.tridium.eas.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the energy analytics part, each through the part's own code as the runtime loads it.
 */
public class EasTest
{
  @Test(timeout = 60000) public void functionsComputeOverValidReadings() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.FunctionJobs", "functionOverReadings");
    // valid readings 10..20 kWh: the two offline hours count nowhere
    assertTrue(r, r.startsWith("total=90.0 mean=15.0 max=20.0 min=10.0 stddev=3.7416573867739413"));
    // energy = temperature - 10 on the valid hours
    assertTrue(r, r.contains(" slope=1.0 offset=-10.0 r=1.0"));
    assertTrue(r, r.contains(" first=68.0°F"));
    assertTrue(r, r.endsWith(" refused=Attempted to use function with incompatible signature"));
  }

  @Test(timeout = 60000) public void statisticsOfPairedSummedAndGappedReadings() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.FunctionJobs", "statistics");
    // the standard error of the slope; the sum as long as the first meter; too few moving ranges
    assertEquals("se=0.283 sum=11.0 22.0 33.0 spcMean=0.0", r);
  }

  @Test(timeout = 60000) public void monthlySumsAndMonthsAgainstWeeks() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.FunctionJobs", "monthsAndWeeks");
    assertEquals("months=310.0 300.0 common=24h multiple=false", r);
  }

  @Test(timeout = 60000) public void costEnginePricesAMonthOnATimeOfUseRate() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.CostJobs", "priceMonth");
    // 30 days: 3600 kWh on-peak, 4318 off-peak (one of 4320 offline), 2918 above the block's 5000
    assertTrue(r, r.startsWith("Customer charge=25.0; On-peak energy=540.0; Off-peak energy=345.44; "
      + "Block above 5000 kWh=58.36; Demand=540.0; units=4318.0 peakTime=true total=1508.8"));
  }

  @Test(timeout = 60000) public void ratchetsBillTheirBaselineOnDemandAndEnergy() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.CostJobs", "ratchet");
    // demand: 80% of February's 100 kW over June's 50; energy: June's own peak of 5 (no earlier series)
    assertEquals("Ratchet demand=800.0 energy=50.0 Historical demand=800.0 energy=50.0", r);
  }

  @Test(timeout = 60000) public void lastLogIntervalTakesItsShareOfTheResetCycle() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.CostJobs", "lastLogShare");
    // 29 of June's 30 days are behind its last daily log interval
    assertEquals("share=" + 29.0 / 30, r);
  }

  @Test(timeout = 240000) public void costReportsRunOnceForADoubleClick() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "runTwice");
    assertEquals("RunRateComparison overlapping=false RunBillReconcile overlapping=false"
      + " RunBudgetReport overlapping=false RunWhatIfAnalyzer overlapping=false", r);
  }

  @Test(timeout = 60000) public void billCycleAdjustmentsTakeTheDatesOfTheirRatesPeriod() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.CostJobs", "billCycle");
    // June is after the fee's change; the rate without a period has no dates, so the fee before it
    assertEquals("Summer, Energy=0.2 Winter, Energy=0.1 | Summer, Energy=0.2 Winter, Energy=0.1 ", r);
  }

  @Test(timeout = 120000) public void servletAnswersTheClientApi() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "answer");
    assertTrue(r, r.startsWith("fatal=true login=0 user=admin unassigned=[/energy/mainMeter, /energy/outsideAir]"));
    // the register's readings: 12 kWh from 7:00 to 8:00, 40 from 8:00 to 9:00, a quarter each
    assertTrue(r, r.contains(" quarters=3.0 3.0 3.0 3.0 10.0 10.0 10.0 10.0 "));
    assertTrue(r, r.endsWith("unknown=200 <?xml version=\"1.0\" encoding=\"UTF-8\"?> <easGraph version=\"3.0\"> <p n=\"noResponse\" t=\"EasMessage\"/> </easGraph>"));
  }

  @Test(timeout = 120000) public void servletHandsBackAStoredFileAndRefusesAnUnauthorizedPut() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "files");
    assertTrue(r, r.startsWith("type=text/csv body=site,kWh;Main,52; refused=Server returned HTTP response code: 403 "));
  }

  @Test(timeout = 120000) public void editorAndChartMainsOpenTheirWindows() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "mains");
    assertEquals("DateEditor=300x300 DateEditor; DaysOfWeekEditor=300x300 DaysOfWeekEditor; "
      + "ReportPeriodEditor=300x300 ReportPeriodEditor; TemperatureEditor=200x150 TemperatureEditor; "
      + "BarCanvas=500x500 Chart; LineCanvas=500x500 Chart; PieCanvas=500x500 Chart; ", r);
  }

  @Test(timeout = 120000) public void axesTooShortForATickLayOutAndPaint() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "smallAxes");
    // each ends (none "hung") and throws nothing: the count of pixels painted over
    assertEquals("int=1 timeH=800 timeHNoLabels=800 timeV=800 timeVNoLabels=800 timeOfDay=30000", r);
  }

  @Test(timeout = 120000) public void chartsShowEmptyAndUnitlessDataAndPrintWithoutPilingUp() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "chartFaults");
    // the state axes: 1 state from the overlay with a minimum only, 5 from the one that gives 5
    assertEquals("emptyBars=shown status=true firstId=true listeners=1 minOnlyOverlay=true states=1;5; "
      + "title=painted titlesMoveAlong=true,true", r);
  }

  @Test(timeout = 60000) public void editorsRefuseValuesTheyCheck() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "refusals");
    assertEquals("date=true typed=68 value=68.0 unit=Unit must be a temperature. still=fahrenheit", r);
  }

  @Test(timeout = 60000) public void tablesExportClickCancelAndDropMenuSeparators() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "tableFaults");
    // the header row as long as the data rows, a name with a comma quoted; a click on no column sorts nothing
    assertEquals("csv=Site,\"Energy, kWh\"|Main,52|Annex,7| headerClick=IdentityRowModel cancelled=true menu=2", r);
  }

  @Test(timeout = 60000) public void editorsAndTreesTakePlainInput() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "widgetFaults");
    // 15 typed once into the hour; right past the minutes wraps to the hour, which up steps to 16;
    // opening the combo fires nothing; the unopened branch is listed, not opened; the rate schedule
    // added goes last
    assertEquals("time=15:30,16:30 opened=0 MWh units=true noLayers=0x0 loadedNodes=plant north north meter south found=1 southLoaded=false"
      + " added=2 of 3 true", r);
  }

  @Test(timeout = 60000) public void dateEditorStaysInThePastAndCheckBoxLabelFollowsItsSelection() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "dateLimitsAndCheckBoxLabel");
    assertEquals("nextYear=true stepped=true label=Public", r);
  }

  @Test(timeout = 120000) public void groupMemberAddedAndAppliedStaysAMember() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "groupMembers");
    // North (2) added to Plant (1); South (3) removed and added again
    assertEquals("added=[1>2, 1>3] addedAgain=[1>2, 1>3]", r);
  }

  @Test(timeout = 60000) public void configurationEditsReachTheRowsShown() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "configurationEdits");
    // view row 0 is property b, view row 2 is property a
    assertEquals("shown b=9 values=193 removing=a removed=[a] cleared=0 addedAndDeleted=[][] addedAgain=[meter][]", r);
  }

  @Test(timeout = 60000) public void reportModelsTakePlainInput() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "reportModels");
    assertEquals("line=11 1.0->3.0 durations=3 10.0 null 3.0 null averageProfile=15 pointTrending=15"
      + " lagged=6 pairs 1.0= 5.0= 2.0= 8.0= 3.0= 9.0=", r);
  }

  @Test(timeout = 60000) public void dumpDefaultsPrintsTheSwingDefaultsOfAKey() throws Throwable
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("test.module.eas"),
      "com.tridium.eas.ui.DumpDefaults", "table.font").redirectErrorStream(true).start();
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = p.getInputStream().read(b)) > 0; ) buf.write(b, 0, n);
    String out = buf.toString("UTF-8");
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.startsWith("Table.font: javax.swing.plaf.FontUIResource[family=Dialog,name=Dialog,style=plain,size=12]"));
  }

  @Test(timeout = 120000) public void clientConnectsAndShowsItsNavigation() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "navigation");
    // the server lists its report views only when licensed (none here); an admin gets the cost tabs;
    // saved reports need the database (its SAVED_REPORTS query is read, not run)
    assertEquals("user=admin adminWrite=true goto=Go to: views=0 tabs=Sites,Groups,Create a Rate,Attach a Rate,Enter budget reportsList=[] savedReports=Server returned HTTP response code: 500", r);
  }

  @Test(timeout = 120000) public void costViewsShowARateBuilt() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "costViews");
    assertEquals("stored=true names=[Office TOU] list=1 Office TOU components=Customer charge;On-peak energy;Demand;", r);
  }

  @Test(timeout = 60000) public void costFieldsReadTheDecimalSeparatorOfTheirLocale() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientJobs", "decimalSeparators");
    assertEquals("typed=12.5 12.5 formatted=1.234,5 1234.5 number=0.25", r);
  }

  @Test(timeout = 120000) public void rateViewAppliesNoDiscardedRename() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "discardedRename");
    assertEquals("names=[Office TOU]", r);
  }

  @Test(timeout = 120000) public void refreshListsEachFilterOnce() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "refreshedFilters");
    assertEquals("AttachARateApplication=2,2 EnterBudgetPanel=2,2 ", r);
  }

  @Test(timeout = 120000) public void databaseConfigurationShowsItsSettingsAndRefusesAnEmptyHost() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ShellJobs", "databaseConfiguration");
    assertTrue(r, r.startsWith("view=workbench:PropertySheet type=Sql Server host=ip:localhost user=sa connected=false"));
    // an empty host goes to the driver as it is: the database stays closed and the service says why
    assertTrue(r, r.endsWith(" | empty host: connected=false fault=Could not open database connection: java.sql.SQLException: Network error IOException: Connection refused"));
  }

  @Test(timeout = 120000) public void costReportsStayWithTheirUserAndAFailedSaveIsReported() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "costOwnership");
    // the database is down: the reader's own save fails; an operator may still store notes
    assertEquals("readAdmins=403 storeAsAdmin=403 storeOwn=500 reconciliation=403 operatorNotes=true", r);
  }

  @Test(timeout = 120000) public void groupLinksNeedWriteRights() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "groupLinks");
    // the reader is refused before any statement; the admin's link is inserted
    assertEquals("reader=-2 -2 -2 admin=0 statements=[insert]", r);
  }

  @Test(timeout = 120000) public void groupUpdateThatFailsIsNoAnswer() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "groupUpdate");
    // the database is down: no reply of "update" without its status
    assertTrue(r, r.endsWith("<easGraph version=\"3.0\"> <p n=\"noResponse\" t=\"EasMessage\"/> </easGraph>"));
  }

  @Test(timeout = 60000) public void datesWrittenToEachDatabaseReadBackTheSame() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "dates");
    assertEquals("sqlserver=0 oracle=0 cloudscape=0", r);
  }

  @Test(timeout = 120000) public void failedRankingAndGroupSaveReachTheUser() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "failures");
    // the ranking's load throws the server's refusal; the failed save is shown and editing goes on
    assertEquals("ranking=database down dialogs=[Save changes?, Error] stopped=false", r);
  }

  @Test(timeout = 120000) public void failedRateStoreReachesTheClientAndTheUser() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ClientAppJobs", "rateStoreFailures");
    // the server answers a rate it cannot write with an error, and a rename to such a name keeps the rate;
    // each refused store is shown, none cached
    assertEquals("stored=500 renamed=500 kept=true dialogs=[Error, Error, Error, Error] rates=null", r);
  }

  @Test(timeout = 120000) public void poolRefusesEachRequestWhileTheDatabaseIsDown() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.ServerJobs", "pool");
    assertEquals("refused refused", r);
  }

  @Test(timeout = 60000) public void intensitiesOfFloorAreasInFeetAndMetersCompare() throws Throwable
  {
    String r = (String)ModuleTestHome.run("eas", "com.tridium.eas.test.FunctionJobs", "intensities");
    // 1 kWh/ft² is 10.764 kWh/m²
    assertEquals("ft=10.764 m=10.0 kWh / m²", r);
  }
}
