// Stand-in for httpclientandroidlib: a reply received through cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib;

import cz.msebera.android.httpclient.entity.HttpEntityWrapper;

public class HttpResponse {

	private final cz.msebera.android.httpclient.HttpResponse mResponse;

	public HttpResponse(cz.msebera.android.httpclient.HttpResponse response) {
		mResponse = response;
	}

	public StatusLine getStatusLine() {
		return new StatusLine(mResponse.getStatusLine());
	}

	/**
	 * No body throws here; httpclientandroidlib returns null.
	 */
	public HttpEntity getEntity() {
		return new Entity(mResponse.getEntity());
	}

	private static class Entity extends HttpEntityWrapper implements HttpEntity {
		Entity(cz.msebera.android.httpclient.HttpEntity wrapped) {
			super(wrapped);
		}
	}
}
