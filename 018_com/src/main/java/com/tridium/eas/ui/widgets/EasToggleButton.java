/*
 * A toggle button that uses an ImageIcon's description as its tooltip and reports 3-pixel insets
 * on every side.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class EasToggleButton extends JToggleButton
{
	public EasToggleButton(ResourceManager rm, int iconIndex, String description)
	{
		this( new ImageIcon( rm.getIconImage( iconIndex ), description ) );
	}

	public EasToggleButton(Icon icon)
	{
		super( icon );
		if( icon instanceof ImageIcon )
			setToolTipText( ((ImageIcon)icon).getDescription() );
	}

	public Insets getInsets()
	{
		// The Insets object is created once and the same instance is returned each time, so a
		// caller that changes it changes all later results.
		if( in == null )
			in = new Insets( 3, 3, 3, 3 );
		return in;
	}

	private Insets in;
}
