/*
 * Dialog that sets which meter of a data point's site the point belongs to. setMeter builds the
 * dialog, shows it and reports whether OK was pressed; OK writes the choice to the data point
 * before hiding the dialog, while Cancel hides it without touching the point.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Meter;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.baja.util.Lexicon;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog to choose the meter of a data point.
 */
public class MeterChoiceDialog extends EasDialog
{
  private XpComboBox meterComboBox;
  private DataPoint dp;
  private boolean change;
  private Lexicon lex;

  private MeterChoiceDialog(DataPoint dp, Component parent, Lexicon lex)
  {
    super( getParentFrame(parent), parent );
    this.lex = lex;
    setTitle( lex.getText("meter") );
    this.dp = dp;
    
    JComponent box = (JComponent)this.getContentPane();
    box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

    try
    {
      Meter[] meters = dp.getSite().getMeters();

      meterComboBox = new XpComboBox();
      // The first entry is lexicon text, not a Meter; the OK handler's instanceof check turns it
      // into a null meter. Only meters whose rc type object is the same instance as the point's
      // are offered.
      meterComboBox.addItem(lex.getText("notInMeter"));

      for (int i = 0; i < meters.length; i++)
      {
        if (meters[i].getRcTypeObj() == dp.getRcTypeObj())
          meterComboBox.addItem( meters[i] );
      }
      if (dp.getMeter() == null)
        meterComboBox.setSelectedItem( lex.getText("notInMeter") );
      else
        meterComboBox.setSelectedItem( dp.getMeter() );
      
      box.add( meterComboBox );
    }
    catch( EasException ex )
    {
      ex.printStackTrace();
    }
    box.add(Box.createRigidArea(new Dimension(0, 30)));

    JPanel p = new JPanel( new FlowLayout( FlowLayout.CENTER ), false );

    JButton ok = new JButton(lex.getText("ok"));
    ok.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        try
        {
          if (meterComboBox.getSelectedItem() instanceof Meter)
            MeterChoiceDialog.this.dp.setMeter( (Meter)meterComboBox.getSelectedItem());
          else
            MeterChoiceDialog.this.dp.setMeter( null );
        }
        catch( EasException ex )
        {
          ex.printStackTrace();
        }
        // Set even if setMeter failed or the same meter was kept, so true means OK was pressed,
        // not that the meter changed.
        change = true;
        setVisible( false );
      }
    } );
    p.add( ok );
    // Making OK the default button lets Enter confirm the choice.
    getRootPane().setDefaultButton(ok);
    JButton cancel = new JButton(lex.getText("cancel"));
    cancel.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        change = false;
        setVisible( false );
      }
    } );
    p.add( cancel );

    box.add( p );
  }

  protected boolean isChanged()
  {
    return change;
  }

  /**
   * Reads change after setVisible(true) returns; change starts false, so closing the dialog
   * without either button reports false. The result reflects the user's choice only if showing the
   * dialog blocks until it is hidden.
   */
  public static boolean setMeter(DataPoint dp, Component parent, Lexicon lex)
  {
    MeterChoiceDialog mcd = new MeterChoiceDialog(dp, parent, lex);
    mcd.setVisible( true );
    return mcd.isChanged();
  }
}
