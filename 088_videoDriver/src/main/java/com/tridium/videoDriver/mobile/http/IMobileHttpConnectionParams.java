/*
 * Marks HTTP connection parameters and adds nothing to the shared mobile parameters.
 */
package com.tridium.videoDriver.mobile.http;

import com.tridium.videoDriver.mobile.IMobileConnectionParams;

public interface IMobileHttpConnectionParams extends IMobileConnectionParams
{
}
