package com.valrenex.tokknox.robospice.model;

/**
 * The fields every API reply carries: "result" is "OK" on success, else the error code and message
 * tell what failed.
 */
public class ApiResponse
{
	public String result;
	public int errorCode;
	public String errorMessage;

	public boolean isSucceeded()
	{
		return "OK".equals(result);
	}
}
