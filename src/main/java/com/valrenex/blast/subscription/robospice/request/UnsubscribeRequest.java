/*
 * Unsubscribes the device from a single ID. It posts the app ID, the ID as orgId, the device type
 * and, when available, the device token to unsubscribeOrg. loadDataFromNetwork executes the
 * request, parses the reply as ApiResponse and returns it only on success; otherwise it throws
 * TokKnoxApiException.
 */
package com.valrenex.blast.subscription.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class UnsubscribeRequest extends TokKnoxApiRequest<ApiResponse> {
	private static final String API_NAME = "unsubscribeOrg";
	
	private DeviceTokenStore tokenStore;
	private String eventId;

	public UnsubscribeRequest(@NonNull DeviceTokenStore tokenStore, @NonNull String eventId) {
		super(ApiResponse.class);
		this.tokenStore = tokenStore;
		this.eventId = eventId;
	}
    
	@Override
	protected void buildRequest(Request.Builder requestBuilder) {
		// Get the device token
    	String deviceId = null;
    	// If the token lookup throws, the error is printed and the form is sent without deviceId.
    	try {
			deviceId = tokenStore.getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Build up the http parameters
        FormEncodingBuilder formBuilder =  new FormEncodingBuilder()
            .add("appId", tokenStore.getAppId())
            .add("orgId", eventId)
            .add("deviceType", "android");

        if (deviceId != null) {
        	formBuilder.add("deviceId", deviceId);
        }
        
        // Build the http request
    	requestBuilder.url(serverBaseUrl + API_NAME).post(formBuilder.build()); 
	}
	
	@Override
	public ApiResponse loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
		// A failed reply is thrown with the endpoint name, error code and message, so returned
		// responses have always succeeded.
		if (!result.isSucceeded()) {
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}
		
		return result;
	}
}
