/*
 * Groups a user's account view with the user's commenting and uploading counters.
 */
package com.galtavio.android.dataholders;

public class AppUserProfileDataHolder extends BaseDataHolder {
	public AppUserView User;
	public AppUserCommenting Commenting;
	public AppUserUploading Uploading;
}
