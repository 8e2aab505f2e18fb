package com.quatelin.mobile.social;

import java.util.List;

/**
 * Told when the cached path and contact lists of a SocialAdapter are (re)filled.
 */
public interface SocialAdapterDataListener {

	public void onDataUpdated(List<SocialPath> paths, List<SocialContact> contacts);
}
