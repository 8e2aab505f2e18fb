/*
 * Holds constants shared by the API layer: enums naming response nodes and request tags, two error
 * severities, and numeric server response codes. Each ServerResponseCode carries its numeric code
 * in value.
 */
package com.quatelin.api;

public class ApiTypes
{
	public static final String NULL = "";

	public enum MainNode
	{
		response
	}

	public enum ResponseNode
	{
		code, message
	}

	
	public enum Tag
	{
		action, subAction, randomData
	}

	public enum ErrorType
	{
		WARNING, CRITICAL
	}

	/**
	 * Api defined error codes.
	 */
	public enum ServerResponseCode
	{
		NoConnection		(-1),
		NotSpecified		(0),

		Success				(200),
		AlreadyLost			(245),
		NotLost				(247),
		NotSupported		(249),

		NoAccess			(300),
		Invalid				(301),
		NoClientAccess		(302),
		NotInstalled		(302),
		PermissionDenied	(303),
		AlreadyExists		(310),

		
		ValidationError		(400),
		InactiveKey			(401),
		Expired				(402),
		Revalidate			(403),
		GeneralError		(404),
		NotFound			(405),

		DatabaseXError		(500),
		AlreadyIntalled		(510),
		UploadError			(520),

		MissingInput		(600),
		DirectoryError		(610),
		FileError			(620),

		ResponseError		(700),
		RequestError		(710);

		/**
		 * Numeric code, separate from the ordinal: Success has ordinal 2 but value 200.
		 */
		public final int	value;
		ServerResponseCode(int value) { this.value = value; }
	}
}
