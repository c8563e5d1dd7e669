/*
 * Picks a single ad from the saved six-line records and stores it under the tag itself. The
 * two-argument override picks the first valid record. The three-argument form first passes over
 * idx valid records, and the record reached at the end of the list is taken whether it is valid or
 * not. Only the chosen record's image is downloaded.
 */
package com.bridanex.ads.configuration;

import android.content.Context;

import com.bridanex.ads.util.Download;
import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

public class AdsCacherOneItem extends AdsCacherBase {

	public AdsCacherOneItem(String host, int cid) {
		super(host, cid);
	}

	@Override
	public void loadUpResources(Context ctx, String tag) {
		loadUpResources(ctx, tag, 0);
	}
	
	public void loadUpResources(Context ctx, String tag, int idx) {
		String localDir = LOCAL_STORE_PATH + tag + "/";

		// create the folder if does not exists
		File folder = new File(localDir);
		if (!folder.exists())
			folder.mkdirs();

		// make the folder hidden
		File fileNoMedia = new File(LOCAL_STORE_PATH + tag + "/" + ".nomedia");
		if (!fileNoMedia.exists()) {
			try {
				fileNoMedia.createNewFile();
			} catch (Exception ex) {
			}
		}

		// load up the configuration string
		String config = UtilSettings.loadSettingsString(ctx,
				KEY_AdsCacher_ADS_VALUE + tag);

		// split the string by all possible delimiters
		String[] data = config.split("\\r?\\n");

		// each item takes six lines
		for (int i = 0; i < data.length; i += 6) {

			AdItem item = new AdItem();
			item.localRoot = localDir;
			item.text1 = data[i];
			item.text2 = data[i + 1];
			item.imageSrc = data[i + 2];
			item.packageName = data[i + 3];
			item.link = data[i + 4];

			// the ad is valid when it is not this app and not installed yet
			boolean valid = false;
			if (item.packageName.compareTo(ctx.getPackageName()) != 0
					&& !UtilFunctions.appInstalledOrNot(ctx,
							item.packageName)) {
				valid = true;
			}

			// idx counts down on valid records only, so it drops below zero on the (idx + 1)th
			// valid one. With idx 0 and 18 lines holding A invalid and B valid, A is skipped
			// because 18 > 7, and B makes idx -1 and is stored.
			if (valid)
				idx--;

			// skip invalid ads and the first idx valid ones, unless this is the last item
			if ((!valid || idx >= 0) && data.length > i + 7)
				continue;			

			File itemFile = new File(item.imageSrcLocalPath());
			// Skips _null_ images and paths that resolve outside the tag folder, and fetches only
			// files that are missing or empty.
			if (!item.imageSrc.equalsIgnoreCase("_null_")
					&& isInsideFolder(folder, itemFile)
					&& (!itemFile.exists() || itemFile.length() == 0)) {
				try {
					RandomAccessFile local = new RandomAccessFile(
							item.imageSrcLocalPath(), "rw");

					
					new Download(local, new URL(
							BASE_SERVICE_URL + tag + "/" + item.imageSrc));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			if (_storage.containsKey(tag))
				_storage.remove(tag);

			_storage.put(tag, item);
			// Only one item is stored per call, so the loop ends at the first record that passes.
			break;
		}

	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
