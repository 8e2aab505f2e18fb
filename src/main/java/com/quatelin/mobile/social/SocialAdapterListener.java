package com.quatelin.mobile.social;

/**
 * Results of SocialAdapter calls. Each call answers with its response id.
 */
public interface SocialAdapterListener {

	public void onComplete(int id, String response);

	/**
	 * Upload progress in bytes.
	 */
	public void onDataUploaded(long completed, long total);

	public void onCanceled(int id);

	/**
	 * A refusal by the social service, with its error code and subcode.
	 */
	public void onError(int id, int code, int subcode, String msg);

	public void onError(int id, Throwable t);
}
