/*
 * Builds and runs a dialog that shows every visible property of one alarm record as a two-column
 * grid of bold labels and read-only text, with the alarm's data facets listed in a nested grid.
 * The constructor records the console, alarm service, table model and optional alarm database
 * channel. It then creates one command object per button and finds the alarm's row in the table
 * model to decide whether moving to a neighbour is possible. createAlarmPane fills the shared
 * alarmPane field from the current alarm. The two navigation commands replace that alarm with a
 * neighbouring record from the same source, rebuild the pane and then reset both navigation
 * enables. Notes are shown through the console when one exists; otherwise they are edited in place
 * and written back through the alarm database channel.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.fox.BAlarmDbChannel;
import com.tridium.ui.theme.Theme;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.TextRenderer;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

public class BAlarmDetailsDialog extends BDialog
{
//region Construction
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmDetailsDialog.class);
  public Type getType() { return TYPE; }


  public BAlarmDetailsDialog()
  {
    // Any construction without arguments fails at once, so a dialog always has an alarm and a
    // table model.
    throw new IllegalStateException();
  }

  /**
   * Has no context, so the pane is built with a null context.
   */
  public BAlarmDetailsDialog(BAlarmConsole console, BTimeZoneDisplay timeZoneDisplay, BAlarmRecord alarm, ConsoleTableModel tm)

  {
    this(console, timeZoneDisplay, alarm, tm, null);
  }

  public BAlarmDetailsDialog(BAlarmService alarmService, BTimeZoneDisplay timeZoneDisplay,  BAlarmRecord alarm, ConsoleTableModel tm, Context cx)
  {
    this(alarmService, null, timeZoneDisplay, alarm, tm, cx);
  }

  public BAlarmDetailsDialog(BAlarmService alarmService, BTimeZoneDisplay timeZoneDisplay,  BAlarmRecord alarm, ConsoleTableModel tm, Context cx, BAlarmDbChannel alarmDbChannel)
  {
    this(alarmService, null, timeZoneDisplay, alarm, tm, cx, alarmDbChannel);
  }

  public BAlarmDetailsDialog(BAlarmConsole console, BTimeZoneDisplay timeZoneDisplay,  BAlarmRecord alarm, ConsoleTableModel tm, Context cx)
  {
    this(null, console, timeZoneDisplay, alarm, tm, cx);
  }

  /**
   * Serves callers that pass only an alarm service or only a console; the other stays null.
   */
  protected BAlarmDetailsDialog(BAlarmService alarmService, BAlarmConsole console, BTimeZoneDisplay timeZoneDisplay, BAlarmRecord alarm, ConsoleTableModel tm, Context cx)
  {
    this(alarmService, console, timeZoneDisplay, alarm, tm, cx, null);
  }

  protected BAlarmDetailsDialog(BAlarmService alarmService, BAlarmConsole console, BTimeZoneDisplay timeZoneDisplay, BAlarmRecord alarm, ConsoleTableModel tm, Context cx, BAlarmDbChannel alarmDbChannel)
  {
    // The console, which may be null, is the owner and "Alarm Record" is the title.
    super(console, "Alarm Record", true);
    this.console = console;
    this.alarm = alarm;
    this.tm = tm;
    this.timeZoneDisplay = timeZoneDisplay;
    // The service is first taken from the console, then replaced by an explicitly passed service.
    // A service passed as an argument therefore wins over the console's.
    if (console != null)
    {
      this.alarmService = console.getAlarmService();
    }
    if (alarmService != null)
    {
      this.alarmService = alarmService;
    }
    this.alarmDbChannel = alarmDbChannel;
    BButton closeButton;
    BButton hyperlinkButton = new BButton(hyperlinkCmd = new HyperlinkCommand(this, this), true, true);

    BButton ackButton = new BButton(ackCmd = new AckCommand(this, this), true, true);

    BButton notesButton = new BButton(notesCmd = new NotesCommand(this, this), true, true);

    BButton showVideo = new BButton(showVideoCmd = new ShowVideoCommand(this, this), true, true);

    closeButton = new BButton(closeCmd = new CloseCommand(this, this), true, true);

    // The field names are crossed with the class names. nextCmd holds a PrevCommand, which moves
    // to the following row (j + 1) and is labelled "Next". prevCmd holds a NextCommand, which
    // moves to the preceding row (j - 1) and is labelled "Previous".
    BButton nextButton = new BButton(nextCmd = new PrevCommand(this, this, cx), false, true);
    BButton prevButton = new BButton(prevCmd = new NextCommand(this, this, cx), false, true);

    // Finds the shown alarm among the table model's rows for the same source by UUID to set the
    // initial navigation state. For example, with 3 rows and a match at j = 2, prevCmd is enabled
    // and nextCmd is disabled.
    BOrdList source = alarm.getSource();
    boolean b = false;
    int rowCount = tm.getAlarmCount(source);
    for (int j = 0; j < rowCount; j++)
    {
      BAlarmRecord rowRec = tm.getRecord(source, j);
      if (rowRec.getUuid().equals(alarm.getUuid()))
      {
        prevCmd.setEnabled(j == 0 ? false : true);
        nextCmd.setEnabled(j + 1 >= rowCount ? false : true);
        b = true;
        break;
      }
    }

    // If the alarm is not among its source's rows, both neighbours are unknown, so both navigation
    // commands stay disabled.
    if (b == false)
    {
      prevCmd.setEnabled(false);
      nextCmd.setEnabled(false);
    }
    // Must run after hyperlinkCmd is created, because createAlarmPane enables or disables it.
    createAlarmPane(cx);

    BGridPane buttonPane = new BGridPane();

    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add("next", nextButton);

    // Ack, hyperlink, notes and video buttons are added only when there is a console, because
    // their commands call into it. Ack also requires operator-write permission on the alarm's
    // class.
    if (console != null)
    {
      if (console.getAlarmService().lookupAlarmClass(alarm.getAlarmClass()).getPermissions(console.ctx).hasOperatorWrite())  buttonPane.add("ack", ackButton);
      buttonPane.add("url", hyperlinkButton);
      buttonPane.add("notes", notesButton);
      if (BAlarmConsole.isVideoDriverAvailable())
      {
        // The video button appears only when the alarm data holds a cameraOrd that is not the null
        // ord.
        String cameraOrd = alarm.getAlarmData().gets("cameraOrd", null);
        if (cameraOrd != null && !BOrd.make(cameraOrd).equals(BOrd.NULL))
        {
          buttonPane.add("showVideo", showVideo);
        }
      }
    }
    buttonPane.add("close", closeButton);
    buttonPane.add("prev", prevButton);

    // Uses one column per added button, so all buttons sit in a single row whose width depends on
    // which optional buttons were added.
    buttonPane.setColumnCount(buttonPane.getChildWidgets().length);

    BScrollPane scrollPane = new BScrollPane();
    BBorderPane borderPane = new BBorderPane();
    scrollPane.setContent(borderPane);
    borderPane.setContent(alarmPane);

    BEdgePane edgePane = new BEdgePane();
    edgePane.setCenter(new BBorderPane(scrollPane));
    edgePane.setBottom(new BBorderPane(buttonPane));

    setContent(edgePane);
  }

