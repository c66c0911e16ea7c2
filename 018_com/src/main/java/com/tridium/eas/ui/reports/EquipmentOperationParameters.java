/*
 * Holds the equipment operation settings: inputs, period and data-cleanse options. load copies
 * these from another parameters object, running the inputs through addInputs and rebuilding the
 * period with the fixed value 127 in place of the source's own. loadParams reads nothing and
 * returns true, and saveParams writes nothing, so no extra state passes through the streams.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.util.Lexicon;

public class EquipmentOperationParameters extends ReportParameters
{
	public EquipmentOperationParameters(Lexicon lex) { this.lex = lex; }

	public EquipmentOperationParameters(ReportInput[] inputs, ReportPeriod period,
			Lexicon lex, boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage)
	{
		super(inputs, period, 0, lex, dataCleanse, dataCleanseWindow, dataCleansePercentage);
	}

	public void load(EasReport report, ReportParameters in)
	{
		// The source inputs pass through addInputs with this report before being stored.
		setInputs(addInputs(report, in.getInputs()));

		ReportPeriod period = in.getPeriod();
		// The custom period, start and end are kept from the source, while the fourth argument is
		// always 127.
		setPeriod(new ReportPeriod(period.getCustomPeriod(), period.getStartTime(), period.getEndTime(), 127, lex));
		
		setDataCleanse(in.getDataCleanse());
		setDataCleanseWindow(in.getDataCleanseWindow());
		setDataCleansePercentage(in.getDataCleansePercentage());
	}
	
	public boolean loadParams(EasSession session, DataInput in) throws IOException, EasException { return true; }
	public void saveParams(DataOutput out) throws IOException { }
}
