package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportParameters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 *  Parameters for Cost Ranking report
 */
public class CostRankingParameters
       extends ReportParameters
{

    /////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

    /**
     *  Order constant - order results from highest to lowest
     */
    public final static int ORDER_HIGHEST = 0;

    /**
     *  Order constant - order results from lowest to highest
     */
    public final static int ORDER_LOWEST = 1;

    /////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

    /**
     *  Constructor
     *
     * @param lex Lexicon the report is using
     */
    public CostRankingParameters(Lexicon lex)
    {
        this.lex = lex;
    }

    /**
     *  Constructor
     *
     * @param inputs Report inputs
     * @param order Possible values: {@link #ORDER_HIGHEST ORDER_HIGHEST}, {@link #ORDER_LOWEST ORDER_LOWEST}
     * @param size Number of replicas in result set
     * @param costComponent Cost component being ranked
     * @param useCalculated Whether to include calculated cost
     * @param billingCycle  Length of billing cycle
     * @param cycles Number of cycles for which to rank cost
     * @param normalization Type of normalization being used
     * @param heatBalanceTemperature Heat balance temperature
     * @param unit Units for heat balance temperature
     * @param applyBaseline Whether to apply baseline to chart
     * @param baselineColor Color to use for baseline
     * @param baselineCycle  Billing cycle to use as baseline
     * @param lexicon Lexicon used in report
     * @param dataCleanse is the report using data cleansing
     * @param dataCleanseWindow data cleanse window in days
     * @param dataCleansePercentage data cleanse percentage
     */
    public CostRankingParameters(ReportInput[] inputs,
                                 int order,
                                 int size,
                                 String costComponent,
                                 boolean useCalculated,
                                 String billingCycle,
                                 int cycles,
                                 int normalization,
                                 double heatBalanceTemperature,
                                 BUnit unit,
                                 boolean applyBaseline,
                                 int baselineColor,
                                 String baselineCycle,
                                 Lexicon lexicon,
                                 boolean dataCleanse,
                                 int dataCleanseWindow,
                                 double dataCleansePercentage)
    {
        // The period is a placeholder set to the current time at both ends; load() replaces it
        // with the period from the shared parameters.
        super(inputs,
            new ReportPeriod(EasLocalTime.getCurrentTime(),
                             EasLocalTime.getCurrentTime(),
                             127,
                             null),
            normalization,
            heatBalanceTemperature,
            unit,
            false,
            lexicon,
            dataCleanse,
            dataCleanseWindow,
            dataCleansePercentage);
        this.order = order;
        this.size = size;
        this.costComponent = costComponent;
        this.useCalculated = useCalculated;
        this.billingCycle = billingCycle;
        this.numCycles = cycles;
        this.applyBaseline = applyBaseline;
        this.baselineColor = baselineColor;
        this.baselineBillingCycle = baselineCycle;
    }

    /////////////////////////////////////////////////////////////////
// Public Methods
/////////////////////////////////////////////////////////////////

    /**
     *  Load parameters
     *
     * @param report Cost ranking report
     * @param params Report parameters
     */
    public void load(EasReport report, ReportParameters params)
    {
        // Copies only the parameters shared with the other reports; ranking-specific fields such
        // as order and size keep their current values.
        this.setInputs(addInputs(report, params.getInputs()));
        this.setPeriod(params.getPeriod());
        this.setNormalization(params.getNormalization());
        this.setNormalTemperature(params.getNormalTemperature());
        this.setNormalTemperatureUnit(params.getNormalTemperatureUnit());
        this.setDataCleanse(params.getDataCleanse());
        this.setDataCleanseWindow(params.getDataCleanseWindow());
        this.setDataCleansePercentage(params.getDataCleansePercentage());
    }

    /**
     *  Get the order parameter
     *
     * @return Order parameter
     */
    public int getOrder()
    {
        return order;
    }

    /**
     *  Get the size of the resulting data set
     *
     * @return Size of resulting data set
     */
    public int getResultSize()
    {
        return size;
    }

    /**
     *  Get the cost component being ranked
     *
     * @return Cost component being ranked
     */
    public String getCostComponent()
    {
        return costComponent;
    }

    /**
     * Whether to include calculated cost
     *
     * @return <b>true</b> if calculated cost is to be used; <b>false</b> if not.
     */
    public boolean useCalculated()
    {
        return useCalculated;
    }

    /**
     *  Get the billing cycle
     *
     * @return Billing cycle
     */
    public String getBillingCycle()
    {
        return billingCycle;
    }

    /**
     *  Get the number of billing cycles for which to rank cost
     *
     * @return Number of billing cycles
     */
    public int getNumBillingCycles()
    {
        return numCycles;
    }

    /**
     *  Whether to apply the baseline to the chart
     *
     * @return <b>true</b> if the baseline is to be applied; <b>false</b> if not
     */
    public boolean getApplyBaseline()
    {
        return applyBaseline;
    }

    /**
     *  The color to use for baseline selection.
     *
     * @return Color to use for baseline selection.
     */
    public int getBaselineColor()
    {
        return baselineColor;
    }

    /**
     *  Get the baseline billing cycle
     *
     * @return Baseline billing cycle
     */
    public String getBaselineBillingCycle()
    {
        return baselineBillingCycle;
    }

    /**
     *  Load the parameters
     *
     * @param session Current session to software
     * @param in DataInput to read from
     */
    @Override
    public boolean loadParams(EasSession session, DataInput in)
                       throws IOException, EasException
    {
        // Newer streams begin with VERSION; older ones begin directly with the order value, so
        // this first int means one or the other.
        int ver = in.readInt();
// Check to see if compatible
        if (ver == VERSION)
        {
            order = in.readInt();
            size = in.readInt();
            costComponent = in.readUTF();
            useCalculated = in.readBoolean();
            numCycles = in.readInt();
            billingCycle = in.readUTF();
            applyBaseline = in.readBoolean();
            baselineColor = in.readInt();
            baselineBillingCycle = in.readUTF();

        }
        else
        {
			// Old format: the int just read was the order itself. Baseline fields did not exist
			// then, so they get defaults below.
			order = ver;
			size = in.readInt();
			costComponent = in.readUTF();
			useCalculated = in.readBoolean();
			numCycles = in.readInt();
			billingCycle = in.readUTF();

			applyBaseline = false;
            // Default baseline colour is the last chart colour index, the same as the field
            // initialiser; with 8 colours that is 7.
            baselineColor = ChartColors.getColorCount() - 1;
            baselineBillingCycle = null;
        }


        // Always reports success; a truncated or mismatched stream ends in IOException instead.
        return true;
    }

    /**
     *  Save the parameters to DataOutput
     *
     * @param out DataOutput to write to
     */
    @Override
    public void saveParams(DataOutput out)
                throws IOException
    {
        // Field order here must match loadParams exactly, including numCycles written before
        // billingCycle.
        out.writeInt(VERSION);
        out.writeInt(order);
        out.writeInt(size);
        // writeUTF cannot take null, so null strings are stored as empty; loading returns them as
        // empty strings, not null.
        out.writeUTF(costComponent == null ? "" : costComponent);
        out.writeBoolean(useCalculated);
        out.writeInt(numCycles);
        out.writeUTF(billingCycle == null ? "" : billingCycle);
        out.writeBoolean(applyBaseline);
        out.writeInt(baselineColor);
        out.writeUTF(baselineBillingCycle == null ? "" : baselineBillingCycle);
    }


    /////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

    private int order = ORDER_HIGHEST;
    /**
     * Defaults: ten results, ranked highest first, on total cost with calculated cost included.
     */
    private int size = 10;
    private String costComponent = ReconciliationReport.TOTAL_COST;
    private boolean useCalculated = true;
    private int numCycles = 1;
    private String billingCycle;
    private boolean applyBaseline = false;
    private int baselineColor = ChartColors.getColorCount() - 1;
    private String baselineBillingCycle;
    /**
     * Stream format marker. Old streams are told apart from new ones only by this number, so an
     * old order value of 411 would be read as the new format.
     */
    public static final int VERSION = 411;


}
