/*
 * Holds the cost contribution report settings on top of the common report parameters: whether
 * calculated costs are used, the billing cycle, how many cycles to cover, and an optional baseline
 * billing cycle. Values come either from the full constructor or from a data stream read by
 * loadParams. saveParams writes them in the matching order, with a version marker, and loadParams
 * can still read streams that lack that marker. load copies only the shared base settings from
 * another parameter set and leaves the cost-specific fields unchanged.
 */
package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportParameters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class CostContributionParameters
        extends ReportParameters {
    /**
     * This marker is written right after the useCalculated flag. It is a negative int, so
     * loadParams treats any other value in that slot, such as a cycle count of 1 or 12, as the
     * older layout, where that int was the cycle count.
     */
    public static final int VERSION = 0xFFFFFE65;
    /**
     * These defaults hold for an object built with the Lexicon-only constructor until loadParams
     * fills in real values.
     */
    private boolean useCalculated = true;
    private String billingCycle;
    private int numCycles = 1;
    private boolean applyBaseline = false;
    private String baselineBillingCycle;

    public CostContributionParameters(Lexicon lex) {
        this.lex = lex;
    }

    public CostContributionParameters(ReportInput[] inputs,
                                      boolean useCalculated,
                                      String billingCycle,
                                      int numCycles,
                                      int normalization,
                                      double normal,
                                      BUnit normalUnit,
                                      boolean applyBaseline,
                                      String baselineBillingCycle,
                                      Lexicon lex,
                                      boolean useDataClean,
                                      int dataCleansingHistory,
                                      double dataCleansingThreshold) {
        // Both ends of the base period are set to the current time at construction. load can later
        // replace this period with the period from another parameter set.
        super(inputs,
              new ReportPeriod(EasLocalTime.getCurrentTime(),
                               EasLocalTime.getCurrentTime(),
                               127,
                               null),
              normalization,
              normal,
              normalUnit,
              false,
              lex,
              useDataClean,
              dataCleansingHistory,
              dataCleansingThreshold);

        this.useCalculated = useCalculated;
        this.billingCycle = billingCycle;
        this.numCycles = numCycles;
        this.applyBaseline = applyBaseline;
        this.baselineBillingCycle = baselineBillingCycle;
    }

    /**
     * Inputs are passed through addInputs for this report rather than copied directly.
     * useCalculated, the cycle fields and the baseline fields keep their current values.
     */
    public void load(EasReport report, ReportParameters params) {
        setInputs(addInputs(report, params.getInputs()));
        setPeriod(params.getPeriod());
        setNormalization(params.getNormalization());
        setNormalTemperature(params.getNormalTemperature());
        setNormalTemperatureUnit(params.getNormalTemperatureUnit());
        setDataCleanse(params.getDataCleanse());
        setDataCleanseWindow(params.getDataCleanseWindow());
        setDataCleansePercentage(params.getDataCleansePercentage());
    }

    public boolean useCalculated() {
        return useCalculated;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public int getNumBillingCycles() {
        return numCycles;
    }

    public boolean getApplyBaseline() {
        return applyBaseline;
    }

    public String getBaselineBillingCycle() {
        return baselineBillingCycle;
    }

    /**
     * Reads must follow the order that saveParams writes: a boolean, an int, then the remaining
     * fields. The method always returns true, and read failures propagate as exceptions.
     */
    public boolean loadParams(EasSession session, DataInput input)
            throws IOException, EasException {
        useCalculated = input.readBoolean();
        int itemRead = input.readInt();
        // older data has no version marker and stores the cycle count here
        if (itemRead == VERSION) {
            numCycles = input.readInt();
            billingCycle = input.readUTF();
            applyBaseline = input.readBoolean();
            baselineBillingCycle = input.readUTF();
        } else {
            // Example: an older stream holding true, 3 and a cycle name gives numCycles 3, the
            // billing cycle from the string that follows, and no baseline.
            numCycles = itemRead;
            billingCycle = input.readUTF();
            applyBaseline = false;
            baselineBillingCycle = null;
        }
        return true;
    }

    /**
     * The field order here must stay in step with loadParams, and the version int always follows
     * the first boolean.
     */
    public void saveParams(DataOutput output)
            throws IOException {
        output.writeBoolean(useCalculated);
        output.writeInt(VERSION);
        output.writeInt(numCycles);
        // Null strings are written as empty because writeUTF rejects null. As a result, loadParams
        // returns an empty string, not null, for these fields.
        output.writeUTF((billingCycle == null) ? "" : billingCycle);
        output.writeBoolean(applyBaseline);
        output.writeUTF((baselineBillingCycle == null) ? "" : baselineBillingCycle);
    }
}
