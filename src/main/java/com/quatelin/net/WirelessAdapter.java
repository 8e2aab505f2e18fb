package com.quatelin.net;

import java.util.List;

/**
 * A wireless network adapter and the networks it can currently see.
 */
public interface WirelessAdapter
{
	List<WirelessNetwork> getAvailableNetworks() throws Exception;
}
