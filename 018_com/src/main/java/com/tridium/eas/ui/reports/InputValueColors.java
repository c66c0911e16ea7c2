/*
 * Gives the chart one color per value index, taken from the ReportInput at that index.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;

/** for returning colors associated with ReportInput objects
 */
public class InputValueColors implements ValueColors{
	private ReportInput[] inputs;
	/**
	 * The input is wrapped in a one-element array, so only value index 0 is valid.
	 */
	public InputValueColors(ReportInput input){
		this.inputs = new ReportInput[]{input};
		}
	public InputValueColors(ReportInput[] inputs){
		this.inputs = inputs;
		}
	////////////////////////////////////////////////////////////////
	// ValueColors
	////////////////////////////////////////////////////////////////
	public Color getValueColor(int valueIndex){
		// An index past the array throws ArrayIndexOutOfBoundsException.
		return inputs[valueIndex].getColor();
		}
	////////////////////////////////////////////////////////////////
	// end ValueColors
	////////////////////////////////////////////////////////////////
    }
