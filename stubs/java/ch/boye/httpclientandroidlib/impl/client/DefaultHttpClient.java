// Stand-in for httpclientandroidlib: sends a request through cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import java.io.IOException;

public class DefaultHttpClient {

	private final cz.msebera.android.httpclient.impl.client.DefaultHttpClient mClient = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient();

	/**
	 * Only HttpPost is accepted here; the library's client executes any HttpUriRequest.
	 */
	public HttpResponse execute(HttpPost request) throws IOException {
		return new HttpResponse(mClient.execute(request));
	}
}
