/*
 * Shows a modal prompt for a report name plus optional public and auto-run flags, and returns the
 * answers through getters once it closes. A caller builds it and calls open(), which sizes and
 * centres the dialog. Because the dialog is modal, open() then blocks in setVisible until OK,
 * Cancel or the window's close button dismisses it. The caller afterwards reads isCancelled,
 * getReportName, isPublic and isAutoRun. Typing in the name field drives the OK button's enabled
 * state through the document listener methods. doOk copies the field and checkbox values into
 * plain fields before disposing, so the getters still work once the widgets are gone.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.GridBagManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SaveReportDialog 
    extends JDialog 
    implements ActionListener, DocumentListener, WindowListener
{
    public SaveReportDialog(Component parent, String reportName, boolean isPublic, boolean isAutoRun,
        boolean showPublic, boolean showAutoRun, Lexicon lex)
    {
        // A null owner frame and true for modal: setVisible in open() blocks the caller until
        // close() hides the dialog.
        super( (Frame)null, lex.getText("saveReport"), true );
        this.parent = parent;

        addWindowListener( this );

        int y = 0;
        
        JComponent content = (JComponent)getContentPane();
        content.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );
        GridBagManager gbm = new GridBagManager(content);
        gbm.anchor( GridBagConstraints.WEST );
        gbm.fill( GridBagConstraints.HORIZONTAL );
        
        // Rows are counted in y: the label and the name field take a row each, both checkboxes
        // share the next row at columns 0 and 1, and the button panel takes the last row.
        gbm.add( 100, 100, 2, 1, 0, y++, new JLabel( lex.getText("enterReportName") ) );

        gbm.add( 100, 100, 2, 1, 0, y++, reportNameField = new JTextField( 20 ) );
        // Registered before the name is prefilled further down, so that setText fires this
        // listener and enables OK for a non-blank initial name.
        reportNameField.getDocument().addDocumentListener( this );

        // Checkboxes keep their natural width instead of stretching across their cells.
        gbm.fill( GridBagConstraints.NONE );
        // A hidden checkbox leaves its field null, which doOk checks for; isPublic or isAutoRun
        // then stays false whatever value was passed in.
        if( showPublic )
        {
            gbm.add( 100, 100, 1, 1, 0, y, publicCheck = new JCheckBox( lex.getText("public") ) );
        }
        if( showAutoRun )
        {
            gbm.add( 100, 100, 1, 1, 1, y, autoRunCheck = new JCheckBox( lex.getText("autoRun") ) );
        }
        y++;

        JPanel buttons = new JPanel( false );
        buttons.setLayout( new FlowLayout() );
        buttons.add( okButton = new JButton( lex.getText("ok") ) );
        okButton.addActionListener( this );
        // Starts disabled; only updateOkButtonState turns it on, once the trimmed name is
        // non-empty.
        okButton.setEnabled( false );

        buttons.add( cancelButton = new JButton( lex.getText("cancel") ) );
        cancelButton.addActionListener( this );

        gbm.fill( GridBagConstraints.HORIZONTAL );
        gbm.add( 100, 100, 2, 1, 0, y++, buttons );

        pack();                             
        // Enter in the dialog activates OK, but only while OK is enabled.
        this.getRootPane().setDefaultButton( okButton );

        if( reportName != null )
            reportNameField.setText( reportName.replace('_', ' ') );
        if( showPublic )
            publicCheck.setSelected( isPublic );
        if( showAutoRun )
            autoRunCheck.setSelected( isAutoRun );
    }
    
    /**
     * The content pane's preferred size grown by the dialog's insets; for example, content of
     * 240x120 with a top inset of 30 and 4 on the other sides gives 248x154. open() sizes the
     * dialog from this value.
     */
    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        Dimension dlgPref = ((JComponent)getContentPane()).getPreferredSize();
        return new Dimension( dlgPref.width + insets.left + insets.right,
                         dlgPref.height + insets.top + insets.bottom );                                   
    }   
    
    public void open()
    {
        // calculate the location of the dialog (relative to the parent)

        int x = 0;
        int y = 0;
        int parentWidth, parentHeight;
        
        // With a visible parent the dialog is centred on the parent's bounds; otherwise x and y
        // stay 0 and it is centred on the whole screen.
        if( parent.isVisible() )
        {
            Rectangle r = parent.getBounds();
            x = r.x;
            y = r.y;
            parentWidth = r.width;
            parentHeight = r.height;                  
        }
        else
        {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            parentWidth = d.width;
            parentHeight = d.height;                  
        }

        Dimension d = getPreferredSize();
        setSize( d.width, d.height );                       
        // Integer centring: a parent at (100,50) sized 800x600 and a dialog of 248x154 give the
        // location (376,273). A dialog larger than its parent gets a smaller or negative offset.
        setLocation( x + (parentWidth-d.width)/2, y + (parentHeight-d.height)/2 );

        setVisible( true );
    }

    /**
     * Shared by OK and Cancel; dispose releases the window, while the result fields stay readable
     * afterwards.
     */
    public void close()
    {
        setVisible( false );
        dispose();
    }    

    public boolean isCancelled()
    {
        // True after Cancel or a window close, and also before any button is pressed, because
        // reportName starts null and only doOk sets it.
        return reportName == null;
    }

    public String getReportName()
    {
        return reportName;
    } 
    
    public boolean isPublic()
    {
        return pub;
    }
    
    public boolean isAutoRun()
    {
        return autoRun;
    }
    
    public void actionPerformed( ActionEvent ev )
    {
        // Only the two buttons register this listener, so any source other than OK is treated as
        // Cancel.
        if( ev.getSource() == okButton )
            doOk();
        else
            doCancel();
    }
    
    public void doOk()
    {
        // Trimmed, so leading and trailing blanks never reach the caller; the OK button is only
        // enabled when this text is non-empty.
        reportName = reportNameField.getText().trim();
        if( publicCheck != null )
            pub = publicCheck.isSelected();
        if( autoRunCheck != null )
            autoRun = autoRunCheck.isSelected();
        close();
    }
    
    public void doCancel()
    {
        reportName = null;
        close();
    }
    
    public void changedUpdate( DocumentEvent ev )
    {
        updateOkButtonState();
    }

    public void insertUpdate( DocumentEvent ev )
    {
        updateOkButtonState();                
    }

    public void removeUpdate( DocumentEvent ev )
    {
        updateOkButtonState();        
    }
    
    private void updateOkButtonState()
    {
        // This local reportName shadows the result field and leaves it untouched. It runs on every
        // insert, remove or attribute change, so a name made only of spaces keeps OK disabled.
        String reportName = reportNameField.getText().trim();
        okButton.setEnabled( reportName.length() > 0 );
    }
    
    public void windowClosing( WindowEvent ev )
    {
        // Closing from the title bar counts as Cancel and clears the result.
        doCancel();
    }
    
    public void windowOpened( WindowEvent ev )
    {
        // Focusing the field and selecting all of its text lets the user replace a prefilled name
        // just by typing.
        reportNameField.requestFocus();
        reportNameField.selectAll();
    }
    
    public void windowDeactivated( WindowEvent ev )
    {
        // Keeps a modal dialog in front of other windows when focus moves away.
        if( isModal() )
            toFront();        
    }
    
    public void windowClosed( WindowEvent ev ) { }
    
    public void windowActivated( WindowEvent ev ) { }
    
    public void windowIconified( WindowEvent ev ) { }
    
    public void windowDeiconified( WindowEvent ev ) { }
        
    private Component   parent;    
    private JTextField  reportNameField;
    private JCheckBox   publicCheck;
    private JCheckBox   autoRunCheck;
    /**
     * Null means cancelled or not yet confirmed; doOk sets it to the trimmed name.
     */
    private String      reportName;
    private boolean     pub;
    private boolean     autoRun;
    private JButton     okButton;
    private JButton     cancelButton;
}
