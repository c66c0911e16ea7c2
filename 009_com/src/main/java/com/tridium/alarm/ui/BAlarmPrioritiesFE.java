/*
 * Edits a BAlarmPriorities value as four integer text fields, one each for the offnormal, fault,
 * normal and alert transitions. In editable mode, the field pane is built lazily on the first load
 * after construction or after a read-only change. Each load fills the fields from the value, and a
 * save parses them back into a new BAlarmPriorities. In read-only mode, a single text field shows
 * the value's toString instead. Typing in a field marks the editor modified, and a field's
 * actionPerformed fires the editor's own actionPerformed.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BAlarmPrioritiesFE
	extends BWbFieldEditor
{

//	////////////////////////////////////////////////////////////////
//	// Fields
//	////////////////////////////////////////////////////////////////

	private boolean init = false;
	
	/**
	 * These fields stay null until initUi runs. init records whether it has run, and doSetReadonly
	 * clears it so the next editable load rebuilds the fields.
	 */
	private BTextField offnormal;
	private BTextField fault;
	private BTextField normal;
	private BTextField alert;

	private BAlarmPriorities priorities;
	
	/**
	 * The labels are the tags that BAlarmTransitionBits.DEFAULT gives for bits 1, 2, 4 and 8, one
	 * label per field.
	 */
	static final String offnormalText = BAlarmTransitionBits.DEFAULT.getTag( 1 );
	static final String faultText = BAlarmTransitionBits.DEFAULT.getTag( 2 );
	static final String normalText = BAlarmTransitionBits.DEFAULT.getTag( 4 );
	static final String alertText = BAlarmTransitionBits.DEFAULT.getTag( 8 );

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * BAlarmPrioritiesFE type.
 */
 public Type getType() { return TYPE; }
 public static final Type TYPE = Sys.loadType(BAlarmPrioritiesFE.class);

	////////////////////////////////////////////////////////////////
	// loading and saving
	////////////////////////////////////////////////////////////////

	protected void doSetReadonly(boolean v)
	{
		init = false;
		// Only the read-only case replaces the content here. Because init is now false, initUi
		// rebuilds the editable pane on the next load.
		if( v )
		{
			BTextField field = new BTextField( "", 40, false );
			setContent( field );
		}
	}

	protected void doLoadValue(BObject obj, Context cx)
	{
		BAlarmPriorities prior = (BAlarmPriorities)obj;

		// This cast needs the single text field that doSetReadonly(true) installed.
		if( isReadonly() )
			( ( BTextField )getContent() ).setText( obj.toString() );
		else
		{
			// initUi must run before the setText calls, since the fields are null until it builds
			// them.
			if( !init )
				initUi();

			offnormal.setText( Integer.toString( prior.getToOffnormal() ) );
			fault.setText( Integer.toString( prior.getToFault() ) );
			normal.setText( Integer.toString( prior.getToNormal() ) );
			alert.setText( Integer.toString( prior.getToAlert() ) );

			// These links replace those of the last load.
			if( get( "lk4" ) != null ) for( int i = 4; i < 8; ++i ) remove( "lk" + i );
			linkTo( "lk4", offnormal, BTextField.actionPerformed, actionPerformed );
			linkTo( "lk5", fault, BTextField.actionPerformed, actionPerformed );
			linkTo( "lk6", normal, BTextField.actionPerformed, actionPerformed );
			linkTo( "lk7", alert, BTextField.actionPerformed, actionPerformed );
		}
	}

	protected BObject doSaveValue(BObject obj, Context cx )
	  throws CannotSaveException
	{
		// Parsing happens before the try, so text that is not an integer raises
		// NumberFormatException. Only an IllegalStateException from make becomes a
		// CannotSaveException.
		int o = Integer.parseInt( offnormal.getText() );
		int f = Integer.parseInt( fault.getText() );
		int n = Integer.parseInt( normal.getText() );
		int a = Integer.parseInt( alert.getText() );
		try
		{
	    	return BAlarmPriorities.make( o, f, n, a );
		}
		catch( IllegalStateException e )
		{
			throw new CannotSaveException( e.getMessage() );
		}
	}

	////////////////////////////////////////////////////////////////
	// UI
	////////////////////////////////////////////////////////////////

	private void initUi()
	{
		init = true;
		// Eight columns put the four label and field pairs on a single row.
		BGridPane pane = new BGridPane( 8 );
		pane.add( null, new BLabel(offnormalText), null );
		pane.add( "offNormal", offnormal = new BTextField( "", 5 ), null );
		pane.add( null, new BLabel(faultText), null );
		pane.add( "fault", fault = new BTextField( "", 5 ), null );
		pane.add( null, new BLabel(normalText), null );
		pane.add( "normal", normal = new BTextField( "", 5 ), null );
		pane.add( null, new BLabel(alertText), null );
		pane.add( "alert", alert = new BTextField( "", 5 ), null );
		setContent( pane );
		// Any typing in a field marks the editor modified; these links are made only once, when
		// the pane is built, in place of those of the fields an earlier build made.
		if( get( "lk0" ) != null ) for( int i = 0; i < 4; ++i ) remove( "lk" + i );
		linkTo( "lk0", offnormal, BTextField.textModified, setModified );
		linkTo( "lk1", fault, BTextField.textModified, setModified );
		linkTo( "lk2", normal, BTextField.textModified, setModified );
		linkTo( "lk3", alert, BTextField.textModified, setModified );
	}

}
