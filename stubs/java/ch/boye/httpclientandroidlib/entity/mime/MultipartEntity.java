// Stand-in for httpclientandroidlib: a multipart body, built by cz.msebera.android.httpclient once its parts are added.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartEntity implements HttpEntity {

	private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	private cz.msebera.android.httpclient.HttpEntity mEntity;

	public MultipartEntity(HttpMultipartMode mode) {
		mBuilder.setMode(mode.mMode);
	}

	public void addPart(String name, ContentBody body) {
		mBuilder.addPart(name, body);
		mEntity = null;
	}

	private cz.msebera.android.httpclient.HttpEntity entity() {
		if (mEntity == null)
			mEntity = mBuilder.build();
		return mEntity;
	}

	@Override
	public boolean isRepeatable() {
		return entity().isRepeatable();
	}

	@Override
	public boolean isChunked() {
		return entity().isChunked();
	}

	@Override
	public long getContentLength() {
		return entity().getContentLength();
	}

	@Override
	public Header getContentType() {
		return entity().getContentType();
	}

	@Override
	public Header getContentEncoding() {
		return entity().getContentEncoding();
	}

	@Override
	public InputStream getContent() throws IOException {
		return entity().getContent();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		entity().writeTo(out);
	}

	@Override
	public boolean isStreaming() {
		return entity().isStreaming();
	}

	@Override
	@Deprecated
	public void consumeContent() throws IOException {
		entity().consumeContent();
	}
}
