/*
 * Gathers a meter's name, RcType code and main-meter flag in a modal dialog and creates Meters for
 * one Site, one per round. getNewMeters returns a MeterIterator, and each hasNext call shows the
 * dialog and waits until it is hidden. It then calls getMeter, which builds the Meter from the
 * values captureFieldData stored and resets the form for the next round. Save-and-done sets the
 * shared done flag so the following hasNext returns false, while save-and-continue leaves it
 * clear. The main-meter box is enabled only for a non-OTHER type that has no main meter on the
 * site yet.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Property;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
// Dialog for specifying parameters to create a new Meter.
// Its private constructor derives the parent frame from
// the given component.  Its callback interface
// uses an iterator of Meter objects, which allows
// more than one meter to be created in the same
// window.  Each call to the iterator's hasNext shows
// the modal dialog and creates a Meter from the
// entered data.
//
public class NewMeterDialog extends EasDialog implements ActionListener
{
  private NewMeterDialog( Site site, Component relativeTo, EasSession session, Lexicon lex )
  {
    super( getParentFrame( relativeTo ), relativeTo );
    this.lex = lex;
    // The window's close control does nothing, so a round ends only through the buttons or their
    // keys, which each set done and either capture or clear the name.
    setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
    setModal( true );
    setTitle( lex.getText( "newMeter" ) );
    this.site = site;
    this.session = session;
    JComponent contentPane = (JComponent)getContentPane();
    contentPane.setLayout( new GridBagLayout() );

    GridBagConstraints gbc = new GridBagConstraints();
    int y = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    // Four pixels of space above and to the left of every cell.
    gbc.insets = new Insets( 4, 4, 0, 0 );

    gbc.gridy = y++;  gbc.gridx = 0;
    contentPane.add( new JLabel( lex.getText( "name" ) ), gbc );
    nameTextField = new EasTextField( 20, 32 );
    gbc.gridx = 1;
    contentPane.add( nameTextField, gbc );

    gbc.gridy = y++;  gbc.gridx = 0;
    contentPane.add( new JLabel( lex.getText( "type" ) ), gbc );
    typeGroup = new MeterTypeRadioGroup( lex );
    // Selecting through setRcType also sets the group's type field, so getType returns OTHER's
    // code even if the user never clicks.
    typeGroup.setRcType( RcType.OTHER );
    gbc.gridx = 1;
    contentPane.add( typeGroup, gbc );

    gbc.gridy = y++;  gbc.gridx = 1;
    gbc.gridwidth = 1;
    mainCheckBox = new JCheckBox( lex.getText( "mainMeter" ) );
    mainCheckBox.setEnabled( true );
    // Same rule the type listener applies: OTHER clears and disables the box; for any other type
    // the box is disabled if the site already has a main meter of that type.
    try
    {
      if ( typeGroup.getRcType() == RcType.OTHER )
      {
        mainCheckBox.setSelected( false );
        mainCheckBox.setEnabled( false );
      }
      else
      {
        Meter[] meters = site.getMeters();
        for ( int i = 0; i < meters.length; i++ )
        {
          if ( meters[ i ].isMain() && 
               meters[ i ].getRcTypeObj() == typeGroup.getRcType() )
          {
            mainCheckBox.setSelected( false );
            mainCheckBox.setEnabled( false );
          }
        }
      }
    }
    catch ( EasException e )
    {
      // On failure the stack trace is printed and the box keeps its current state.
      e.printStackTrace();
    }
    contentPane.add( mainCheckBox, gbc );

    JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ), false );
    doneButton = new JButton( lex.getText( "saveDone" ) );
    doneButton.setActionCommand( "done" );
    buttonPanel.add( doneButton );
    continueButton = new JButton( lex.getText( "saveContinue" ) );
    continueButton.setActionCommand( "continue" );
    buttonPanel.add( continueButton );
    cancelButton = new JButton( lex.getText( "cancel" ) );
    cancelButton.setActionCommand( "cancel" );
    buttonPanel.add( cancelButton );
    gbc.gridy = y++;  gbc.gridx = 0;
    gbc.gridwidth = 2;
    contentPane.add( buttonPanel, gbc );

    // Re-evaluates the main box on each type click. It enables the box first and then disables it
    // if a main meter of that type exists: with a main meter of type X on the site, choosing X
    // disables the box and choosing any other non-OTHER type enables it again.
    typeGroup.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent evt )
      {
        try
        {
          if ( typeGroup.getRcType() == RcType.OTHER )
          {
            mainCheckBox.setSelected( false );
            mainCheckBox.setEnabled( false );
          }
          else
          {
            Meter[] meters = site.getMeters();
            mainCheckBox.setEnabled( true );
            for ( int i = 0; i < meters.length; i++ )
            {
              if ( meters[ i ].isMain() && 
                   meters[ i ].getRcTypeObj() == typeGroup.getRcType() )
              {
                mainCheckBox.setSelected( false );
                mainCheckBox.setEnabled( false );
              }
            }
          }
        }
        catch ( EasException e )
        {
          // If the site's meters cannot be read, the box is cleared and disabled rather than left
          // in a guessed state.
          e.printStackTrace();
          mainCheckBox.setSelected( false );
          mainCheckBox.setEnabled( false );
        }
        doneButton.setEnabled( dataIsValid() );
        continueButton.setEnabled( dataIsValid() );
      }
    } );
    // All three document events funnel into removeUpdate, so both save buttons follow whether the
    // name is non-blank.
    nameTextField.getDocument().addDocumentListener( new DocumentListener()
    {
      public void changedUpdate( DocumentEvent evt )
      { removeUpdate( evt ); }
      public void insertUpdate( DocumentEvent evt )
      { removeUpdate( evt ); }
      public void removeUpdate( DocumentEvent evt )
      {
        doneButton.setEnabled( dataIsValid() );
        continueButton.setEnabled( dataIsValid() );
      }
    } );

    // Enter maps to "done" and Escape to "cancel"; save-and-continue has no key binding.
    registerKeyboardActions( contentPane );
    registerKeyboardActions( nameTextField );
    doneButton.addActionListener( this );
    continueButton.addActionListener( this );
    cancelButton.addActionListener( this );

    // The name starts empty, so both save buttons start disabled.
    doneButton.setEnabled( dataIsValid() );
    continueButton.setEnabled( dataIsValid() );
    this.site = site;
  }

  private void captureFieldData()
  {
    meterName = nameTextField.getText();
    // Reads the group's stored code rather than its selection.
    meterType = typeGroup.getType();
    meterMain = mainCheckBox.isSelected();
  }

  public void actionPerformed( ActionEvent evt )
  {
    // The Enter path also checks that the done button is enabled, so a blank name is ignored.
    if ( evt.getSource() == doneButton || 
         ( evt.getActionCommand().equals( "done" ) && doneButton.isEnabled() ) )
    {
      done = true;
      captureFieldData();
      setVisible(false);
    }
    else if ( evt.getSource() == continueButton )
    {
      // Leaves done false so the iterator's next hasNext shows the dialog again.
      done = false;
      captureFieldData();
      setVisible(false);
    }
    else if ( evt.getSource() == cancelButton || evt.getActionCommand().equals( "cancel" ) )
    {
      // Cancel clears meterName, so getMeter returns null.
      meterName = null;
      done = true;
      setVisible(false);
    }
  }

  private boolean dataIsValid()
  {
    return ( nameTextField.getText() != null && nameTextField.getText().trim().length() > 0 );
  }

  private void registerKeyboardActions( JComponent component )
  {
    component.registerKeyboardAction( this, "done", KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    component.registerKeyboardAction( this, "cancel", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
  }

  //
  // pops-up a dialog with the ability to create multiple meters
  // of one site. 
  public static Iterator getNewMeters( Site site, Component relativeTo,
                                       EasSession session, Lexicon lex )
  {
    // The dialog is built here but first shown by the iterator's hasNext.
    return new MeterIterator ( new NewMeterDialog ( site, relativeTo, session, lex ) );
  }

  public Meter getMeter()
  {
    // Null after a cancel, and after a create that succeeded and cleared the name.
    if ( meterName == null ) return null;

    try
    {
      // Floor area comes from the site's "floorarea" property; without it the meter gets unit
      // "square foot" and value 0.
      Property p = site.getProperty( "floorarea" );
      Meter m = Meter.create( meterName, "", meterType, meterMain, site,
                              p == null ? "square foot" : p.getUnit(),
                              p == null ? 0 : p.getDouble() );

      // Clearing the name ends the retry loop in hasNext and resets the form for the next entry.
      meterName = null;
      // Once a main meter is created, the box stays disabled for the next entry.
      if ( meterMain )
      {
        mainCheckBox.setEnabled( false );
      }
      mainCheckBox.setSelected( false );
      typeGroup.setRcType( RcType.OTHER );
      nameTextField.setText( "" );
      nameTextField.requestFocus();

      return m;
    }
    catch ( EasException e )
    {
      // The name is left set, so hasNext reopens the dialog with the same entry after the error
      // message.
      e.printStackTrace();
      JOptionPane.showMessageDialog( this, e.getMessage(), lex.getText( "newMeter" ), JOptionPane.ERROR_MESSAGE );
      return null;
    }
  }

  /**
   * Shared with MeterIterator: the done and cancel actions set it, and each hasNext round clears
   * it before showing the dialog.
   */
  private boolean done = false;

  private static class MeterIterator implements Iterator
  {
    public MeterIterator( NewMeterDialog dlg ) { this.dlg = dlg; }

    public boolean hasNext()
    {
      // Trace: save-and-continue leaves done false and returns true; the next call shows the
      // dialog again, and save-and-done sets done, creates the meter and returns true; only the
      // call after that returns false.
      if ( dlg != null && dlg.done )
      {
        return false;
      }
      else
      {
        // A failed create keeps the entry and shows the dialog again, so it can be corrected or
        // cancelled.
        do
        {
          dlg.done = false;
          dlg.setVisible( true );
          meter = dlg.getMeter();
        }
        while ( meter == null && dlg.meterName != null );
        return ( meter != null );
      }
    }

    /**
     * Returns the meter found by the last hasNext; calling it again without hasNext repeats that
     * meter.
     */
    public Object next() { return meter; }

    /**
     * Does nothing; a created meter is not removed.
     */
    public void remove() { }

    private NewMeterDialog dlg = null;
    private Meter meter = null;
  }

  private Site site = null;
  private EasTextField nameTextField = null;
  private MeterTypeRadioGroup typeGroup = null;
  private JButton doneButton = null;
  private JButton continueButton = null;
  private JButton cancelButton = null;
  private JCheckBox mainCheckBox = null;
  /**
   * Captured name for the pending create, or null when there is nothing to create.
   */
  private String meterName = null;
  /**
   * Type code captured from the radio group; -1 until a save action captures one.
   */
  private int meterType = -1;
  private boolean meterMain = false;
  private EasSession session = null;
  private Lexicon lex;
}
