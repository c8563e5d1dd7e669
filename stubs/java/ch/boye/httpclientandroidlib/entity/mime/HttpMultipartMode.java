// Stand-in for httpclientandroidlib: how a multipart body is written, as in cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
	/**
	 * The library also has STRICT.
	 */
	BROWSER_COMPATIBLE(cz.msebera.android.httpclient.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);

	final cz.msebera.android.httpclient.entity.mime.HttpMultipartMode mMode;

	HttpMultipartMode(cz.msebera.android.httpclient.entity.mime.HttpMultipartMode mode) {
		mMode = mode;
	}
}
