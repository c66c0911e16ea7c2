package com.tridium.exporttags.tags.px;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.tags.BFileImportTag;
import com.tridium.exporttags.util.BJobNotification;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BFileOverwritePolicy;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.nv.NiagaraVirtualUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.baja.agent.BPxView;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.converters.BEnumToSimpleMap;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.history.HistoryQuery;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.nd.BINiagaraStation;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.IFilter;

/**
 * A Px view tag will generate a substitute Px view on the target station.
 *
 */
public final class BPxViewTag
  extends BNiagaraExportTag
{
  public String getPxView() { return getString(pxView); }
  public void setPxView(String v) { setString(pxView, v, null); }
  /**
   * Slot for the {@code pxView} property.
   * Name of the Px view to export.
   */
  public static final Property pxView = newProperty(0, "", BFacets.make("fieldEditor", "wbutil:PxViewSelectFE"));

  public BPermissions getRequiredPermissions() { return (BPermissions)get(requiredPermissions); }
  public void setRequiredPermissions(BPermissions v) { set(requiredPermissions, v, null); }
  /**
   * Slot for the {@code requiredPermissions} property.
   * The permissions required to view this px.
   */
  public static final Property requiredPermissions = newProperty(0, BPermissions.operatorRead, null);

  public int getOrderNumber() { return getInt(orderNumber); }
  public void setOrderNumber(int v) { setInt(orderNumber, v, null); }
  /**
   * Slot for the {@code orderNumber} property.
   * The ordering index of this view.
   */
  public static final Property orderNumber = newProperty(0, 0, null);

  public boolean getCreateFileImport() { return getBoolean(createFileImport); }
  public void setCreateFileImport(boolean v) { setBoolean(createFileImport, v, null); }
  /**
   * Slot for the {@code createFileImport} property.
   * Create a file import to import the supervisor view's px and media files?
   */
  public static final Property createFileImport = newProperty(0, true, null);

  public BFormat getFileImportName() { return (BFormat)get(fileImportName); }
  public void setFileImportName(BFormat v) { set(fileImportName, v, null); }
  /**
   * Slot for the {@code fileImportName} property.
   * The name of the file import, passed to the BFormat format.
   * @see #getDefaultFileImportName
   */
  public static final Property fileImportName = newProperty(0, BFormat.make("%defaultFileImportName%"), null);

  public BFileOverwritePolicy getFileImportOverwritePolicy() { return (BFileOverwritePolicy)get(fileImportOverwritePolicy); }
  public void setFileImportOverwritePolicy(BFileOverwritePolicy v) { set(fileImportOverwritePolicy, v, null); }
  /**
   * Slot for the {@code fileImportOverwritePolicy} property.
   * The file import's overwrite policy.
   */
  public static final Property fileImportOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);

  public BTriggerMode getFileImportExecutionTime() { return (BTriggerMode)get(fileImportExecutionTime); }
  public void setFileImportExecutionTime(BTriggerMode v) { set(fileImportExecutionTime, v, null); }
  /**
   * Slot for the {@code fileImportExecutionTime} property.
   * The file import's Execution time
   */
  public static final Property fileImportExecutionTime = newProperty(0, BManualTriggerMode.make(), null);

  public boolean getFileImportUseCategoryMask() { return getBoolean(fileImportUseCategoryMask); }
  public void setFileImportUseCategoryMask(boolean v) { setBoolean(fileImportUseCategoryMask, v, null); }
  /**
   * Slot for the {@code fileImportUseCategoryMask} property.
   * Apply the category mask to the imported files
   */
  public static final Property fileImportUseCategoryMask = newProperty(0, true, null);

  public BOrd getSupervisorPxFileDirectory() { return (BOrd)get(supervisorPxFileDirectory); }
  public void setSupervisorPxFileDirectory(BOrd v) { set(supervisorPxFileDirectory, v, null); }
  /**
   * Slot for the {@code supervisorPxFileDirectory} property.
   * The location on the target station of the imported Px files.
   */
  public static final Property supervisorPxFileDirectory =
    newProperty(0, BOrd.make("file:^nstations$(stationName)$(currentLocation)"), BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));

  public BOrd getSupervisorPxFileMediaDirectory() { return (BOrd)get(supervisorPxFileMediaDirectory); }
  public void setSupervisorPxFileMediaDirectory(BOrd v) { set(supervisorPxFileMediaDirectory, v, null); }
  /**
   * Slot for the {@code supervisorPxFileMediaDirectory} property.
   * The location on the target station of the imported media files referenced by the Px files.
   */
  public static final Property supervisorPxFileMediaDirectory =
    newProperty(0, BOrd.make("file:^nstations$(stationName)$(currentLocation)"), BFacets.make("fieldEditor", "exportTags:OrdVariableFE"));

  public BSimpleMap getSubstituteOverrideOrds() { return (BSimpleMap)get(substituteOverrideOrds); }
  public void setSubstituteOverrideOrds(BSimpleMap v) { set(substituteOverrideOrds, v, null); }
  /**
   * Slot for the {@code substituteOverrideOrds} property.
   * A simple map of px ords to substitute when they are found in the px.
   */
  public static final Property substituteOverrideOrds =
    newProperty(0, BSimpleMap.DEFAULT, BFacets.make("fieldEditor", "exportTags:SubstituteOrdsFE"));

  /**
   * Slot for the {@code validate} action.
   * Runs a validation job for this tag.
   */
  public static final Action validate = newAction(0, null);
  public void validate() { invoke(validate, null, null); }

