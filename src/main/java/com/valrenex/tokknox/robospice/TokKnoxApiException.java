/*
 * Carries the failing API's name and numeric error code as fields, and folds both, with the
 * server's message, into the exception's text.
 */
package com.valrenex.tokknox.robospice;

/**
 * An API call that the server answered with a failure.
 */
public class TokKnoxApiException extends Exception
{
	private final String apiName;
	private final int errorCode;

	public TokKnoxApiException(String apiName, int errorCode, String errorMessage)
	{
		super(String.format("API %s failed with error code %d: %s", apiName, errorCode, errorMessage));
		this.apiName = apiName;
		this.errorCode = errorCode;
	}

	public String getApiName()
	{
		return apiName;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
