/*
 * Asks the server which orgs this device is subscribed to and returns their IDs. buildRequest
 * posts the device type, the app ID and, when available, the device token to querySubscribedOrgs.
 * loadDataFromNetwork executes the request, parses the JSON reply, throws on a failed result and
 * otherwise returns the org set.
 */
package com.valrenex.blast.subscription.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class GetSubscriptionsRequest extends TokKnoxApiRequest<StringSet> {
	private static final String TAG = "GetSubscriptionsReq";
	private static final String API_NAME = "querySubscribedOrgs";    
	
	private DeviceTokenStore deviceTokenStore;
	
	public GetSubscriptionsRequest(@NonNull DeviceTokenStore deviceTokenStore) {
		super(StringSet.class);
		this.deviceTokenStore = deviceTokenStore;
	}
    
	@Override
	protected void buildRequest(Request.Builder requestBuilder) {
		// Get the device token
    	String deviceId = null;
    	// If getToken throws, the error is printed and the form is sent without deviceId.
    	try {
			deviceId = deviceTokenStore.getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Build up the http parameters
        FormEncodingBuilder formBuilder =  new FormEncodingBuilder()
            .add("deviceType", "android")
            .add("appId", deviceTokenStore.getAppId());
        
        if (deviceId != null) {
        	formBuilder.add("deviceId", deviceId);
        }
        
        // Build the http request
    	requestBuilder.url(serverBaseUrl + API_NAME).post(formBuilder.build()); 
	}
	
	@Override
	public StringSet loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		SubscriptionResponse result = getGson().fromJson(response.body().charStream(), SubscriptionResponse.class);
		
		// An unsuccessful reply becomes a TokKnoxApiException that carries the endpoint name and
		// the server's error code and message.
		if (!result.isSucceeded()) {
			TokKnoxLog.e(TAG, "Failed to get subscribed events!");
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}
		
		StringSet set = result.subscribedOrgs;
		// A successful reply with no subscribedOrgs field gives an empty set, never null.
		if (set == null) {
			set = new StringSet();
		}
		
		return set;
	}
	
	/**
	 * Gson maps the subscribedOrgs JSON field onto this field; the success flag and error details
	 * come from ApiResponse.
	 */
	private static class SubscriptionResponse extends ApiResponse {
		public StringSet subscribedOrgs;
	}
}
