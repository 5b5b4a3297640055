/*
 * Sends the user's first, last and display names as a multipart form to the updateMyInfo API,
 * adding a JPEG avatar part when an image Uri is given. loadDataFromNetwork first copies the image
 * bytes from the content resolver into avatarContent, which buildRequest reads when it builds the
 * body. It then runs the request and, on success, drops that user's cached avatar.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Updates the signed-in user's names and, when one is given, uploads the new avatar image.
 */
public class UpdateMyInfoRequest extends TokKnoxApiRequest<ApiResponse>
{
	private static final String TAG = "UpdateMyInfoReq";
	private static final String API_NAME = "updateMyInfo";

	private Context context;
	private User newInfo;
	private Uri newAvatar;
	private byte[] avatarContent;

	public UpdateMyInfoRequest(@NonNull Context context, @NonNull User newInfo, @Nullable Uri newAvatar)
	{
		super(ApiResponse.class);
		// The application context is kept so the request does not hold on to an activity while it
		// waits or runs.
		this.context = context.getApplicationContext();
		this.newInfo = newInfo;
		this.newAvatar = newAvatar;
	}

	@Override
	protected void buildRequest(Request.Builder builder)
	{
		MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("firstName", newInfo.getFirstName())
				.addFormDataPart("lastName", newInfo.getLastName())
				.addFormDataPart("displayName", newInfo.getDisplayName());
		// avatarContent is set only in loadDataFromNetwork, so without a Uri, or before the bytes
		// are read, the form carries the names alone.
		if (avatarContent != null)
			body.addFormDataPart("avatar", "avatar.jpg", RequestBody.create(MediaType.parse("image/jpeg"), avatarContent));
		builder.url(serverBaseUrl + API_NAME).post(body.build());
	}

	@Override
	public ApiResponse loadDataFromNetwork() throws Exception
	{
		// The whole image is read into memory before the request runs, because buildRequest needs
		// the bytes to add the avatar part.
		if (newAvatar != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = context.getContentResolver().openInputStream(newAvatar))
			{
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read reports the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			avatarContent = out.toByteArray();
		}
		Response response = executeRequest();

		ApiResponse result = getGson().fromJson(response.body().charStream(), ApiResponse.class);
		if (!result.isSucceeded())
		{
			TokKnoxLog.e(TAG, "Failed to update user %s! Error code: %d, error message: %s", newInfo.getUserId(), result.errorCode, result.errorMessage);
			throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
		}

		// The avatar is served under the same address as before, so the cached copy must go.
		if (newAvatar != null)
			ThumbnailUtils.removeUserAvatarCache(context, newInfo.getUserId());
		TokKnoxLog.i(TAG, "User %s updated.", newInfo.getUserId());
		return result;
	}
}
