/*
 * Shows a read-only summary of one DataPoint as a two-column grid of captions and value labels.
 * The constructor lays out seven rows, each a lexicon caption in column 0 and an empty data label
 * in column 1. setDataPoint then fills the value labels from the point, so it can be called again
 * to show a different point in the same panel.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.RcType;
import com.tridium.eas.ui.EasUiUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DataPointSummaryPanel
    extends javax.swing.JPanel {
  /**
   * Value labels, one per row, kept as fields so setDataPoint can update them in place.
   */
  private javax.swing.JLabel nameLabel = null,
      descrLabel = null,
      meterLabel = null,
      unitLabel = null,
      typeLabel = null,
      siteLabel = null,
      timeZoneLabel = null;

  /**
   * Supplies the caption text and the display text for type and subtype values.
   */
  private Lexicon lex;

  public DataPointSummaryPanel(Lexicon lex) {
    this.lex = lex;
    setLayout(new BorderLayout());

    // Rows are built on an inner panel placed at NORTH, so they keep their preferred height at the
    // top instead of stretching down the panel.
    JPanel comp = new JPanel(new GridBagLayout(), false);

    GridBagConstraints gbc = new GridBagConstraints();
    // No top inset; 5 pixels on the left, bottom and right separate rows and columns.
    gbc.insets = new Insets(0, 5, 5, 5);

    int ypos = 0;

    // Each row repeats one pattern: a caption with no extra width in column 0, then a value label
    // in column 1 whose weightx of 5 takes the spare width.
    gbc.gridy = ypos++;
    gbc.weighty = 0.0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("description")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    descrLabel = EasUiUtil.createDataLabel();
    comp.add(descrLabel, gbc);

    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("site")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    siteLabel = EasUiUtil.createDataLabel();
    comp.add(siteLabel, gbc);

    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("type")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    typeLabel = EasUiUtil.createDataLabel();
    comp.add(typeLabel, gbc);


    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("source")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    nameLabel = EasUiUtil.createDataLabel();
    comp.add(nameLabel, gbc);

    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("meter")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    meterLabel = EasUiUtil.createDataLabel();
    comp.add(meterLabel, gbc);


    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("unit")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    unitLabel = EasUiUtil.createDataLabel();
    comp.add(unitLabel, gbc);

    gbc.gridy = ypos++;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    comp.add(new javax.swing.JLabel(lex.getText("timeZone")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.weightx = 5.0;
    timeZoneLabel = EasUiUtil.createDataLabel();
    comp.add(timeZoneLabel, gbc);

    add(comp, BorderLayout.NORTH);
  }

  public void setDataPoint(DataPoint dp) {
    try {
      // The label shows a shortened name while the tooltip keeps the full one.
      nameLabel.setText(getShortDPSource(dp.getName()));
      nameLabel.setToolTipText(dp.getName());
      siteLabel.setText(dp.getSite().getName());
      // For these three types only the type text is shown; all other types append the subtype text
      // after a space.
      if (dp.getRcTypeObj() == RcType.OTHER ||
          dp.getRcTypeObj() == RcType.OTHER_CONSUMPTION ||
          dp.getRcTypeObj() == RcType.PRODUCTION_UNITS) {
        typeLabel.setText(lex.getText(dp.getRcTypeObj().toString()));
      } else {
        typeLabel.setText(lex.getText(dp.getRcTypeObj().toString())
                          + " "
                          + lex.getText(dp.getRcSubTypeObj().toString()));
      }

      // A point without a meter shows an empty label.
      meterLabel.setText( (dp.getMeter() == null) ? "" : dp.getMeter().getName());

      descrLabel.setText(dp.getDescr());
      unitLabel.setText(javax.baja.units.BUnit.getUnit(dp.getVUnit()).toString());

      BTimeZone tz;
      // A null or blank time-zone string falls back to the local zone.
      if (dp.getTimeZoneString() == null || dp.getTimeZoneString().trim().length() == 0) {
          tz = javax.baja.timezone.BTimeZone.getLocal();
      }
      else {
        tz = javax.baja.timezone.BTimeZone.getTimeZone(dp.getTimeZoneString());
      }
      timeZoneLabel.setText(tz.getId());
     
    }
    catch (EasException ex) {
      // On failure, labels already set keep the new point's values and the rest keep their
      // previous text.
      ex.printStackTrace();
    }
  }


  protected String getShortDPSource(String tempName) {
    // Names over 40 characters keep the first 18 and the last 19 around "...", 40 characters in
    // all; a 50-character name keeps indexes 0 to 17 and 31 to 49.
    if (tempName.length() > 40) {
      StringBuffer buf = new StringBuffer(tempName.substring(0, 18));
      buf.append("...");
      buf.append(tempName.substring(tempName.length() - 40 + 21));
      return buf.toString();
    } else {
      return tempName;
    }
  }
}