//////////////////////////////////////////////////////////////////
// Constructor and Factory
//////////////////////////////////////////////////////////////////

  /**
   * Default Constructor.
   */
  public BPxViewTag()
  {
  }

/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  /**
   * Get the Type of this object.
   * @return type for this object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxViewTag.class);

  /**
   * Adds the handleOrd facet to the pxView and substituteOverrideOrds property
   */
  public BFacets getSlotFacets(Slot p)
  {
    // Handle ords exist only for mounted components, so an unmounted tag returns the plain facets.
    if (isMounted())
    {
      if ( p == pxView)
      {
        // The pxView facet carries the parent's handle ord, since the view being picked is a slot
        // on the parent. The override map facet carries this tag's own handle ord.
        return BFacets.make(super.getSlotFacets(p), "handleOrd", BString.make(((BComponent) getParent()).getHandleOrd().toString()));
      }
      if ( p == substituteOverrideOrds )
      {
        return BFacets.make(super.getSlotFacets(p), "handleOrd", BString.make(getHandleOrd().toString()));
      }
    }
    return super.getSlotFacets(p);
  }

//////////////////////////////////////////////////////////////////
// Initialization and Validation
//////////////////////////////////////////////////////////////////

  protected Type getFolderType() { return BFolder.TYPE; }

  protected void doJoin(BINiagaraStation station_,
                        final BJob job, Subscriber subs, BCategoryMask filterNew, Context cx)
    throws Exception
  {
    if (getPxView().length() == 0)
    {
      throw new ExportTagException("pxViewExpTag.noPxViewSelected");
    }
    // The cast requires that the station passed in is a BNiagaraStation; any other
    // BINiagaraStation fails here with ClassCastException.
    final BNiagaraStation station = (BNiagaraStation)station_;

    // At this point either the station already has virtuals enabled, or we need to enable it.
    if (!station.getVirtualsEnabled())
    {
      // Enable client virtuals
      station.setBoolean(BNiagaraStation.virtualsEnabled, true, cx);
      // Virtuals are enabled before the Px is walked, because virtual ords are rewritten to point
      // under the station's "slot:virtual" space.
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.enabledVirtuals");
    }
    // Subscribe to the rootView
    BComponent rootView = (BComponent)getParent();
    subs.subscribe(rootView);

    //The base ord of the station's virtual space
    BOrd virtualFileScheme = BOrd.make(station.getHandleOrd(), "slot:virtual");

    final String stationName = station.getName();
    //Process the Px file and get the original Px file
    PxOrdVisitor pOrdVis = new PxOrdVisitor(virtualFileScheme, job, stationName, rootView);
    // The Px must be walked before the file import is built, because the walk fills the visitor's
    // ord and file maps used below.
    BIFile pxfile = startProcessPx(pOrdVis);
    //Create the import file for the px file and the media files
    OrdVariableProcessor varProcessor = new OrdVariableProcessor();
    varProcessor.add(new OrdVariableProcessor.Replace("stationName", "/"+stationName));
    // The current location variable is taken from the Px file, so the supervisor directory ord is
    // expanded relative to where that file lives.
    varProcessor.add(new BFileImportTag.CurrentLocationHandler(pxfile));
    BOrd pxDirectory =
      BOrd.make(varProcessor.process(getSupervisorPxFileDirectory()).toString() +
                "/" + pxfile.getFileName()); // this is where the px file lives
    if (getCreateFileImport())
    {
      // The Px file itself is added to the import map after the walk, so its target location in
      // the supervisor directory maps to its path on this station, next to the media files the
      // visitor collected.
      pOrdVis.getOrdFileMap().put(pxDirectory, BOrd.make(pxfile.getFilePath()));

      BSimpleMap fileMap = BSimpleMap.make(pOrdVis.getOrdFileMap());

      // The default format expands to getDefaultFileImportName, e.g. a parent named "Floor1" and a
      // view "main" give "Floor1_main_Import".
      String fileName = getFileImportName().format(this);
      // Don't convert the name using escape unless we really need to.  If it's a valid name, then use it directly.
      if (!SlotPath.isValidName(fileName))
        fileName = SlotPath.escape(fileName);
      //Find or create the import file
      BNiagaraFileImport fileImport =
        (BNiagaraFileImport)findInstance(station.getFiles(), fileName, BNiagaraFileImport.TYPE);

      //Set all the properties on the import
      fileImport.set(BNiagaraFileImport.fileOverwritePolicy, getFileImportOverwritePolicy(), cx);
      fileImport.getExecutionTime().set(BTimeTrigger.triggerMode, getFileImportExecutionTime().newCopy(), cx);
      fileImport.set(BNiagaraFileImport.files, fileMap, cx);

      //Set the filter
      if (getFileImportUseCategoryMask())
      {
        BCategoryService catService = (BCategoryService)Sys.getService(BCategoryService.TYPE);
        BOrdToCategoryMap ordMap = catService.getOrdMap();
        BOrd[] supOrds = pOrdVis.getSupFileOrds();
        for (int i = 0; i < supOrds.length; i++)
        {
          // Each imported file's target ord gets the category mask passed in as filterNew. The map
          // is immutable, so each call returns a new map, which is set back on the service once
          // after the loop.
          ordMap = ordMap.setCategoryMask(supOrds[i], filterNew);
        }
        catService.setOrdMap(ordMap);
      }
      addTarget(station.getFiles(), fileName, fileImport, cx);
      //run the file import
      fileImport.doExecute();
    }
    else
    {
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.noPxFilesCopied");  // ( File import is disabled )
    }

    // Export the substitute px view
    // The existing substitute view is searched by the source slot path
    // of the exported px view.
    BOrd source = BOrd.make(getParent().asComponent().getSlotPathOrd(),
                            BOrd.make(new ViewQuery(getPxView())));
    // Finds an existing substitute view by its source slot path ord, so running the join again
    // updates that view in place instead of adding a copy.
    IFilter filter = new IFilter()
    {
      public boolean accept(Object value)
      {
        if (value instanceof BSubstitutePxView &&
            ((BSubstitutePxView)value).getSourceSlotPathOrd().equals(source))
        {
          return true;
        }
        return false;
      }
    };
    BSubstitutePxView pxRelay =
      (BSubstitutePxView)findInstance(getTargetParent(), filter,
                                      BSubstitutePxView.TYPE);
    BPxView sourcePxView = findPxView();

    //Set all the properties on the substitute view
    pxRelay.set(BSubstitutePxView.sourceSlotPathOrd, source, cx);
    pxRelay.setInt(BSubstitutePxView.orderNumber, getOrderNumber(), cx);
    pxRelay.set(BSubstitutePxView.requiredPermissions, getRequiredPermissions(), cx);
    pxRelay.set(BSubstitutePxView.media, sourcePxView.getMedia(), cx);
    pxRelay.set(BSubstitutePxView.icon, sourcePxView.getIcon(), cx);
    pxRelay.set(BSubstitutePxView.pxFile, pxDirectory, cx);
    pxRelay.set(BSubstitutePxView.substituteOrds, BSimpleMap.make(pOrdVis.getOrdMap()), cx);

    // if the pxRelay didn't exist before ( has no name )
    //  then lets add it, if it had a name we will re-add it to ensure its on the target
    String pxName = pxRelay.getName();
    // Records whether the view was newly created, so the "added" message is logged only for a new
    // view and not when an existing one is updated.
    boolean wasNull = false;
    if ( pxName == null )
    {
      // A new substitute view is named after the Px view, made unique within the target parent.
      pxName = getUniqueName(getTargetParent(),getPxView());
      wasNull = true;
    }
    // The substitute view is added with the source view's slot flags plus bit 1 set. An existing
    // view is added again under its current name so it is sure to be on the target.
    addTarget(pxName, pxRelay,
              sourcePxView.getParent().getFlags(sourcePxView.getPropertyInParent()) | 1, cx);
    if (wasNull)
    {
      job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.addedPxView", pxRelay.getName());
    }
    job.log().message(getType().getModule().getModuleName(), "pxViewExpTag.completedPxView", String.valueOf(pOrdVis.failureCount));

    // reorder the substitute views by their order number
    reorderPxViews(cx);
  }

  public void doValidate(Context cx)
  {
    // Validation runs as a separate job; the notification raised here holds the submitted job's
    // ord and does not wait for the job to finish.
    new BJobNotification(new BPxViewTagValidationJob(this).submit(cx)).raise(false);
  }

  /**
   * This method returns a File object, representing the file to export
   */
  public BIFile startProcessPx(IPxOrdVisitor ordVisitor)
    throws Exception
  {
    // The Px file ord is resolved relative to this tag.
    BIFile pxFile = (BIFile)findPxView().getPxFile().get(this);

    PxDecoder p = new PxDecoder(pxFile);
    BWidget rootWidget = p.decodeDocument();
    // The decoder is closed only when decoding succeeds; if decodeDocument throws, close is not
    // reached.
    p.close();
    processPx(rootWidget, ordVisitor, getSubstituteOverrideOrds());

    return pxFile;
  }

  private BPxView findPxView()
    throws Exception
  {
    if (getPxView().length() == 0)
      throw new ExportTagException("pxViewExpTag.noPxViewSelected");

    // The view is looked up by slot name on the parent. Empty, missing and wrong-typed names each
    // raise their own ExportTagException.
    BValue found = ((BComponent)getParent()).get(getPxView());
    if (found == null)
      throw new ExportTagException("pxViewExpTag.noPxView", getPxView().toString());
    if (!found.getType().is(BPxView.TYPE))
      throw new ExportTagException("pxViewExpTag.pxViewPropNoType", found.getType().toString());

    return (BPxView)found;
  }

  /**
   * Recursively walks the properties of a Px document and passes every ord found
   * in Px includes, images, brushes, simple maps, ord lists and ords to the visitor.
   * Included Px files are decoded and walked as well.
   */
  private void processPx(BComplex component, IPxOrdVisitor ordVisitor, BSimpleMap substituteOverrideOrds)
    throws Exception
  {
    Property[] props = component.getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      BValue value = component.get(props[i]);
      //If we have a px include that is always a px file
      if ( value instanceof BPxInclude )
      {
        BPxInclude pxInclude = (BPxInclude)value;
        BOrd pxFileOrd = pxInclude.getOrd();
        // A null include ord is not followed, but the include's bindings are still walked below.
        if ( !pxFileOrd.isNull() )
        {
          //REMAP the ord file to our substitute
          processOrdInPx(pxInclude, props[i], pxFileOrd, ordVisitor, substituteOverrideOrds);
          //Process the included px file
          BIFile pxFile = (BIFile)pxFileOrd.get(this);

          PxDecoder p = new PxDecoder(pxFile);
          BWidget rootWidget = p.decodeDocument();
          p.close();

          //If there are variables for the included px then we must substitute the ORDs
          if ( !pxInclude.getVariables().isNull() )
          {
            // Apply the variables to the new root widget
            loadPxVariables(rootWidget, pxInclude.getVariables());
          }
          processPx(rootWidget, ordVisitor, substituteOverrideOrds);
        }
        BBinding[] bindings = pxInclude.getBindings();
        for (int j = 0; j < bindings.length; j++)
          processPx(bindings[j], ordVisitor, substituteOverrideOrds);
      }
      else if (value instanceof BComplex)
      {
        // Any other complex value is walked recursively, which is how nested widgets and bindings
        // are reached.
        processPx(value.asComplex(), ordVisitor, substituteOverrideOrds);
      }
      //An image, or a brush that may paint an image
      else if ( value instanceof BImage || value instanceof BBrush)
      {
        BImage myImage = null;
        if (value instanceof BBrush)
        {
          BBrush.Paint p = ((BBrush)value).getPaint();
          // Only brushes that paint an image carry ords; colour and gradient brushes are skipped.
          if (p != null && p instanceof BBrush.Image)
            myImage = ((BBrush.Image)p).getImage();
        }
        else
        {
          myImage = (BImage)value;
        }
        if (myImage != null)
        {
          processImageInPx(component, props[i], myImage, ordVisitor, substituteOverrideOrds);
        }
      }
      // it may be referencing a BImage
      else if ( value instanceof BNumericToSimpleMap || value instanceof BEnumToSimpleMap )
      {
        BSimple mapDefault = null;
        Array values = new Array(BSimple.class);
        if (value instanceof BNumericToSimpleMap)
        {
          BNumericToSimpleMap temp = (BNumericToSimpleMap)value;
          mapDefault = temp.getDefault();
          values.addAll(temp.getValues());
        }
        else if (value instanceof BEnumToSimpleMap)
        {
          BEnumToSimpleMap temp = (BEnumToSimpleMap)value;
          mapDefault = temp.getDefault();
          values.addAll(temp.getValues());
        }
        // Only map entries that are images are kept, since other simple values carry no ords.
        Array bimages = values.filter(new IFilter()
        {
          public boolean accept(Object img)
          {
            return img instanceof BImage;
          }
        });
        // The map default is checked on its own, because it is not among the values returned by
        // getValues.
        if ( mapDefault != null && mapDefault instanceof BImage )
        {
          processImageInPx(component, props[i], (BImage)mapDefault, ordVisitor, substituteOverrideOrds);
        }
        for (int j = 0; j < bimages.size(); j++)
        {
          processImageInPx(component, props[i], (BImage)bimages.get(j), ordVisitor, substituteOverrideOrds);
        }
      }
      else if ( value instanceof BOrdList ) //process an ord list
      {
        BOrdList ordList = (BOrdList)value;
        // This compares the reference with the NULL constant; only that shared instance is
        // skipped.
        if (ordList != BOrdList.NULL)
        {
          BOrd[] ords = ordList.toArray();
          for (int j = 0; j < ords.length; j++)
          {
            processOrdInPx(component, props[i], ords[j], ordVisitor, substituteOverrideOrds);
          }
        }
      }
      else if ( value instanceof BOrd ) //process an ord
      {
        processOrdInPx(component, props[i], (BOrd)value, ordVisitor, substituteOverrideOrds);
      }
    }
  }

  private void processImageInPx(BComplex component, Property prop, BImage myImage, IPxOrdVisitor ordVisitor, BSimpleMap substituteOverrideOrds)
    throws Exception
  {
    BOrdList ordList = myImage.getOrdList();
    if (ordList == BOrdList.NULL) return;
    BOrd[] ords = ordList.toArray();
    for (int i = 0; i < ords.length; i++)
    {
      processOrdInPx(component,prop, ords[i], ordVisitor, substituteOverrideOrds);
    }
  }

  /**
   * Classifies an ord by its schemes and passes it to the matching visitor method.
   * <p>
   * DO NOT PROCESS LINKS that are specifically named ie. "hyperlink"
   */
  private void processOrdInPx(BComplex component, Property prop, BOrd ord, IPxOrdVisitor ordVisitor, BSimpleMap substituteOverrideOrds)
    throws Exception
  {
    if (ord.isNull())
    {
      return;
    }
    // Ords that still hold variables cannot be resolved here and are dropped without logging or
    // counting a failure.
    if (ord.hasVariables())
    {
      return;
    }
    if (!ordVisitor.handlePreprocessOrd(component,prop,ord))
    {
      return;
    }
    //Check to see if it needs to be overridden by our substitute ORD map
    BOrd overrideOrd = (BOrd)substituteOverrideOrds.get(ord);
    if ( overrideOrd != null )
    {
      ordVisitor.handleOverrideOrd(component,prop,ord,overrideOrd);
      return; // return after making the new substitution since this ord was found allready
    }
    // Matching is by property name only; any property named "hyperlink" goes to the hyperlink
    // handler without its scheme being checked.
    if (prop.getName().equals("hyperlink"))
    {
      ordVisitor.handleHyperlinkOrd(component,prop,ord);
    }
    else
    {
      //Find the kind of ord
      OrdQuery[] queries = ord.parse();
      // The result stays unknown if every query was skipped or none of the schemes matched.
      int ordType = unknown;
      int ordTypePos = -1;
      for(int i=0; i<queries.length; ++i)
      {
        // skip any logical names the ord may contain i.e. $station
        if (queries[i].isSession() || queries[i].isHost())
        {
          continue;
        }
        String scheme = queries[i].getScheme();
        if (scheme.equals("station"))
        {
          continue;
        }
        // Slot, handle and virtual queries mark the ord as virtual but the loop keeps going, so a
        // later file, module or history query in the same ord takes precedence.
        if (scheme.equals("slot") || scheme.equals("h") || scheme.equals("virtual"))
        {
          ordType = virt;
        }
        else if (scheme.equals("file"))
        {
          ordType = file;
          ordTypePos = i;
          break;
        }
        else if (scheme.equals("module"))
        {
          ordType = module;
          ordTypePos = i;
          break;
        }
        else if (scheme.equals("history"))
        {
          ordType = history;
          ordTypePos = i;
          break;
        }
      }
      // Dispatch the ord by its type
      if (ordType == virt)
      {
        ordVisitor.handleVirtualOrd(component,prop,ord);
      }
      else if (ordType == file)
      {
        ordVisitor.handleFileOrd(component,prop,ord,queries,ordTypePos);
      }
      else if (ordType == module)
      {
        ordVisitor.handleModuleOrd(component,prop,ord,queries,ordTypePos);
      }
      else if (ordType == history)
      {
        ordVisitor.handleHistoryOrd(component,prop,ord,queries,ordTypePos);
      }
      else
      {
        ordVisitor.handleUnknownOrd(component, prop, ord);
      }
    }
  }

  /**
   * Grab all sub properties of the export view and reorder them based on there order number.
   */
  private void reorderPxViews(Context cx)
  {
    // Only dynamic properties are reordered; frozen slots keep their places.
    Property[] allProps = getTargetParent().getDynamicPropertiesArray();
    Array basicProps = new Array(Property.class);
    Array viewProps = new Array(Property.class);
    for (int i = 0; i < allProps.length; i++)
    {
      if (allProps[i].getType().is(BSubstitutePxView.TYPE))
      {
        viewProps.add(allProps[i]);
      }
      else
      {
        basicProps.add(allProps[i]);
      }
    }
    //Add the view properties to the top of the properties array
    Iterator iter = viewProps.sort(new ViewOrderComparator(getTargetParent())).iterator();
    while ( iter.hasNext() )
    {
      // Each view is inserted at index 0, so the ascending sorted list ends up reversed. Views
      // with the highest order number come first, followed by all other properties in their
      // original order.
      basicProps.add(0, iter.next());
    }
    try
    {
      // Reorder failures are ignored, so a failed reorder leaves the existing order in place and
      // the join still completes.
      getTargetParent().reorder((Property[])basicProps.trim(), cx);
    }
    catch (Exception e)
    {

    }
  }

  private static class ViewOrderComparator
    implements Comparator
  {
    private BComponent comp;

    ViewOrderComparator(BComponent comp)
    {
      this.comp = comp;
    }
    /**
     * Compare the order number of the two views that the properties represent.
     *
     * @param o first view property
     * @param o1 second view property
     *
     * @return if (o.orderNum = o1.orderNum ) 0 :  (o.orderNum < o1.orderNum) -1 : 1
     */
    public int compare(Object o, Object o1)
    {
      Property pO = (Property)o;
      Property pO1 = (Property)o1;
      BSubstitutePxView vO = (BSubstitutePxView)comp.get(pO);
      BSubstitutePxView vO1 = (BSubstitutePxView)comp.get(pO1);
      // Views with equal order numbers compare equal, so their relative order comes from the sort
      // rather than from this comparator.
      if (vO.getOrderNumber() == vO1.getOrderNumber())
        return 0;
      if (vO.getOrderNumber() > vO1.getOrderNumber())
        return 1;
      return -1;
    }
  }

  public String getDefaultFileImportName()
  {
    StringBuffer filename = new StringBuffer();
    filename.append(getParent().getName());
    filename.append("_");
    filename.append(getPxView());
    filename.append("_");
    filename.append("Import");
    return filename.toString();
  }

