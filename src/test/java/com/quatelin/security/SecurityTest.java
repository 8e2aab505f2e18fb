/*
 * Tests Security.verify through a helper, guarded, so that the caller being checked is
 * listedCallerOnly. Tokens list members by file location, class, method and line numbers. A token
 * passes when a member matches that caller, including when the match is the second of two members,
 * and fails on a wrong class, method, file, line or an empty line list.
 */
package com.quatelin.security;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SecurityTest
{
	private static final String ME = SecurityTest.class.getName();

	/** The protected member: verify checks whoever called it. */
	private static boolean guarded(AccessToken token)
	{
		return Security.verify(token);
	}

	private static AccessToken token(String file, String cls, String method, int... lines)
	{
		// No line arguments become null lines, which the passing cases treat as any line.
		return new AccessToken(new AccessTokenMember(file, cls, method, lines.length == 0 ? null : lines));
	}

	private static int line()
	{
		// Element 1 of the stack trace is the caller of line(), so the result is the line on which
		// line() was called.
		return new Throwable().getStackTrace()[1].getLineNumber();
	}

	@Test
	public void listedCallerOnly() throws Exception
	{
		String location = new File(SecurityTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertTrue(guarded(token(null, ME, "listedCallerOnly")));
		// line() sits on the same source line as the guarded call, so the token names exactly the
		// calling line.
		assertTrue(guarded(token(location, ME, null, line())));
		assertTrue(guarded(new AccessToken(new AccessTokenMember(null, "other.Caller", null, null), new AccessTokenMember(null, ME, null, null))));

		assertFalse(guarded(token(null, ME, "someOtherMethod")));
		assertFalse(guarded(token(null, "other.Caller", null)));
		assertFalse(guarded(token(location + "x", ME, null)));
		// One line after the call does not match.
		assertFalse(guarded(token(null, ME, null, line() + 1)));
		// An empty line array matches no line, unlike null.
		assertFalse(guarded(new AccessToken(new AccessTokenMember(null, ME, null, new int[0]))));
		// Called directly, verify checks the frame above listedCallerOnly, which no member names.
		assertFalse(Security.verify(token(null, ME, "listedCallerOnly")));
	}
}
