package com.quatelin.mobile.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.List;

/**
 * A social network account: sign-in, posts and uploads, and the cached lists of paths (albums)
 * and contacts (friends). Results arrive through a SocialAdapterListener.
 */
public interface SocialAdapter {

	/** Who may see a created path or posted data */
	public enum Privacy {
		Public, Friends, Private
	}

	/** Kind of data posted by postData */
	public enum DataType {
		Video, Picture
	}

	/**
	 * Set up the adapter. Null parameters are restored from persisted settings.
	 *
	 * @param activity
	 *            Calling/fallback activity
	 * @param id
	 *            Account (application) identifier
	 * @param workingPath
	 *            Directory path for storing various temp files
	 */
	public void initialize(Activity activity, String id, File workingPath);

	public void setFallbackActivity(Activity activity);

	public void enableDebug(boolean val);

	public String getId();

	/**
	 * @return the data preLogin takes to hand this session to another adapter
	 */
	public String[] getPreLoginData();

	public void preLogin(String... userData) throws Exception;

	public void login(String[] permissions, SocialAdapterListener listener) throws Exception;

	public void logout();

	public void extendAccessToken(SocialAdapterListener listener);

	public boolean isLoggedIn();

	public void extendAccessTokenIfNeeded(SocialAdapterListener listener);

	/**
	 * Must be forwarded from the hosting activity's onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Start the background service that refreshes the path and contact lists.
	 */
	public void startAsyncDataService(Bundle extras);

	public void setDataListener(SocialAdapterDataListener listener);

	public void pauseUploads();

	public void resumeUploads();

	public boolean uploadsPaused();

	/**
	 * @param id
	 *            Task id returned by postData
	 */
	public void cancelPost(long id);

	public boolean isSocialAppInstalled();

	public void getAccountInfo(SocialAdapterListener listener);

	public void createPath(String pathName, Privacy privacy, SocialAdapterListener listener);

	public void deletePath(SocialPath sp, SocialAdapterListener listener);

	public List<SocialPath> getPathList();

	/**
	 * Upload data to a path.
	 *
	 * @param pid
	 *            Path id, or null for the account's own
	 * @param data
	 *            The data: a File or byte[]
	 * @return the task id for cancelPost
	 */
	public long postData(DataType type, Privacy privacy, String pid, Object data, String description,
			SocialAdapterListener listener);

	public List<SocialContact> getContactList();

	public void post(String content, SocialAdapterListener listener);

	public void openPage(String id) throws Exception;

	public Object likePage(String id) throws Exception;
}
