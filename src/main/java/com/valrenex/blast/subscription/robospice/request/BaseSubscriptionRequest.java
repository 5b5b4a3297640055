/*
 * Sends one form POST per ID in a set and returns the IDs the server accepted. Subclasses supply
 * only the endpoint name and the name of the form field that carries the ID. loadDataFromNetwork
 * walks the IDs, stores each in nextId and calls subscribe(), which executes the request and
 * parses the JSON reply; buildRequest fills the form from nextId and the cached deviceId.
 */
package com.valrenex.blast.subscription.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Set;

abstract public class BaseSubscriptionRequest extends TokKnoxApiRequest<StringSet> {
	private static final String TAG = "BaseSubscriptionReq";
	
	private DeviceTokenStore tokenStore;
	private Set<String> ids;
	/**
	 * Fetched from the token store on the first build and reused after that; it stays null if the
	 * lookup throws, so the next build tries again.
	 */
	private String deviceId;
	/**
	 * ID for the current loop pass. loadDataFromNetwork sets it and buildRequest reads it, because
	 * buildRequest takes no ID parameter.
	 */
	private String nextId;

	protected BaseSubscriptionRequest(@NonNull DeviceTokenStore tokenStore, @NonNull Set<String> ids) {
		super(StringSet.class);

		// An empty set is rejected with IllegalArgumentException; a null set fails here with
		// NullPointerException on size().
		if (ids.size() == 0) {
			throw new IllegalArgumentException("Must supply at least one ID");
		}

		this.tokenStore = tokenStore;
		this.ids = ids;
	}
	
	abstract protected String getApiName();
	abstract protected String getIdApiParamName();

	@Override
	protected void buildRequest(Request.Builder requestBuilder) {
		// Get the device token
    	if (deviceId == null) {
	    	try {
				deviceId = tokenStore.getToken();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

		// Build up the http parameters
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
        		.add(getIdApiParamName(), nextId)
        		.add("appId", tokenStore.getAppId())
        		.add("deviceType", "android");

        // When the token lookup failed, the form leaves out deviceId rather than sending an empty
        // value.
        if (deviceId != null) {
        	formBuilder.add("deviceId", deviceId);
        }

        // Build the http request
    	requestBuilder
    	.url(serverBaseUrl + getApiName())
    	.post(formBuilder.build()); 
    	
	}
	
	@Override
	public StringSet loadDataFromNetwork() throws Exception {
		StringSet successfulIds = new StringSet();
		
		// We only care about sucessful subscriptions... we can assume everything else failed
		for (String id : ids) {
			// A failure for one ID is logged or printed and skipped, so the remaining IDs are
			// still sent. For example, with {a, b, c}, where b gets an error reply and c throws,
			// the result is {a}.
			try {
				nextId = id;
				ApiResponse result = subscribe();
				if (result.isSucceeded()) {
					successfulIds.add(id);
				} else {
					TokKnoxLog.e(TAG, "Error executing API %s with ID %s: Error code: %d, Error message: %s",
						getApiName(), id, result.errorCode, result.errorMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return successfulIds;
	}
	
	private ApiResponse subscribe() throws Exception {
		Response response = executeRequest();
		try {
			return getGson().fromJson(response.body().charStream(), ApiResponse.class);
		} finally {
			// The body is closed in finally, so it is released even when parsing throws.
			response.body().close();
		}
	}
}
