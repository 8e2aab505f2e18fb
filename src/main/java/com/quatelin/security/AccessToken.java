package com.quatelin.security;

/**
 * The callers allowed to reach a protected member, as checked by Security.verify.
 */
public class AccessToken
{
	private AccessTokenMember[] members;

	public AccessToken(AccessTokenMember... members)
	{
		this.members = members;
	}

	public AccessTokenMember[] getTokenMembers()
	{
		return members;
	}
}
