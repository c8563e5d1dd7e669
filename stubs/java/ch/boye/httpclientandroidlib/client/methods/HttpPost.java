// Stand-in for httpclientandroidlib: a POST request, handed on to cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends cz.msebera.android.httpclient.client.methods.HttpPost {

	public HttpPost(String uri) {
		super(uri);
	}
}
