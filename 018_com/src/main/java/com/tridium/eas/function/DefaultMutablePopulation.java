/*
 * Keeps the listener list for mutable populations and hands each change event to every registered
 * listener in order, unless a subclass has set holdEvents.
 */
package com.tridium.eas.function;

import java.util.Enumeration;
import java.util.Vector;

public abstract class DefaultMutablePopulation implements MutablePopulation
{

	public DefaultMutablePopulation()
	{
		listeners = new Vector();
	}

	public void addPopulationListener( PopulationListener l )
	{
		listeners.addElement( l );
	}

	public void removePopulationListener( PopulationListener l )
	{
		listeners.removeElement( l );
	}

	protected void firePopulationChanged( PopulationChangedEvent e )
	{
		// Held events are dropped, not queued, so a subclass that holds them must fire its own
		// event afterwards, as ListPopulation.addAll does.
		if ( holdEvents )
			return;

		for ( Enumeration el = listeners.elements(); el.hasMoreElements(); )
		{
			PopulationListener l = (PopulationListener)el.nextElement();
			l.populationChanged( e );
		}
	}

	protected void firePopulationChanged()
	{
		firePopulationChanged( new PopulationChangedEvent( this ) );
	}

	private Vector listeners;

	protected boolean holdEvents;
}
