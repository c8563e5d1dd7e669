// Stand-in for httpclientandroidlib: a form parameter, as in cz.msebera.android.httpclient.
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends cz.msebera.android.httpclient.NameValuePair {
}
