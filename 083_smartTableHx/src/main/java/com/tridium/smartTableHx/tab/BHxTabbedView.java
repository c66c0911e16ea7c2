package com.tridium.smartTableHx.tab;

import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.ErrorDialog;
import com.tridium.smartTableHx.IValidator;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * This is a base class which is an Hx view that handles a list of tabs. If the
 * view associated with a tab is an IValidator it will be validated prior to saving 
 */
public abstract class BHxTabbedView
	extends BHxView
{
	public static final Type TYPE = Sys.loadType(BHxTabbedView.class);
	public Type getType()
	{
		return TYPE;
	}
	
	/** Construct a tabbed Hx view.  This registers the Save command handler for you. */
	public BHxTabbedView()
	{
		// Save is registered in the constructor so its events are routed before the first render.
		// The same instance is returned by getButtonCommands and refreshed in saved().
		registerEvent(save = new Save(this));
		lex = Lexicon.make(BHxTabbedView.class);
	}
	
	/**
	 * Return a list of tabs to display in this view.  This is abstract - you must override
	 * this method to return your list of tabs.
	 */
	public abstract Tab [] getTabs(HxOp hxOp)
		throws Exception;
	
	/**
	 * Get the object bound to a default PropertyTab that handles object properties.  This implementation
	 * returns null.
	 */
	public BObject getPropertyObject(HxOp hxOp)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Return a PropertyTab object to use to handle object properties.  This implementation invokes
	 * getPropertyObject(); if that object is not null, the PropertyTab's op is bound to it.
	 * The title is the lexicon entry "&lt;typeName&gt;.propTabName" of the viewed object's type,
	 * defaulting to that type's display name.  Override this method if you wish the PropertyTab
	 * to have a specific title or if you wish to use a completely different PropertyTab implementation.
	 */
	public PropertyTab getPropertyTab(HxOp hxOp)
		throws Exception
	{
		// The op passed to getPropertyObject is a "prop" child of hxOp. If that call returns an
		// object, the op is rebuilt and bound to that object instead.
		HxOp op = (HxOp)hxOp.make("prop",hxOp);
		BObject propObject = getPropertyObject(op);
		if (propObject != null)
			op = (HxOp)hxOp.make("prop", propObject,null);
		// The read-only state is copied from the parent op, so the property tab never becomes
		// editable on a read-only view.
		SmartCommand.matchReadonly(op,hxOp);
		Lexicon lex = Lexicon.make(getType().getTypeSpec().getModuleName());
	// The lexicon is the concrete view type's module, but the key and the fallback come from the
	// viewed object's type.
	String title = lex.get(hxOp.get().getType().getTypeSpec().getTypeName()+".propTabName", hxOp.get().getType().getDisplayName(hxOp));
		return new PropertyTab(BHxFieldSheet.INSTANCE,title,op);
	}
		
	/** Override to set your buttons at the bottom of the form.  This implementation sets the Save command. */
	public SmartCommand [] getButtonCommands(HxOp hxOp)
	{
		return new SmartCommand[] 
			{ save };
	}
	
	/**
	 * Write the tab resources.  This adds the tab css and javascript to the HTML page.
	 */
	public static void writeResources(HxOp hxOp)
		throws Exception
	{
		hxOp.addJavaScript("module://smartTableHx/rc/tab.js");
		hxOp.addStyleSheet("module://smartTableHx/rc/smartTable.css");
		hxOp.addJavaScript("module://smartTableHx/rc/smartTable.js");
	}
	
	/**
	 * Returns the page title to use for this HX page.  This implementation
	 * returns the nav display name of the object if it is a BINavNode,
	 * otherwise its toString() value.
	 */
	public String getPageTitle(HxOp hxOp)
		throws Exception
	{
		BObject bObject = (BObject)hxOp.get();

		String s = bObject.toString(hxOp);

		if (bObject instanceof BINavNode)
		{
			BINavNode node = (BINavNode)bObject;
			s = node.getNavDisplayName(hxOp);
		}
		
		return s;
	}
	
	/**
	 * Returns the view title location to use for this HX page.  This
	 * implementation returns the viewType displayName.
	 */
	public String getViewPageTitle(HxOp hxOp)
		throws Exception
	{
		return getType().getDisplayName(hxOp);
	}

	/**
	 * Write the header (title) bar for this view.  This implementation writes
	 * the getPageTitle() value with the getButtonCommands() buttons.
	 * If hasHeader(hxOp) returns true, this method does nothing.
	 */
	public void writeHeader(HxOp hxOp)
		throws Exception
	{
		// The default header is skipped when the noHeader facet is true, which leaves room for a
		// custom header.
		if (!hasHeader(hxOp))
			HxTabUtil.writeHeader(getPageTitle(hxOp), getButtonCommands(hxOp), hxOp);
	}
	
	/**
	 * Render the tabbed view.
	 */
	public void write(HxOp hxOp)
		throws Exception
	{
		HtmlWriter w = hxOp.getHtmlWriter();
		// Resources and the header are written before the tab markup.
		writeResources(hxOp);
		writeHeader(hxOp);
		Tab [] tabs = getTabs(hxOp);
		// startTabs returns the index of the tab to show selected. Every tab is still written, and
		// only that one is marked selected.
		int indx = HxTabUtil.startTabs(tabs, hxOp);
		for(int i=0; i<tabs.length; i++)
		{
			Tab tab = tabs[i];
			boolean selected = indx == i;
			HxTabUtil.startTab(tab, selected, tabs.length, w, hxOp);
			tab.write();
			HxTabUtil.endTab(w, hxOp);
		}	
		HxTabUtil.endTabs(w, hxOp);
	}
	
	/**
	 * Save this view's contents.  This implementation first invokes validate()
	 * on any internal view of a Tab that implements IValidator.  If this
	 * step succeeds, each Tab is saved.
	 * <p>
	 * If there is a PropertyTab, save() returns the object returned by its save().
	 * Otherwise save() returns the value of the hxOp's object.
	 */
	public BObject save(HxOp hxOp)
		throws Exception
	{
		BObject s = (BObject)hxOp.get();
		Tab [] tabs = getTabs(hxOp);
		for(int i=0; i<tabs.length; i++)
		{
			// Every tab is validated before any tab is saved, so one failing validator leaves all
			// tabs unsaved. On failure a script call marks that tab's label, and the exception is
			// rethrown so the Save command can report it.
			try { if (tabs[i].view instanceof IValidator) ((IValidator)tabs[i].view).validate(tabs[i].op); }
			catch (Exception e)
			{
				// The element id is "label" plus the slot-escaped tab title, scoped to this op, so
				// it depends on tab titles being distinct.
				hxOp.getHtmlWriter().w("tab.exception('" + hxOp.scope("label"+SlotPath.escape(tabs[i].title)) + "');"); 
				throw e;
			}
		}
		// Tabs are saved in array order, and the first exception stops the loop. Tabs saved before
		// it stay saved.
		for(int i=0; i<tabs.length; i++)
		{
			
			try { BObject t;
				// If there are several PropertyTabs, the result of the last one is returned.
				t = tabs[i].save(); if (tabs[i] instanceof BHxTabbedView.PropertyTab) s = t; }
			catch (Exception e)
			{
				hxOp.getHtmlWriter().w("tab.exception('" + hxOp.scope("label"+SlotPath.escape(tabs[i].title)) + "');"); 
				throw e;
			}
		}
		return s;
	}
	
	/** Process user events by invoking the Tab.process() method for each tab. */
	public boolean process(HxOp hxOp)
		throws Exception
	{
		// Handlers are tried in order: the superclass, then each tab, then each button. The first
		// one that returns true ends processing.
		if (super.process(hxOp))
			return true;
		BObject object = hxOp.get();
		
		Tab [] tabs = getTabs(hxOp);
		for(int i=0; i<tabs.length; i++)
			if (tabs[i].process())
				return true;
		
		SmartCommand [] cmds = getButtonCommands(hxOp);
		for(int i=0; i<cmds.length; ++i)
			if (cmds[i].process(hxOp))
				return true;
		
		return false;
	}
	
	/** Update dynamic elements of this view.  This calls update on 
	 * each Tab in this view and on each button command. */
	public void update(HxOp hxOp)
		throws Exception
	{
		super.update(hxOp);
		BObject object = hxOp.get();
		
		Tab [] tabs = getTabs(hxOp);
		for(int i=0; i<tabs.length; i++)
			tabs[i].update();
			
		SmartCommand [] cmds = getButtonCommands(hxOp);
		for(int i=0; i<cmds.length; ++i)
			cmds[i].update(hxOp);
	}

	/**
	 * Return a message which indicates that the user wishes to save this
	 * view.  If non-null is returned, the user must confirm this message
	 * before any save operation will complete.  This implementation
	 * always returns null.
	 */
	public String getSaveConfirmMessage(HxOp hxOp)
		throws Exception
	{
		return null;
	}
	
	/**
	 * This method is called after all tabs have been saved.  This may
	 * be used to perform additional work after a tabbed view's model
	 * has been saved.  This implementation refreshes the state of
	 * the save command.
	 */
	public void saved(HxOp hxOp)
		throws Exception
	{
		save.refresh(hxOp);
	}
	
/////////////////////////////////////////////////////////////////
// Save Command 
/////////////////////////////////////////////////////////////////	
	
	public class Save
		extends SaveCommand
	{
		public Save(BHxView view) 
		{ 
			super(view); 
		}
		
		/**
		 * Return true.  This command is register for all input events
		 * on the page
		 */
		public boolean registerOnAllInputs()
		{
			return true;
		}
		
		/**
		 * Return the getSaveConfirmMessage() value.  Your application
		 * determine whether this case requires a confirmation 
		 * message or not.
		 */
		public String getConfirmMessage(HxOp hxOp)
			throws Exception
		{
			return owner.getSaveConfirmMessage(hxOp);
		}
	
		/** Save the contents of this view. */
		public void onHandle(HxOp hxOp)
			throws Exception
		{
			try
			{
				// saved() runs only when save() returned without throwing.
				BObject k = owner.save(hxOp);
				owner.saved(hxOp);
			}
			catch(CannotSaveException e)
			{
				// A CannotSaveException puts the client back into the pending state without
				// opening a dialog. Any other exception also opens an ErrorDialog.
				hxOp.getHtmlWriter().w("save.pending();");
				e.printStackTrace();
			}
			catch(Exception e)
			{
				hxOp.getHtmlWriter().w("save.pending();");
				new ErrorDialog("Cannot Save", this, e).open(hxOp);
				e.printStackTrace();
			}			
		}

		/**
		 * The outer view is captured so save, saved and the confirm message dispatch to the
		 * concrete subclass.
		 */
		final BHxTabbedView owner = BHxTabbedView.this;
	}

	/** Return the facets used for the default tab when adding.  This implementation returns defaultPropertyTab. */
	public BFacets getDefaultAddTabFacets(HxOp hxOp)
	{
		return defaultPropertyTab;
	}
	
	/**
	 * A Tab adapter for a PropertyTab.  An application only needs to
	 * override BHxTabbedView.getPropertyObject().
	 */
	public class PropertyTab
		extends Tab
	{

		public PropertyTab(BHxView view, HxOp op)
		{
			super(view,"",op);
		}
		
		public PropertyTab(BHxView view, String title, HxOp op)
		{
			super(view,title,op);
		}
				
		public PropertyTab(BHxView view, String title, HxOp op, HxOp oldOp)
		{
			super(view,title,op,oldOp);
		}
				
		final BHxTabbedView owner = BHxTabbedView.this;
	}
	
	
/////////////////////////////////////////////////////////////////
// RecursivePropertyTab 
/////////////////////////////////////////////////////////////////	
	
	/**
	 * A RecursivePropertyTab is a Tab which has a root PropertyTab
	 * but also will contain a second Tab (second child).
	 */
	public class RecursivePropertyTab
		extends PropertyTab
	{
		public RecursivePropertyTab(PropertyTab parent, Tab child)
		
		{
			super(parent.view,parent.title, parent.op);
			extraTab = child;
		}

		public void write()
			throws Exception
		{
			// noTableStart keeps both tabs from opening their own table, so their rows share the
			// single table written here.
			op.mergeFacets(BHxFieldSheet.noTableStart);
			extraTab.op.mergeFacets(BHxFieldSheet.noTableStart);
			
			op.getHtmlWriter().w("<table>");	
			super.write();
			extraTab.write();
			op.getHtmlWriter().w("</table>");		
		}
		
		public boolean process()
			throws Exception
		{
			// The extra tab is processed only if the root property tab did not handle the event.
			boolean x = super.process() ||
				extraTab.process();
			return x;
		}

		final BHxTabbedView owner = BHxTabbedView.this;
		public Tab extraTab;
	}

/////////////////////////////////////////////////////////////////
// Utilities
/////////////////////////////////////////////////////////////////	
	/**
	 * Static function to test whether you wish to have a different header than that provided
	 * by this class.  Returns true if the facet "noHeader" has been set to equal true.  You
	 * should test this boolean if you wish to override the writeHeader(hxOp) method in 
	 * order to avoid calling this framework classes writeHeader().
	 */
	public static boolean hasHeader(HxOp hxOp)
	{
		boolean hasHeader = false;
		
		// With no facets, the result is false. True means the noHeader facet is set to true.
		if (hxOp.getFacets()!=null)
			hasHeader = hxOp.getFacets().getb(NO_HEADER,false);
		
		return hasHeader; 
			
	}
	
	public static int getDefaultTabIndex(Tab [] tabs, HxOp hxOp)
	{
		String defaultTabName = null;
		
		// First look to the query for a defaultTab parameter
		if (hxOp.getPath().length()==0)
			defaultTabName = HxTabUtil.getParam(hxOp.getViewQuery(),DEFAULT_TAB);		

		for (int i = 0; i<tabs.length; i++)
		{
			Tab t = tabs[i];

			// When a query tab name is given, the facets are never consulted. If no escaped title
			// matches, the loop falls through to index 0.
			if (defaultTabName!=null)
			{
				if  (t.title!=null)
				{
					if (SlotPath.escape(t.title).equals(defaultTabName))
						return i;
				}				
			}
			else 
				// Then test the facets
					
				if (hxOp.getFacets().gets(DEFAULT_TAB,FIRST_TAB).equals(PROPERTY_TAB) &&
					(t instanceof PropertyTab))
					return i;
				else
					if (!hxOp.getFacets().gets(DEFAULT_TAB,FIRST_TAB).equals(FIRST_TAB) &&
						(t.view.getType().getTypeSpec().toString().equals(hxOp.getFacets().gets(DEFAULT_TAB,null))))
						return i;
		}
		return 0;
	}
	
	/**
	 * Utility method to return a facet which sets the defaultTab to present on the view.
	 * The value of defaultTab match the toString() description of the view type for this
	 * view.
	 */
	public static BFacets getDefaultViewTab(BTypeSpec spec, HxOp op)
	{
		// The facet value is spec.toString(). getDefaultTabIndex compares it with each tab view's
		// type spec string.
		return BFacets.make(DEFAULT_TAB,spec.toString());
	}
	
	protected SmartCommand save;
	private Lexicon lex;
	
	public static final String DEFAULT_TAB = "defaultTab";
	
	public static final String PROPERTY_TAB = "propertyTab";
	
	public static final String FIRST_TAB = "firstTab";

	public static final String TYPE_TAB = "typeTab";
	
	public static final String NO_HEADER = "noHeader";

	public static final BFacets noHeader = BFacets.make(NO_HEADER,true);
	
	public static final BFacets defaultFirstTab = BFacets.make(DEFAULT_TAB,FIRST_TAB);
	
	public static final BFacets defaultPropertyTab = BFacets.make(DEFAULT_TAB,PROPERTY_TAB);

}
