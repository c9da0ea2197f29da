// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 no longer holds and no
// registry serves. It hands each call on to httpclient's DefaultHttpClient; only the members the
// app calls are here.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient delegate = new DefaultHttpClient();

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Sets only the user agent; Android's newInstance also sets 60-second timeouts and turns
		// off redirect following, which DefaultHttpClient keeps on.
		HttpProtocolParams.setUserAgent(client.delegate.getParams(), userAgent);
		return client;
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