//endregion

//region Utils
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event) { close(); }

  /**
   * Clears and refills alarmPane from the current alarm, so it can be called again after
   * navigation. Each visible property adds a label cell followed by one value cell. The value cell
   * is chosen by the property's name or type: a nested facet grid for alarmData, an arrow chain
   * for ord lists, a zone-dependent string for times, and plain text otherwise. It finishes by
   * enabling the hyperlink command only if a usable link ord is found.
   */
  void createAlarmPane(Context cx)
  {
    Property[] p = alarm.loadSlots().getPropertiesArray();
    int len = p.length;

    alarmPane.removeAll();
    alarmPane.setColorRows(true);
    alarmPane.setRowAlign(BValign.top);
    alarmPane.setColumnGap(9);

    for (int i = 0; i < len; i++)
    {
      // Hidden properties get neither a label nor a value, so the label/value pairs stay aligned
      // in the two columns.
      if (!Flags.isHidden(alarm, p[i]))
      {
        BLabel label = new BLabel(alarm.getDisplayName(p[i], console == null ? null : console.ctx), BHalign.left);
        label.setFont(Theme.label().getBoldText());
        alarmPane.add(null, label, null);
        String name = p[i].getName();

        if (name.equals("alarmData"))
        {
          BFacets facets = ((BFacets)alarm.get(p[i]));
          BGridPane row2 = new BGridPane(2);
          row2.setHalign(BHalign.fill);
          row2.setColumnGap(5);
          row2.setRowAlign(BValign.top);

          // alarmData is a facets object. Put each facet on it's own row with it's own label.
          String[] fl = addNotePropertyIfNotPresent(facets.list());

          // Orders facet names alphabetically without regard to case, so "msgText" comes before
          // "Notes" and "sourceName".
          SortUtil.sort(fl, fl, new Comparator()
          {
            public int compare(Object o1, Object o2)
            {
              String name1 = (String)o1;
              String name2 = (String)o2;

              return name1.compareToIgnoreCase(name2);
            }
          });

          for (int j = 0; j < fl.length; j++)
          {
            // The label comes from the lexicon key "alarmData.<name>", falling back to a friendly
            // form of the facet name.
            BLabel subLabel = new BLabel(lex.get("alarmData." + fl[j], TextUtil.toFriendly(fl[j])), BHalign.left);
            subLabel.setFont(Theme.label().getBoldText());
            row2.add(null, subLabel, null);

            // The notes row shows a button instead of text. It runs notesCmd and discards any
            // exception it throws, for example when there is neither a console nor an alarm
            // database channel.
            if (fl[j].equals("notes"))
            {
              // Notes take a special command
              Command nCommand = new Command(this, "", BImage.make(BIcon.std("doubleArrowRight.png")),
                 (BAccelerator)null, "")
              {
                public CommandArtifact doInvoke()
                {
                  try
                  {
                    notesCmd.doInvoke();
                  }
                  catch (Exception e)
                  {
                    // failures are ignored
                  }
                  return null;
                }
              };


              BToolBar toolBar = new BToolBar();
              toolBar.add("eb", new BButton(nCommand, false, true));

              row2.add(null, toolBar, null);
            }

            else
            {
              String toOrd;

              // msgText is a format pattern evaluated against the alarm record, while instructions
              // is evaluated against this dialog. Other facets are shown as their plain string
              // values.
              if (fl[j].equals("msgText"))
              {
                BFormat fmt = BFormat.make(facets.getFacet(fl[j]).toString());
                toOrd = fmt.format(alarm);
              }

              else if (fl[j].equals("instructions"))
              {
                BFormat fmt = BFormat.make(facets.getFacet(fl[j]).toString());
                toOrd = fmt.format(this);
              }

              else
              {
                toOrd = facets.getFacet(fl[j]).toString();
              }

              // Turns the two-character sequence backslash-n into a real line break, so stored
              // multi-line text displays on separate lines.
              toOrd = TextUtil.replace(toOrd, "\\n", "\n");

              BWidget t = new BTextEditor(toOrd, false);
              ((BTextEditor)t).setRenderer(new TextRenderer()
              {
                public BBrush getBackground()
                {
                  return BBrush.NULL;
                }
              });

              row2.add(null, t);
            }
          }
          alarmPane.add(null, row2, null);
        }
        else if (p[i].getType().is(BOrdList.TYPE))
        {
          try
          {
            BOrdList ordList = (BOrdList)alarm.get(p[i]);
            StringBuffer sbSource = new StringBuffer();
            BWidget t;

            // Walks the list from last to first, putting "-> " before every entry after the first
            // printed and a newline between entries. For [a, b, c] the text is "c\n-> b\n-> a".
            for (int j = ordList.size() - 1; j >= 0; j--)
            {
              if (j < ordList.size() - 1)
                sbSource.append("-> ");

              sbSource.append(SlotPath.unescape(ordList.get(j).encodeToString()).toString());

              if (j - 1 >= 0)
              {
                sbSource.append("\n");
              }
            }

            // For the source property, a sourceName facet is formatted against the alarm and
            // placed as the first line. This is skipped when the facet is missing or holds the
            // default string.
            if (p[i].getName().equals("source"))
            {
              BString v = (BString) alarm.getAlarmData().get("sourceName");
              if (v != null && v != BString.DEFAULT)
                sbSource.insert(0, BFormat.make(v.toString(cx)).format(alarm) + "\n");
            }
            t = new BTextEditor(sbSource.toString(), false);
            ((BTextEditor)t).setRenderer(new AlarmDetailsDialogTransparentTextRenderer(this));

            alarmPane.add(null, t, null);
          }
          catch (Exception e)
          {
            // Any failure while building the ord text shows "unknown" in place of the value, so
            // the rest of the pane still builds.
            alarmPane.add(null, new BLabel("unknown"), null);
          }
        }
        else if (p[i].getType().is(BAbsTime.TYPE))
        {
          BAbsTime at = (BAbsTime)alarm.get(p[i]);
          String  str = "";
          // In source mode the time is formatted with the alarm data facets combined with
          // showSeconds. Otherwise showSeconds is combined with the local time zone.
          if (timeZoneDisplay == BTimeZoneDisplay.source)
          {
             str = at.toString(BFacets.make(alarm.getAlarmData(), TIME_FACETS));

          }
          else
          {
            //use the local time zone
            str = at.toString(BFacets.make(TIME_FACETS, "TimeZone",  BTimeZone.getLocal()));
          }

          BWidget t = new BTextEditor(str, false);

          ((BTextEditor)t).setRenderer(new AlarmDetailsDialogTransparentTextRenderer(this));

          alarmPane.add(null, t);
        }

        else
        {
          String toOrd = SlotPath.unescape(alarm.get(p[i].getName()).toString());

          toOrd = TextUtil.replace(toOrd, "\\n", "\n"); //handling "\n" explicitly by replacing with actual new line character

          // The alarm class replaces the raw value with the display name from the alarm service.
          if (p[i].getName().equals("alarmClass"))
          {
            toOrd = alarmService.getAlarmClassDisplayName(BString.make(alarm.get(p[i].getName()).toString()), cx).toString();
          }

          BWidget t = new BTextEditor(toOrd, false);
          ((BTextEditor)t).setRenderer(new AlarmDetailsDialogTransparentTextRenderer(this));

          alarmPane.add(null, t);
        }
      }
    }

    BOrd destOrd;
    // The link target comes first from the alarm's hyperlinkOrd facet. When that yields the null
    // ord and a console exists, the alarm URL of the class mapping in the console's options is
    // used instead.
    BString destString = (BString)alarm.getAlarmData().get("hyperlinkOrd");
    if (destString != null)
    {
      destOrd = BOrd.make(destString.toString());
    }
    else
    {
      destOrd = BOrd.NULL;
    }

    if (destOrd == null || (destOrd.isNull() && console != null))
    {
      destOrd = console.options.
        getAlarmClassMapping().getAlarmClassDefFor(alarm.getAlarmClass()).getAlarmUrl();
    }


    if (destOrd != null && !destOrd.isNull())
    {
      hyperlinkCmd.setEnabled(true);
    }
    else
    {
      hyperlinkCmd.setEnabled(false);
    }
  }

  /**
   * Returns the array unchanged when it already holds "notes". Otherwise it returns a copy one
   * longer, with "notes" as the last element. For example, {"msgText"} becomes {"msgText",
   * "notes"}.
   */
  private String[] addNotePropertyIfNotPresent(String[] fl)
  {
    boolean notesPresent = false;

    for (int i=0; i<fl.length; i++)
    {
      if ("notes".equals(fl[i]))
      {
        notesPresent = true;
        break;
      }
    }

    if (notesPresent == false)
    {
      String[] newFL = new String[fl.length + 1];

      int i;

      for (i = 0; i<fl.length; i++)
      {
        newFL[i] = fl[i];
      }

      newFL[i] = "notes";
      fl = newFL;
    }

    return fl;
  }


  /**
   * Disables the notes, ack and hyperlink commands; navigation and close are left as they are.
   */
  protected void alarmCleared()
  {
    notesCmd.setEnabled(false);
    ackCmd.setEnabled(false);
    hyperlinkCmd.setEnabled(false);
  }

