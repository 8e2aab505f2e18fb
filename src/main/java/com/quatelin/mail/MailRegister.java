package com.quatelin.mail;

import com.quatelin.config.AbstractImmutableConfig;

import java.util.Map;

/**
 * Subscribes people to the mailing lists of a mail service reached at a base API URL.
 */
public abstract class MailRegister {

	protected String	baseApiUrl;

	public MailRegister() {
		this(null);
	}

	public MailRegister(String baseUrl) {
		setBaseUrl(baseUrl);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseApiUrl = baseUrl;
	}

	/**
	 * Reads the service's settings, such as its base URL, from the config.
	 */
	public abstract void initialize(AbstractImmutableConfig config) throws Exception;

	public abstract void subscribe(String name, String email, String listId) throws Exception;

	/**
	 * Subscribes with additional fields; throws when the service refuses.
	 */
	public abstract void subscribe(String name, String email, String listId, Map<String, String> parameters) throws Exception;
}
