package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.Site;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class EnterpriseRankingParameters
    extends ReportParameters
{
    /**
     * Creates default enterprise ranking parameters.
     */
    public EnterpriseRankingParameters(Lexicon lex)
    {
        // Leaves all other fields at their defaults: highest first, 10 results, electric
        // consumption, and no data point name.
        this.lex = lex;
    }

    /**
     * Creates a new set of enterprise ranking parameters.
     */
    public EnterpriseRankingParameters(
        ReportInput[] inputs,
        ReportPeriod period,
        int order,
        int resultSize,
        RcType rcType, RcSubtype rcSubtype, String dpName,
        int norms, double normTemp, BUnit normTempUnit,
        Lexicon lex,
        boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage)
    {
        super(inputs,
            period, norms,
            normTemp, normTempUnit,
            false, lex,
            dataCleanse, dataCleanseWindow, dataCleansePercentage);
        this.order = order;
        this.size = resultSize;
        this.rcType = rcType;
        this.rcSubtype = rcSubtype;
        this.dpName = dpName;
    }

    /**
     * Re-loads the inputs specified by the inputs from a previous report.
     * Every distinct site of the previous inputs becomes its own input.
     */
    public void load(
        EasReport report, ReportParameters previousParms)
    {
        ReportInput[] inputs = previousParms.getInputs();
        int len = inputs == null ? 0 : inputs.length;
        // Sites are keyed by id, so a site that appears in several previous inputs becomes one new
        // input. Hashtable enumeration order is unspecified, so the new input order may differ
        // from the old.
        Hashtable ht = new Hashtable(3);
        for (int i = 0; i < len; i++)
        {
            ReportInput in = inputs[i];
            int itemCount = in.getInputItemCount();
            int itemNumber = 1;
            for (int j = 0; j < itemCount; j++)
            {
                ReportInputItem ii = in.getInputItem(j);
                Site s = null;
                if (ii instanceof SiteInputItem)
                {
                    s = ((SiteInputItem)ii).getSite();
                    // Items that are not SiteInputItem are ignored; if a site item returns a null
                    // site, the getId call fails.
                    ht.put(new Long(s.getId()), s);
                }
            }
        }
        for (Enumeration e = ht.elements(); e.hasMoreElements();)
        {
            Site s = (Site)e.nextElement();
            report.addInput(
                new ReportInput(
                    null,
                    null,
                    new SiteInputItem(s, lex),
                    lex));
        }
        
        // Inputs are read back from the report after adding, so they include any inputs the report
        // already held.
        setInputs(report.getInputList().getModel().getInputs());
        setPeriod(previousParms.getPeriod());
        setNormalization(previousParms.getNormalization());
        setNormalTemperature(previousParms.getNormalTemperature());
        setNormalTemperatureUnit(previousParms.getNormalTemperatureUnit());
        setDataCleanse(previousParms.getDataCleanse());
        setDataCleanseWindow(previousParms.getDataCleanseWindow());
        setDataCleansePercentage(previousParms.getDataCleansePercentage());
    }
    
    /**
     * @return  The sort order.
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @return  The max number of sites to show in the result.
     */
    public int getResultSize()
    {
        return size;
    }

    /**
     * @return  The type of Datapoint whose values are to be ranked.
     */
    public RcType getRcType()
    {
        return rcType;
    }

    /**
     * @return  The subtype of the datapoint whose values are to be ranked.
     */
    public RcSubtype getRcSubtype()
    {
        return rcSubtype;
    }

    /**
     * @return  The name of the datapoint whose values are to be ranked.
     */
    public String getDataPointName()
    {
        return dpName;
    }

    /**
     * Reads the parameters from the specified <code>DataInput</code>.
     *
     * @throws IOException  If an I/O error occurred while reading the data.
     * @throws EasException If an EAS error occurred.
     */
    public boolean loadParams(EasSession session, DataInput in)
        throws IOException, EasException
    {
        order = in.readInt();
        size = in.readInt();
        int i = in.readInt();
        // A code of -1 stands for a null type or subtype, mirroring saveParams; readers and
        // writers must keep the same field order.
        if (i == -1) rcType = null;
        else rcType = RcType.getByCode(i);
        i = in.readInt();
        if (i == -1) rcSubtype = null;
        else rcSubtype = RcSubtype.getByCode(i);
        dpName = in.readUTF();
        // An empty string stands for a null name, because writeUTF cannot write null. As a result,
        // a genuinely empty name comes back as null.
        if (dpName.length() == 0)
        {
            dpName = null;
        }
        return true;
    }

    /**
     * Write the parameters to the specified
     * <code>DataOutput</code>.
     *
     * @throws IOException  If an I/O error occurred while writing.
     */
    public void saveParams(DataOutput out)
        throws IOException
    {
        out.writeInt(order);
        out.writeInt(size);
        if (rcType == null) out.writeInt(-1);
        else out.writeInt(rcType.getCode());
        if (rcSubtype == null) out.writeInt(-1);
        else out.writeInt(rcSubtype.getCode());
        out.writeUTF(dpName == null ? "" : dpName);
    }

    /**
     * The sort order specified with this request.
     */
    private int order = ORDER_HIGHEST;

    /**
     * The maximum number of sites to show in the result.
     */
    private int size = 10;

    /**
     * The type of the datapoint whose values are to be ranked.
     */
    private RcType rcType = RcType.ELECTRIC;

    /**
     * The subtype of the datapoint whose values are to be ranked.
     */
    private RcSubtype rcSubtype = RcSubtype.CONSUMPTION;
    
    /**
     * The name of the datapoint whose values are to be ranked.
     */
    private String dpName;

    // sort order constants.
    public static final int ORDER_HIGHEST = 0;
    public static final int ORDER_LOWEST = 1;
}
