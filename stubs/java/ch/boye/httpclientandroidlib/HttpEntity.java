// Stand-in for httpclientandroidlib: a request or reply body, as in cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib;

public interface HttpEntity extends cz.msebera.android.httpclient.HttpEntity {
}
