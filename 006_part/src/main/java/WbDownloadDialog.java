/*
 * Shows a download's progress in a dialog owned by the web-start frame. init stores the expected
 * size, builds a localized label, progress bar and cancel button, lays them out in one column and
 * packs the dialog. A size of -1 makes the bar indeterminate and makes percent updates a no-op.
 * The cancel listener is kept in a field so it survives init rebuilding the button, and complete
 * hides and disposes the dialog once.
 */
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Dialog showing the progress of a download, with a message,
 * a progress bar and a cancel button.
 *
 */
public class WbDownloadDialog extends JDialog
{
  WbDownloadDialog(WbWebStartFrame owner)
  {
    super(owner);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }
  
  public void init(String fileName, long totalSize)
  {
    // Resetting the flag lets the same dialog be reused for another download after complete.
    this.complete = false;
    this.contentLength = totalSize;
    WbWebStartApp app = WbWebStartApp.instance();
    setTitle(app.getLexString("lexDownloadTitle", "Download"));
    setResizable(false);
    // {0} is replaced by fileName, e.g. "Downloading: {0}" with "a.jar" gives "Downloading:
    // a.jar".
    createComponents(MessageFormat.format(app.getLexString("lexDownloadMsg", "Downloading: {0}"), 
        new Object[] { fileName} ),
        app.getLexString("lexCancel", "Cancel"));
    configureComponentLayout();
    pack();
  }
  
  private void createComponents(String connName, String cancelText)
  {
    progressBar = new JProgressBar(0, 100);
    messageLabel = new JLabel(connName);
    cancelButton = new JButton(cancelText);
    // if we have a listener, it should get added to new component
    if (this.cancelListener != null)
    {
      // init makes a new button each time, so a listener set earlier is attached again here.
      cancelButton.addActionListener(cancelListener);
    }
    
    if (this.contentLength == -1)
    {
      progressBar.setIndeterminate(true);
    }
  }
  
  private void configureComponentLayout()
  {
    Container content = getContentPane(); 
    // Clears the components from an earlier init before adding the new ones.
    content.removeAll();
    content.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(10, 5, 10, 5);
    c.fill = GridBagConstraints.HORIZONTAL;
    content.add(messageLabel, c);
    c.gridy = 1;
    c.insets = new Insets(0, 5, 5, 5);
    c.fill = GridBagConstraints.HORIZONTAL;
    content.add(progressBar, c);
    c.gridy = 2;
    // NONE keeps the button at its preferred width while the label and the bar stretch across the
    // column.
    c.fill = GridBagConstraints.NONE;
    content.add(cancelButton, c);
  }

  public void setCancelListener(ActionListener listener)
  {
    if (listener != null)
    {
      // Detaches the previous listener first so the button does not carry both.
      clearCancelListener();
    }
    cancelListener = listener;
    if (cancelButton != null)
    {
      cancelButton.addActionListener(listener);
    }
  }
  
  public void clearCancelListener()
  {
    if (cancelButton != null && cancelListener != null)
    {
      cancelButton.removeActionListener(cancelListener);
    }
    cancelListener = null;
  }
  
  public void updateProgressBarPercent(int percent)
  {
    // Skipped when the size is unknown; percent maps onto the bar's 0 to 100 range.
    if (contentLength > -1)
    {
      // update percent
      progressBar.setValue(percent);
    }
  }
  
  public void complete()
  {
    // Keeps repeated calls from hiding and disposing the dialog twice.
    if (!complete)
    {
      setVisible(false);
      dispose();
      this.complete = true;
    }
  }
  
  private JProgressBar progressBar;
  private JLabel messageLabel;
  private JButton cancelButton;
  /**
   * -1 means the total size is unknown.
   */
  private long contentLength = -1;
  private boolean complete;
  private ActionListener cancelListener;
  private static final long serialVersionUID = 3810100001L;
}
