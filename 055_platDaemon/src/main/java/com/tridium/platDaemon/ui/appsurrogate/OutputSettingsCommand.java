/*
 * Lets the user edit the loaded app's log buffer size and log buffer file size in an OK/Cancel
 * dialog, then sends both values to the app. loadApp stores the surrogate and enables the command
 * only when it is non-null. On confirmation, updateLogBufferSize receives both values. If the
 * owner is a BAppSurrogateView, its output buffer size is also set to the new buffer size.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 *  OutputSettingsCommand allows the client to adjust 
 *  settings for the log buffer and the log file.
 *  
 *
 */
public class OutputSettingsCommand
  extends Command
{
  public OutputSettingsCommand(BWidget owner)
  {
    super(owner, BDaemonSessionView.TYPE.getModule(), "OutputSettingsCommand");
  }
  
  public void loadApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    setEnabled(app != null);
  }
  
  public CommandArtifact doInvoke()
  {
    try
    {
      BGridPane pane = new BGridPane(2);
      
      // Both integer editors load with this one facet set, which carries a minimum of 128.
      BFacets facets   = BFacets.make(BFacets.MIN,        BInteger.make(128));

      BIntegerFE bufferSize   = new BIntegerFE();
      bufferSize.loadValue(BInteger.make(app.getLogBufferSize()), facets);
      
      BIntegerFE fileSize    = new BIntegerFE();
      fileSize.loadValue(BInteger.make(app.getLogBufferFileSize()), facets);
      
      LabelUtil.addLabelWidgetPair(pane, LexiconText.make("platDaemon", "OutputSettingsCommand.logBufferSize"), bufferSize);
      LabelUtil.addLabelWidgetPair(pane, LexiconText.make("platDaemon", "OutputSettingsCommand.logBufferFileSize"), fileSize);
      
      // Only a result of 1 applies the values; any other result, such as cancel, leaves both
      // settings unchanged.
      if(1 == BDialog.open(getOwner(), lex.getText("OutputSettingsCommand.dlgTitle"), pane, BDialog.OK_CANCEL))
      {     
        // The two saveValue results are passed in order: buffer size first, then file size.
        app.updateLogBufferSize(((BInteger) bufferSize.saveValue()).getInt(), ((BInteger) fileSize.saveValue()).getInt());
 
        if(getOwner() instanceof BAppSurrogateView)
          ((BAppSurrogateView)getOwner()).setOutputBufferSize(((BInteger) bufferSize.saveValue()).getInt());
      }
 
     }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate app = null;
  private static Lexicon lex = Lexicon.make("platDaemon");
}
