/*
 * A package-private holder for a BDatabaseMaintenance reference, set once in its constructor.
 */
package com.tridium.history.ui;

final class BDatabaseMaintenanceClosure
{
	final BDatabaseMaintenance owner;

	BDatabaseMaintenanceClosure(BDatabaseMaintenance owner)
	{
		this.owner = owner;
	}
}
