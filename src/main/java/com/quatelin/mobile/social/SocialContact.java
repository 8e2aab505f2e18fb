/*
 * Holds a contact's id and name in final fields; FacebookAdapterService builds these from friend
 * entries and stores the list in Settings.
 */
package com.quatelin.mobile.social;

import java.io.Serializable;

/**
 * A contact (friend) of a social account.
 */
public class SocialContact implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private final String name;

	public SocialContact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
