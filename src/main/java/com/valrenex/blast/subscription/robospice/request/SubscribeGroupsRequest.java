/*
 * Subscribes the device to each group ID in a set by posting to subscribeGroup with the ID in the
 * groupId field. BaseSubscriptionRequest supplies the per-ID loop and the result of accepted IDs.
 */
package com.valrenex.blast.subscription.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.notification.DeviceTokenStore;

import java.util.Set;

public class SubscribeGroupsRequest extends BaseSubscriptionRequest {
	private static final String API_NAME = "subscribeGroup";
	private static final String API_ID_PARAM_NAME = "groupId";
	
	public SubscribeGroupsRequest(@NonNull DeviceTokenStore tokenStore, @NonNull Set<String> groupIds) {
		super(tokenStore, groupIds);
	}

	@Override
	protected String getApiName() {
		return API_NAME;
	}

	@Override
	protected String getIdApiParamName() {
		return API_ID_PARAM_NAME;
	}
}
