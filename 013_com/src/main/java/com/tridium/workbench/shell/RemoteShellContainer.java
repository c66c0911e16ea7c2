package com.tridium.workbench.shell;


public interface RemoteShellContainer
{
}
