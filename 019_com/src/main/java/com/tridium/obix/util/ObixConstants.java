package com.tridium.obix.util;

/**
 * ObixConstants holds the names of the oBIX protocol that the server's
 * encoders share.
 */
public interface ObixConstants
{
}
