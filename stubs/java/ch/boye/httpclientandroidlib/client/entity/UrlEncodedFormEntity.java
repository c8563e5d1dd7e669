// Stand-in for httpclientandroidlib: a form body, handed on to cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class UrlEncodedFormEntity extends cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity implements HttpEntity {

	public UrlEncodedFormEntity(List<NameValuePair> parameters) throws UnsupportedEncodingException {
		super(parameters);
	}
}
