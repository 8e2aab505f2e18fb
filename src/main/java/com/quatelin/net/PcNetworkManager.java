package com.quatelin.net;

/**
 * The network manager of desktop systems (Windows and Mac), which NetworkManager.getInstance loads
 * by name. It uses the base class's Java networking as it is.
 */
public class PcNetworkManager extends NetworkManager
{
	public PcNetworkManager()
	{
		super();
	}
}
