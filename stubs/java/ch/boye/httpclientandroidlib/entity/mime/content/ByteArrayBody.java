// Stand-in for httpclientandroidlib: a file part of a multipart body, handed on to cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib.entity.mime.content;

public class ByteArrayBody extends cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody {

	public ByteArrayBody(byte[] data, String filename) {
		super(data, filename);
	}
}
