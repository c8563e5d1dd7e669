// Stand-in for httpclientandroidlib: the status line of a reply from cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib;

public class StatusLine {

	private final cz.msebera.android.httpclient.StatusLine mLine;

	StatusLine(cz.msebera.android.httpclient.StatusLine line) {
		mLine = line;
	}

	public int getStatusCode() {
		return mLine.getStatusCode();
	}

	@Override
	public String toString() {
		return mLine.toString();
	}
}
