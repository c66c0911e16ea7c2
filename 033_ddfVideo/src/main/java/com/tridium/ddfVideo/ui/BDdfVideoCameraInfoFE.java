package com.tridium.ddfVideo.ui;

import com.tridium.ddfVideo.identify.BDdfVideoCameraInfo;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BDdfVideoCameraInfoFE
 */
@SuppressWarnings("unused")
public class BDdfVideoCameraInfoFE extends BWbFieldEditor {
  //region Actions

  /**
   * Action to process the all enabled checkbox.
   */
  public static final Action processAllEnabledCheckBox = newAction( 0, null );

  /**
   * Invoke processAllEnabledCheckBox action on the camera info field editor.
   */
  public void processAllEnabledCheckBox() { invoke( processAllEnabledCheckBox, null, null ); }

  //endregion Actions

  //region Type

  /**
   * Type of this class.
   */
  public Type getType() { return TYPE; }

  /**
   * All enabled checkbox action handler.  Updates features state on enabled state of all enabled checkbox.
   */
  public void doProcessAllEnabledCheckBox()
  {
    // Once checked, every feature box is forced to match it. Unchecking clears all six boxes, so
    // earlier individual choices are lost.
    boolean allEnabled = allEnabledCheckBox.getSelected();

    supportsPanTilt.setSelected( allEnabled );
    supportsZoom.setSelected(  allEnabled );
    supportsFocus.setSelected( allEnabled );
    supportsIris.setSelected( allEnabled );
    supportsMoveToPreset.setSelected( allEnabled );
    supportsStorePreset.setSelected( allEnabled );

    // This must run after the boxes are set, because the enabled state depends on the all-enabled
    // selection that was just read.
    updateEnabledFlagOnCheckboxes();
  }

  /**
   * Loads the component into field editor fields.
   *
   * @param component The component to be edited.
   * @param context   The context in which the component lives.
   */
  @Override
  protected void doLoadValue( BObject component, Context context ) throws Exception
  {
    BDdfVideoCameraInfo ci = (BDdfVideoCameraInfo)component;
    // The all-enabled box is loaded from the component's own rule, not worked out from the six
    // flags below it.
    allEnabledCheckBox.setSelected( ci.areAllEnabled() );
    supportsPanTilt.setSelected( ci.getSupportsPanTilt() );
    supportsZoom.setSelected( ci.getSupportsZoom() );
    supportsFocus.setSelected( ci.getSupportsFocus() );
    supportsIris.setSelected( ci.getSupportsIris() );
    supportsMoveToPreset.setSelected( ci.getSupportsMoveToPreset() );
    supportsStorePreset.setSelected( ci.getSupportsStorePreset() );

    // This runs last, because locking or unlocking the feature boxes depends on the all-enabled
    // value loaded above.
    updateEnabledFlagOnCheckboxes();
  }

  /**
   * Saves the field editor component.
   *
   * @param component The component to be edited.
   * @param context   The context in which the component lives.
   * @return The camera info component with all selected states set.
   * @throws CannotSaveException if a problem occurs saving.
   */
  @Override
  protected BObject doSaveValue( BObject component, Context context ) throws CannotSaveException, Exception
  {
    BDdfVideoCameraInfo ci = (BDdfVideoCameraInfo)component;
    // Only the six feature flags are written back. The all-enabled box is not saved directly, so
    // the component reports it through areAllEnabled.
    ci.setBoolean( BDdfVideoCameraInfo.supportsPanTilt, supportsPanTilt.getSelected(), context );
    ci.setBoolean( BDdfVideoCameraInfo.supportsZoom, supportsZoom.getSelected(), context );
    ci.setBoolean( BDdfVideoCameraInfo.supportsFocus, supportsFocus.getSelected(), context );
    ci.setBoolean( BDdfVideoCameraInfo.supportsIris, supportsIris.getSelected(), context );
    ci.setBoolean( BDdfVideoCameraInfo.supportsMoveToPreset, supportsMoveToPreset.getSelected(), context );
    ci.setBoolean( BDdfVideoCameraInfo.supportsStorePreset, supportsStorePreset.getSelected(), context );

    // This can only turn the all-enabled box on, for example when the user has ticked all six
    // features by hand. It never clears it, so an already checked box stays checked.
    if ( ci.areAllEnabled() ) allEnabledCheckBox.setSelected( true );

    updateEnabledFlagOnCheckboxes();

    return ci;
  }

  //endregion Type

  //region UI

  /**
   * Sets the read-only status of this widget.
   *
   * @param value True for read-only, false for read-write.
   */
  @Override
  protected void doSetReadonly( boolean value )
  {
    // Read-only is kept in a field because updateEnabledFlagOnCheckboxes also runs from load, save
    // and the all-enabled action, and each time it must respect this setting.
    readOnly = value;
    updateEnabledFlagOnCheckboxes();
  }

