package com.tridium.platNrio;

/**
 * NrioConst holds what the IO board services share; the services name no member of it.
 */
public interface NrioConst
{
}
