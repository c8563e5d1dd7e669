/*
 * Maps content URIs back to files and serves them read-only. getUri builds a URI from a file path.
 * openFile and query both resolve the URI through getFile, which accepts only files whose real
 * path lies inside the public Pictures folder. Insert, update and delete are not supported.
 */
package com.galtavio.android.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands the images saved from an item detail to the app that shares them or sets them as
 * wallpaper. From Android 7 (target 24) an intent may not carry a file:// URI, so a saved file
 * goes out as content://<package>.files/<its path>, readable only, and only under the shared
 * Pictures folder the images are saved in.
 */
public class ImageFileProvider extends ContentProvider {

	public static Uri getUri(Context ctx, String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(ctx.getPackageName() + ".files").path(path).build();
	}

	private static File getFile(Uri uri) throws FileNotFoundException {
		File file = new File(uri.getPath());
		try {
			// Canonical paths resolve ".." and links before the prefix test. The trailing
			// separator keeps a sibling folder such as Pictures2 from matching.
			if (file.getCanonicalPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath() + File.separator))
				return file;
		} catch (IOException ex) {
		}
		// Paths outside the folder, and paths that can't be resolved, are reported as not found.
		throw new FileNotFoundException(uri.getPath());
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up; each request resolves its file anew.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every file is typed as JPEG, whatever its name.
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opened read-only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The name and size of the file, which receivers ask for (OpenableColumns).
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException ex) {
			// A file outside the folder gives no cursor.
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// Always one row; the projection is ignored, so both columns come back every time.
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