  /**
   * Updates enabled features checkboxes based on all enabled checkbox selection state.
   */
  protected void updateEnabledFlagOnCheckboxes()
  {
    // The all-enabled box follows only the read-only flag. The feature boxes also depend on its
    // selection.
    allEnabledCheckBox.setEnabled( !readOnly );

    // While all-enabled is checked, the feature boxes stay disabled even in read-write mode, so
    // the six flags cannot drift from the all-enabled state.
    if ( allEnabledCheckBox.getSelected() )  // if all enabled is checked all checkboxes become disabled
    {
      supportsPanTilt.setEnabled( false );
      supportsZoom.setEnabled( false );
      supportsFocus.setEnabled( false );
      supportsIris.setEnabled( false );
      supportsMoveToPreset .setEnabled( false );
      supportsStorePreset .setEnabled( false );
    }
    else //  if all enabled is unchecked all checkboxes become enabled/disabled by the readOnly property
    {
      supportsPanTilt.setEnabled( !readOnly );
      supportsZoom.setEnabled( !readOnly );
      supportsFocus.setEnabled( !readOnly );
      supportsIris.setEnabled( !readOnly );
      supportsMoveToPreset .setEnabled( !readOnly );
      supportsStorePreset .setEnabled( !readOnly );
    }
  }

  /**
   * Constructs the user interface.
   */
  public BDdfVideoCameraInfoFE()
  {
    // The checkboxes must exist before the linkTo calls and the layout below use them.
    allEnabledCheckBox = new BCheckBox( ALL_ENABLED_CHECKBOX_LABEL );
    supportsPanTilt = new BCheckBox( LEX.getText( "videoCameraInfo.supportsPanTilt" ) );
    supportsZoom = new BCheckBox( LEX.getText( "videoCameraInfo.supportsZoom" ) );
    supportsFocus = new BCheckBox( LEX.getText( "videoCameraInfo.supportsFocus" ) );
    supportsIris = new BCheckBox( LEX.getText( "videoCameraInfo.supportsIris" ) );
    supportsMoveToPreset = new BCheckBox( LEX.getText( "videoCameraInfo.supportsMoveToPreset" ) );
    supportsStorePreset = new BCheckBox( LEX.getText( "videoCameraInfo.supportsStorePreset" ) );

    // A change to all-enabled both fires the sync action and marks the editor modified. Each
    // feature box only marks it modified.
    linkTo( allEnabledCheckBox, BCheckBox.selected, processAllEnabledCheckBox );
    linkTo( allEnabledCheckBox, BCheckBox.selected, setModified );
    linkTo( supportsPanTilt, BCheckBox.selected, setModified );
    linkTo( supportsZoom, BCheckBox.selected, setModified );
    linkTo( supportsFocus, BCheckBox.selected, setModified );
    linkTo( supportsIris, BCheckBox.selected, setModified );
    linkTo( supportsMoveToPreset, BCheckBox.selected, setModified );
    linkTo( supportsStorePreset, BCheckBox.selected, setModified );

    mainPane = new BBorderPane();
    mainPane.setBorder( BBorder.solid );
    mainPane.setLabel( new BBorderPane( allEnabledCheckBox, BBorder.none, BInsets.make( 0.0, 5, 0.0, 5 ) ) );

    // With three columns, the add order fills row by row: pan/tilt, iris and move-to-preset on the
    // first row, then zoom, focus and store-preset on the second.
    BGridPane gp = new BGridPane( 3 );
    gp.add( "supportsPanTilt", supportsPanTilt );
    gp.add( "supportsIris", supportsIris );
    gp.add( "supportsMoveToPreset", supportsMoveToPreset );
    gp.add( "supportsZoom", supportsZoom );
    gp.add( "supportsFocus", supportsFocus );
    gp.add( "supportsStorePreset", supportsStorePreset );

    BBorderPane bc = new BBorderPane( gp, BBorder.none, BInsets.make( 10.0 ) );
    mainPane.setContent( bc );
    mainPane.setPadding( BInsets.make( 5 ) );

    setContent( mainPane );
  }

  /**
   * Main panel.
   */
  protected BBorderPane mainPane;
  /**
   * All enabled checkbox.
   */
  protected BCheckBox allEnabledCheckBox;

  /**
   * Supports pan tilt checkbox.
   */
  protected BCheckBox supportsPanTilt;

  /**
   * Supports zoom checkbox.
   */
  protected BCheckBox supportsZoom;

  /**
   * Supports focus checkbox.
   */
  protected BCheckBox supportsFocus;

  /**
   * Supports iris checkbox.
   */
  protected BCheckBox supportsIris;

  /**
   * Supports move to preset checkbox.
   */
  protected BCheckBox supportsMoveToPreset;

  /**
   * Supports store preset checkbox.
   */
  protected BCheckBox supportsStorePreset;

  /**
   * Read-only state. If true the checkboxes are also disabled.
   */
  protected boolean readOnly;

  //endregion UI

  //region Fields

  /**
   * Label for the all enabled checkbox.
   */
  protected final static String ALL_ENABLED_CHECKBOX_LABEL;

  //endregion Fields

  //region Statics
  /**
   * Type of this class.
   */
  public static final Type TYPE = Sys.loadType( BDdfVideoCameraInfoFE.class );

  /**
   * LEX must be assigned before the static block that reads it, because static initializers run in
   * source order.
   */
  protected final static Lexicon LEX = Lexicon.make( BDdfVideoCameraInfoFE.class );

  // Static Initializer
  static
  {
    ALL_ENABLED_CHECKBOX_LABEL = LEX.getText( "videoCameraInfo.allEnabled" );
  }

  //endregion Statics
}
