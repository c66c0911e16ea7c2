package com.tridium.videoDriver.ui.camera;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.ord.BComponentChooser;
import com.tridium.workbench.ord.RefFilter;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BVideoOrdTypeChooserFE extends BWbFieldEditor
{
  public static final Type TYPE;
  
  public static final String FACET_DIALOG_TITLE = "dialogTitle";
  public static final String FACET_TYPE_SPEC = "typeSpec";
  
  public Type getType() 
  { 
    return TYPE; 
  }
  
  protected Command browseCmd;
  
  protected void doSetReadonly(boolean readOnly) 
  {
     // The browse command and the text field are switched together so neither stays editable while
     // read-only.
     browseCmd.setEnabled(!readOnly);
     textField.setEditable(!readOnly);
  }
   
  public BVideoOrdTypeChooserFE()
  {    
    initBrowseCommand();
    
    BEdgePane pane = new BEdgePane();
    textField = new BTextField("", 30, false);
    pane.setCenter(textField);

    BButton browseButton = new BButton(browseCmd);
    browseButton.setButtonStyle(BButtonStyle.toolBar);   
    pane.setRight(browseButton);
    
    // Enter in the text field fires this editor's actionPerformed, and each edit marks the editor
    // modified.
    linkTo(textField, BTextField.actionPerformed, actionPerformed);
    linkTo(textField, BTextField.textModified, setModified);
    setContent(pane);
  }  

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
     // Only BOrd values are accepted; any other value, including null, makes loading fail.
     if (value instanceof BOrd)
    {
      BOrd ord = (BOrd)value;      
      textField.setText(ord.toString(cx));
    }
    else throw new IllegalArgumentException("The given value must be an instance of a BOrd, not " + value.getClass().getName());
  }  
  
  protected BObject doSaveValue(BObject arg, Context cx) throws CannotSaveException, Exception
  {
    return getOrdValue();
  }
  
  protected BOrd getOrdValue() throws Exception
  { 
    BOrd result = null;
    String text = null;
    // An empty field saves as BOrd.NULL rather than an ord made from an empty string.
    if (textField.getText().length() == 0)
      result = BOrd.NULL;
    else
    {
      text = textField.getText();
      result = BOrd.make(text);
      // Only a non-null ord that BOrdFE.isRelativize accepts for this context and shell is made
      // relative to the session.
      if (!result.isNull() && BOrdFE.isRelativize(result, getCurrentContext(), getWbShell()))
      {
        // if relative to the current station's nav ord, try to convert it
        result = result.relativizeToSession();
        // If relativizing yields a null or empty ord, the text as typed is kept, so a non-empty
        // field never saves as BOrd.NULL by this step.
        if (result.isNull() || result.toString().length() == 0)
          result = BOrd.make(text);
      }    
    }
    return result;
  }
  protected BTextField textField; 

  protected String getBrowseDialogTitle(BObject value)
  {
    String result = null;
    Context cx = getCurrentContext();
    if ( (cx != null) && (cx instanceof BFacets) )
    {
      BFacets facets = (BFacets)cx;
      BObject title = facets.get(FACET_DIALOG_TITLE);
      if (title == null)
        result = BVideoPlayback.LEX.getText("VideoCameraChooser.browse"); // default
      else if (title instanceof BFormat)
      {
        BFormat format = (BFormat)title;
        result = format.format(value, facets);
      }
      else if (title instanceof BString)
      {
        BString bstr = (BString)title;
        String strTitle = bstr.toString(facets);
        result = BVideoPlayback.LEX.get(strTitle, strTitle);
      }
      else
        result = BVideoPlayback.LEX.getText("VideoCameraChooser.browse"); // default
    }
    else
    {
      result = BVideoPlayback.LEX.getText("VideoCameraChooser.browse"); //default
    }    
    return result;
  }

  /**
   * Returns the Type that the value choosen in the browse dialog
   * will be tested against for compromability. If the type is not
   * equal or deriving from the type returned, then the component will
   * not be selectable in the chooser.
   * <p>The default implementation allows use of facets to determine
   * the type spec.  It checks the facets for one named "typeSpec".  
   * If it exists, then the returned Type will be the spec resolved 
   * type.  Otherwise <b>BIVideoCamera.TYPE</b>
   * is returned.  Override this method to implement your own logic. 
   */   
  protected Type getAcceptableTypeForUserToChoose()
  {
    Type result;
    Context cx = getCurrentContext();
    if ( (cx != null) && (cx instanceof BFacets) )
    {
      BObject type = ((BFacets)cx).get(FACET_TYPE_SPEC);
      // A typeSpec facet of any other type is ignored and the default camera type is used.
      if ( (type != null) && (type instanceof BTypeSpec) )
        result = ((BTypeSpec)type).getResolvedType();
      else
        result = BIVideoCamera.TYPE; // default
    }
    else
    {
      result = BIVideoCamera.TYPE; // default
    }
    return result;
  }

  /**
   * Returns the reference filter to be place on the
   * browser dialog.  The default implementation returns
   * a filter that tests for the acceptable type provided
   * by the method getAcceptableTypeForUserToChoose().
   * Override if you would like to implement your own logic.
   */   
  protected RefFilter getRefFilter()
  {    
    // The acceptable type is read once when the filter is built, so later facet changes do not
    // affect a dialog already open.
    final Type acceptable = getAcceptableTypeForUserToChoose();
    return 
      new RefFilter()
      {
        public final boolean accept(BObject obj, Slot slot)
        {
          boolean result = false;
          // Only property slots can match; actions, topics and null arguments are always rejected.
          if ( (slot != null && obj != null) && slot.isProperty() )
          {
            Property prop = slot.asProperty();
            Type propType = obj.asComplex().get(prop).getType();                  
            // Subtypes pass as well as the exact type, so any implementor of the acceptable type
            // is selectable.
            if (propType.is(acceptable))
              result = true;
          }
          return result;
        }
      };
  }
  
  /**
   * Return the station to begin navigation under
   * based on the current session. Override if you
   * would like to design a custom chooser.
   */
  protected BStation getStation(BISession session)
  {
    // The station component is resolved at the root slot under the session's nav ord.
    return (BStation)BOrd.make(session.getNavOrd(), "station:|slot:/").resolve().get();
  }

  /**
   * Return the slot path to begin opening the BComponentChooser
   * view under.
   */
  protected SlotPath getInitialSlotPath(BStation station)
  {    
    SlotPath result;
    BOrd ord = BOrd.make(textField.getText());
    try
    {
      if (!ord.isNull())
      {
        BObject value = ord.get(station);
        // The chooser opens at the current value only if it resolves to a component of the
        // acceptable type; otherwise it opens at the station root.
        if (value != null && value instanceof BComponent && value.getType().is(getAcceptableTypeForUserToChoose()))
          result = ((BComponent)value).getSlotPath();
        else
          result = station.getSlotPath();
      }
      else
      {
        result = station.getSlotPath();
      }
    }
    catch(Exception err)
    {
      result = station.getSlotPath();
    }  
    return result;
   
  }
  
  /**
   * Perform the real logic of performing the browse
   * in the ord chooser.
   */  
  protected void doBrowse()
  {
    BWbShell shell = getWbShell();
    if (null != shell)
    {
      // The title format and the session are both taken from the shell's active ord target, not
      // from the edited value.
      BObject current = shell.getActiveOrdTarget().get();
      BISession session = BOrd.toSession(current);
      if (null != session)
      {
        String title;
        BStation start = getStation(session);
        title = getBrowseDialogTitle(current);
        SlotPath initialPath = getInitialSlotPath(start);
        RefFilter filter = getRefFilter();        
        // A null result means the dialog was cancelled, and the field is left unchanged.
        BOrd result = BComponentChooser.prompt(this, title, start, initialPath, RefFilter.components, filter);
        if (result != null)
        {
          // if relative to the current station's nav ord, try to convert it
          if (BOrdFE.isRelativize(result, getCurrentContext(), shell))
            result = result.relativizeToSession();
          textField.setText(result.toString());
        }
      }
    }
  }

  private final void initBrowseCommand()
  {
    browseCmd = new Command(this, BVideoPlayback.LEX, "VideoCameraChooser.browse")
    {
      public final CommandArtifact doInvoke() throws Exception
      {
        doBrowse();
        return null;
      }
    };
  }
  
  public static void main(String[] args)
  {
    BOrd ord = BOrd.NULL;
    BVideoOrdTypeChooserFE fe = new BVideoOrdTypeChooserFE();
    fe.loadValue(ord, BFacets.NULL);
    BDialog.open(null, "Hello", fe, 1);
    System.exit(0);
  }

  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////  
  
  static Class loadClass(String className, boolean wantType)
  {
    // if wantType, return the named class, otherwise the component type of the named array class
    try
    {
      Class cls = Class.forName(className);
      // With wantType false the name must denote an array class; its component type is returned,
      // and a non-array class would give null.
      return wantType ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is rethrown as NoClassDefFoundError, so a failure here stops class
      // initialization instead of leaving TYPE null.
      throw (new NoClassDefFoundError(msg));
    }
  }

  static Class typeClass;
  static
  {
    // Loading the array class and taking its component type yields this class without naming it
    // directly, so TYPE is set when the class initializes.
    if (typeClass == null) typeClass = loadClass("[Lcom.tridium.videoDriver.ui.camera.BVideoOrdTypeChooserFE;", false);
    TYPE = Sys.loadType(typeClass);
  }
}