/////////////////////////////////////////////////////////////////
// Visitor Interface
/////////////////////////////////////////////////////////////////

  public interface IPxOrdVisitor
  {
    /**
     * Called first for every ord.
     * <pre>
     * If this method returns true the ord is processed further
     * If this method returns false we will not call any other handle*
     *  methods
     * </pre>
     * @param component property root
     * @param prop property root
     * @param ord ord to check
     * @return if we are allowed to process this ord.
     */
    public boolean handlePreprocessOrd(BComplex component, Property prop, BOrd ord)
      throws Exception;

    /**
     * The ord is a virtual.
     *
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     */
    public void handleVirtualOrd(BComplex component, Property prop, BOrd ord)
      throws Exception;

    /**
     * The ord is has a hyperlink property.
     *
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     */
    public void handleHyperlinkOrd(BComplex component, Property prop, BOrd ord)
      throws Exception;

    /**
     * The ord has a file query
     * <pre>
     *   Example File = ord with file query
     *   file:^Media/wb/b01
     * </pre>
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     * @param queries of ord
     * @param queryPosition of the file query
     */
    public void handleFileOrd(BComplex component, Property prop, BOrd ord,
                              OrdQuery[] queries, int queryPosition)
      throws Exception;

    /**
     * The ord has a module query
     * <pre>
     *   Example = ord with module query
     *   module://wb/b01
     * </pre>
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     * @param queries of ord
     * @param queryPosition of the module query
     */
    public void handleModuleOrd(BComplex component, Property prop, BOrd ord,
                                OrdQuery[] queries, int queryPosition)
      throws Exception;

    /**
     * The ord is has a history query
     *
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     * @param ordQueries of ord
     * @param queryPosition of history query
     */
    public void handleHistoryOrd(BComplex component, Property prop, BOrd ord,
                                 OrdQuery[] ordQueries, int queryPosition)
      throws Exception;

    /**
     * The ord has a scheme which doesn't match any known schemes
     *
     * @param component property root
     * @param prop Offending Property
     * @param ord Offending Ord
     */
    public void handleUnknownOrd(BComplex component, Property prop, BOrd ord)
      throws Exception;

    /**
     * Replace this {@code ord} with another {@code BOrd} from the substitute override ords.
     *
     * @param component property root, the parent of {@code prop}
     * @param prop Property of the Offending ord
     * @param ord Offending Ord
     * @param otherOrd ord to use in place of {@code ord}
     */
    public void handleOverrideOrd(BComplex component, Property prop,
                                BOrd ord, BOrd otherOrd)
      throws Exception;
  }

  /**
   * PxOrdVisitor collects the substitute ords and the files to import for a Px document.
   */
  private final class PxOrdVisitor implements IPxOrdVisitor
  {
    private Map ordMap;
    private Map ordFileMap;
    // each processed virtual ord is added to this base to hold all the virtual components
    private BOrd virtualBaseOrd;
    private BJob job;
    private String stationName;
    // for resolving the virtual components
    private BComponent base;
    // counts ords that could not be processed
    private int failureCount;

    public boolean handlePreprocessOrd(BComplex component, Property prop, BOrd ord)
        throws Exception
    {
      boolean doProcess = false;
      // An ord that already has a substitute is skipped, so the same ord found many times in a Px
      // document is resolved and logged only once. Ords whose handling failed or produced no
      // substitute are not in the map and are handled again each time they appear.
      if ( ordMap.get(ord) == null )
      {
        doProcess = true;
      }
      return doProcess;
    }

    public void handleVirtualOrd(BComplex component, Property prop, BOrd ord)
        throws Exception
    {
      BOrd substituteOrd = null;
      try
      {
        //If it is a slot or a ds ord then resolve it and build the necessary virtuals
        substituteOrd = BOrd.make(virtualBaseOrd,
                                  NiagaraVirtualUtil.convertOrdTargetToClientVirtual(ord.resolve(base)));
        // The substitute points under the station's virtual base, at the client virtual path of
        // the component that the ord resolves to from the root view.
        ordMap.put(ord, substituteOrd);
      }
      catch (Exception ex)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveOrd", ord.toString(), ex);
      }
    }

    public void handleHyperlinkOrd(BComplex component, Property prop, BOrd ord)
        throws Exception
    {
      // hyperlinks are left unchanged
    }

    public void handleFileOrd(BComplex component, Property prop, BOrd ord,
                              OrdQuery[] queries, int queryPosition)
        throws Exception
    {
      try
      {
        // The full ord is resolved first, so an unresolvable ord fails here and is logged before
        // any substitute is built.
        ord.resolve(base);
        //Resolve a File from the Media directory or the supervisors directory
        BIFile ordVirtualFile = (BIFile)BOrd.make(queries[queryPosition]).get(base);

        //Create a substitution ord for the Media file
        OrdVariableProcessor varProcessor = new OrdVariableProcessor();
        varProcessor.add(new OrdVariableProcessor.Replace("stationName", "/"+stationName));
        varProcessor.add(new BFileImportTag.CurrentLocationHandler(ordVirtualFile));
        BOrd ordMediaPathOrd =
          BOrd.make(varProcessor.process(getSupervisorPxFileMediaDirectory()).toString() +
                    "/" + ordVirtualFile.getFileName());

        // The media directory ord is parsed and its first query taken as a FilePath; this throws
        // ClassCastException if that directory does not start with a file query, which is caught
        // below and counted as a failure.
        queries[queryPosition] = (FilePath)ordMediaPathOrd.parse()[0];
        // The queries array passed in is the one parsed by processOrdInPx, so replacing the file
        // query in place keeps any host, session or station queries in front of it unchanged.
        BOrd fileSubstitute = BOrd.make(queries);

        //Add in the ord file map for later export
        ordFileMap.put(fileSubstitute, BOrd.make(ordVirtualFile.getFilePath()));

        // Only ords that actually change are put in the substitute map; the file itself is still
        // recorded for import above, even when its ord stays the same.
        if (!ord.equals(fileSubstitute))
        {
          ordMap.put(ord, fileSubstitute);
        }

      }
      catch (Exception ex)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveFileOrd", ord.toString(), ex);
      }
    }

    public void handleModuleOrd(BComplex component, Property prop, BOrd ord,
                                OrdQuery[] queries, int queryPosition)
        throws Exception
    {
      try
      {
        // resolve so we can test the ord
        ord.resolve();
      }
      catch (Exception ex)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveModuleOrd", ord.toString(), ex);
      }
    }

    public void handleHistoryOrd(BComplex component, Property prop, BOrd ord,
                                 OrdQuery[] queries, int queryPosition)
        throws Exception
    {
      try
      {
        ord.resolve(base);
        HistoryQuery hq = (HistoryQuery)queries[queryPosition];
        // Only history queries with the ^ device are rewritten; histories that name a device are
        // left as they are and get no entry in the substitute map.
        if (hq.getDeviceName().equals("^"))
        {
          // replace the ^ device with @ so the query
          // becomes a local history query, e.g. history:@Zone1
          queries[queryPosition] = new HistoryQuery("@"+hq.getHistoryName());
          BOrd further = BOrd.make(queries);
          // The substitute is recorded only when the rebuilt ord differs from the original.
          if (!ord.equals(further))
          {
            ordMap.put(ord, further);
          }
        }
      }
      catch (Exception ex)
      {
        failureCount++;
        job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.couldNotResolveHistoryOrd", ord.toString(), ex);
      }
    }

    public void handleUnknownOrd(BComplex component, Property prop, BOrd ord)
        throws Exception
    {
      // Unknown ords are kept unchanged in the Px but counted as failures in the completion
      // message.
      failureCount++;
      job.log().failed(getType().getModule().getModuleName(), "pxViewExpTag.ordNotSupported", ord.toString());
    }

    public void handleOverrideOrd(BComplex component, Property prop,
                                  BOrd orgOrd,
                                  BOrd mappedOrd) throws Exception
    {
      // A substitute that was already recorded is kept, so an override never replaces an earlier
      // entry for the same ord.
      if ( ordMap.get(orgOrd) == null )
      {
        ordMap.put(orgOrd, mappedOrd);
      }
    }

    private final Map getOrdMap()
    {
      return ordMap;
    }

    private final Map getOrdFileMap()
    {
      return ordFileMap;
    }

    private final BOrd[] getSupFileOrds()
    {
      Set set = ordFileMap.keySet();
      // Returns the imported files' target ords, in the order they were first recorded.
      return (BOrd[])set.toArray(new BOrd[ordFileMap.size()]);
    }

    private final void init()
    {
      // Linked maps keep first-seen order, so the substitute map and the import file list follow
      // the order in which the document was walked.
      ordMap = new LinkedHashMap();
      ordFileMap = new LinkedHashMap();
      failureCount = 0;
    }
    //Visitor for processing ords
    PxOrdVisitor(BOrd virtualBaseOrd, BJob job, String stationName, BComponent base)
    {
      init();
      this.virtualBaseOrd = virtualBaseOrd;
      this.job = job;
      this.stationName = stationName;
      this.base = base;
    }
  }

  /**
   * Recursively substitutes the given variables into every ord property
   * of the component and its child components.
   *
   * @param component properties root
   * @param variables the variables to substitute
   * @throws Exception
   */
  static final void loadPxVariables(BComponent component, BFacets variables)
    throws Exception
  {
    // Only ords set directly on the component and its child components are changed; ords inside
    // non-component structs are not reached.
    if (component == null) return;
    Property[] props = component.getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      BValue value = component.get(props[i]);
      if ( value instanceof BOrd )
      {
        BOrd o = (BOrd)value;
        // The substituted ord is written back onto the decoded widget, which is only used in
        // memory for this walk.
        o = o.substitute(variables);
        component.set(props[i],o);
      }
    }
    BComponent[] childComps = component.getChildComponents();
    for (int i = 0; i < childComps.length; i++)
    {
      loadPxVariables(childComps[i],variables);
    }
  }

  private static final int unknown=0, virt = 1, file=2, module=3, history=4;

}
