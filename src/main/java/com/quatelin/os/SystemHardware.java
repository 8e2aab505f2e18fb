package com.quatelin.os;

import com.quatelin.net.WirelessAdapter;

import java.util.List;

/**
 * The hardware of the running system, as its OS reports it.
 */
public interface SystemHardware
{
	List<WirelessAdapter> getWirelessAdapters() throws Exception;
}
