// Stand-in for httpclientandroidlib: a text part of a multipart body, handed on to cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.UnsupportedEncodingException;

public class StringBody extends cz.msebera.android.httpclient.entity.mime.content.StringBody {

	public StringBody(String text) throws UnsupportedEncodingException {
		super(text);
	}
}