//endregion

//region Inner classes
////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////

  private static class HyperlinkCommand extends Command
  {
    public HyperlinkCommand(BAlarmDetailsDialog dlg, BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.hyperlink");
      this.dialog = dlg;
    }

    /**
     * Uses the console without a check; its button exists only when a console was given.
     */
    public CommandArtifact doInvoke()
    {
      dialog.console.hyperlink(dialog.alarm);
      return null;
    }

    private final BAlarmDetailsDialog dialog;
  }

  private static class NotesCommand extends Command
  {
    public NotesCommand(BAlarmDetailsDialog d, BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.notes");
      this.dialog = d;
    }

    /**
     * With a console, notes are shown by the console for this single alarm. Without one, an alarm
     * database channel is required; its absence is logged and raised as an AlarmException.
     */
    public CommandArtifact doInvoke()
    {
      if(dialog.console != null)
      {
        dialog.console.showNotes(dialog.alarmPane, new BAlarmRecord[] {dialog.alarm});
      }
      else
      {
        if (dialog.alarmDbChannel == null)
        {
          AlarmException t = new AlarmException("Unable to find alarmDBChannel");
          dialog.logger.error("Unable to find alarmDBChannel", t);
          throw t;
        }
        showAndAddNotes();
      }
      return null;
    }

    /**
     * Reads the current notes, opens a notes dialog titled with the channel user's name, and
     * stores any new text. If reading the notes facet fails, the error is logged and editing
     * starts from an empty string.
     */
    private void showAndAddNotes()
    {
      String notesString = "";
      try
      {
        BFacets facets = dialog.alarm.getAlarmData();
        BString bStr = (BString) facets.getFacet("notes");
        notesString = bStr.getString();
      }
      catch (Exception ex)
      {
        dialog.logger.error("Exception occurred while fetching the notes ", ex);
      }

      String userName = dialog.alarmDbChannel.getClientConnection().getUsername();

      BNotesDialog dlg =
        new BNotesDialog(null, notesString, userName, true);

      dlg.setBoundsCenteredOnOwner();
      dlg.open();
      String notes = dlg.getNewNotes();
      // A null result means nothing new was entered, so the alarm is left untouched.
      if (notes != null)
      {
        // New text is placed in front of the old notes. The facets are then rebuilt by copying
        // every key except notes and adding the combined notes. Update failures are only logged,
        // so the local record may differ from the stored one.
        notesString = notes + notesString;
        BFacets facets = dialog.alarm.getAlarmData();
        HashMap hm = new HashMap();
        String[] keys = facets.list();
        for( int i=0; i<keys.length; i++)
        {
          if (keys[i].equals("notes"))
            continue;
          BObject value = facets.get( keys[i]);
          hm.put( keys[i], value );
        }
        hm.put("notes", BString.make(notesString));
        BFacets updateFacets = BFacets.make(hm);
        dialog.alarm.setAlarmData(updateFacets);

        try
        {
          dialog.alarmDbChannel.update(dialog.alarm);
        }
        catch (Exception ex)
        {
          dialog.logger.error("Exception while updating the notes for an alarm", ex);
        }
      }
    }

    private final BAlarmDetailsDialog dialog;
  }

  private static class AckCommand extends Command
  {
    public AckCommand(BAlarmDetailsDialog d, BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.acknowledge");
      this.dialog = d;
    }

    /**
     * After acknowledging, both navigation commands are disabled.
     */
    public CommandArtifact doInvoke()
    {
      dialog.console.acknowledgeAlarms(new BAlarmRecord[] {dialog.alarm});
      dialog.prevCmd.setEnabled(false);
      dialog.nextCmd.setEnabled(false);
      return null;
    }

    private final BAlarmDetailsDialog dialog;
  }

  private static class ShowVideoCommand extends Command
  {
    public ShowVideoCommand(BAlarmDetailsDialog dlg, BWidget owner)
    {
      super(owner, BAlarmConsole.lexicon, "commands.showVideo");
      dialog = dlg;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Loads the video driver's console extension by name at run time. It calls
        // doShowVideo(console, alarm) with the Class object as receiver, which Java reflection
        // ignores for a static method.
        Class consoleExtClass = Sys.loadClass("videoDriver", "com.tridium.videoDriver.alarm.AlarmConsoleExt");

        if (consoleExtClass == null)
        {
          throw new LocalizableRuntimeException("alarm", "VideoDriverModuleNotFound");
        }

        Method m = consoleExtClass.getMethod("doShowVideo", BAlarmConsole.class, BAlarmRecord.class);

        if (m != null)
        {
          m.invoke(consoleExtClass, dialog.console, dialog.alarm);
        }
        else
        {
          System.out.println("The 'doShowVideo' method was not found on class AlarmConsoleExt in videoDriver.jar. Please have my program fixed");
        }
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new LocalizableRuntimeException("alarm",  "VideoDriverModuleNotFound", cnfe);
      }
      catch (NoSuchMethodException nsme)
      {
        throw new LocalizableRuntimeException("alarm",  "VideoDriverModuleNotFound", nsme);
      }
      catch (InvocationTargetException ite)
      {
        throw new LocalizableRuntimeException("alarm",  "VideoDriverModuleNotFound", ite);
      }
      catch (IllegalAccessException iae)
      {
        throw new LocalizableRuntimeException("alarm",  "VideoDriverModuleNotFound", iae);
      }
      return null;
    }

    private final BAlarmDetailsDialog dialog;
  }

  private static class CloseCommand extends Command
  {
    public CloseCommand(BAlarmDetailsDialog d, BWidget owner)
    {
      super(owner, UiLexicon.bajaui, "commands.close");
      this.dialog = d;
    }

    public CommandArtifact doInvoke()
    {
      dialog.close();
      return null;
    }

    private final BAlarmDetailsDialog dialog;
  }

  private static class NextCommand extends Command
  {
    public NextCommand(BAlarmDetailsDialog d, BWidget owner, Context cx)
    {
      super(owner, UiLexicon.bajaui, "commands.forward");
      this.dialog = d;
      this.cx = cx;
    }

    public String getLabel() { return "Previous"; }

    /**
     * Moves to the row before the current alarm among its source's rows. After the move the pane
     * is rebuilt, and j is decremented so the enable checks use the new position. From row 1 of 3
     * it shows row 0, disabling prevCmd and enabling nextCmd.
     */
    public CommandArtifact doInvoke()
    {
      BOrdList source = dialog.alarm.getSource();

      int rowCount = dialog.tm.getAlarmCount(source);

      for (int j = 0; j < rowCount; j++)
      {
        BAlarmRecord rowRec = dialog.tm.getRecord(source, j);
        if (rowRec.getUuid().equals(dialog.alarm.getUuid()))
        {
          if (j > 0)
          {
            dialog.alarm = dialog.tm.getRecord(source, j - 1);

            dialog.createAlarmPane(cx);
            dialog.alarmPane.relayout();
            j--;
          }
          dialog.prevCmd.setEnabled(j == 0 ? false : true);
          dialog.nextCmd.setEnabled(j + 1 >= rowCount ? false : true);
          return null;
        }
      }

      // Reached only when the current alarm is no longer among its source's rows, so navigation is
      // switched off.
      dialog.prevCmd.setEnabled(false);
      dialog.nextCmd.setEnabled(false);
      return null;
    }

    Context cx;

    private final BAlarmDetailsDialog dialog;
  }

  private static class PrevCommand extends Command
  {
    public PrevCommand(BAlarmDetailsDialog d, BWidget owner, Context cx)
    {
      super(owner, UiLexicon.bajaui, "commands.back");
      this.dialog = d;
      this.cx = cx;
    }

    public String getLabel() { return "Next"; }

    /**
     * Moves to the row after the current alarm. After the move it rebuilds the pane and increments
     * j before the enable checks. From row 1 of 3 it shows row 2, enabling prevCmd and disabling
     * nextCmd.
     */
    public CommandArtifact doInvoke()
    {
      BOrdList source = dialog.alarm.getSource();

      int rowCount = dialog.tm.getAlarmCount(source);

      for (int j = 0; j < rowCount; j++)
      {
        BAlarmRecord rowRec = dialog.tm.getRecord(source, j);
        if (rowRec.getUuid().equals(dialog.alarm.getUuid()))
        {
          if ((j + 1) < rowCount)
          {
            dialog.alarm = dialog.tm.getRecord(source, j + 1);
            dialog.createAlarmPane(cx);
            dialog.alarmPane.relayout();
            j++;
          }
          dialog.prevCmd.setEnabled(j == 0 ? false : true);
          dialog.nextCmd.setEnabled(j + 1 < rowCount ? true : false);

          return null;
        }
      }

      dialog.prevCmd.setEnabled(false);
      dialog.nextCmd.setEnabled(false);
      return null;
    }

    Context cx;
    private final BAlarmDetailsDialog dialog;
  }

//endregion

//region Fields
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAlarmConsole console;
  BAlarmService alarmService;
  /**
   * A two-column grid shared with the navigation commands, which clear and refill it through
   * createAlarmPane.
   */
  BGridPane alarmPane = new BGridPane(2);
  /**
   * The alarm currently shown; the navigation commands replace it with neighbouring records.
   */
  protected BAlarmRecord alarm;
  BTimeZoneDisplay timeZoneDisplay;
  BAlarmDbChannel alarmDbChannel;
  ConsoleTableModel tm;

  Log logger = Log.getLog("alarm");

  Command ackCmd;
  Command closeCmd;
  Command hyperlinkCmd;
  Command notesCmd;
  Command showVideoCmd;
  Command nextCmd;
  Command prevCmd;

  /**
   * Adds showSeconds to every time value the pane formats.
   */
  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);

  /**
   * Supplies the facet labels looked up under the "alarmData." prefix.
   */
  public static final UiLexicon lex = new UiLexicon(BAlarmDetailsDialog.class);

//endregion

}
