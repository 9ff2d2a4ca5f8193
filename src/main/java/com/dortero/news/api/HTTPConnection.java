/*
 * Wraps Apache HttpClient calls around one URL given at construction: the constructor builds a GET
 * request and a client, then at once issues that GET through getSize to fill total. Later calls to
 * getContent, getString, getArrByteContent or getStringContent each re-run the same stored GET, so
 * every call costs a fresh request. SendData posts form fields to any URL through the same client,
 * while sentImageToServer builds a short-lived client of its own to upload a file to the
 * constructor URL. The static response, entity and instream fields are shared by every instance,
 * not held per object.
 */
package com.dortero.news.api;

import android.annotation.TargetApi;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Most methods report failure through a null, empty or zero return value instead of throwing;
 * sentImageToServer instead lets transport errors reach the caller.
 */
@TargetApi(9)
public class HTTPConnection {

	private static final int __NOTFOUND__ = 404;
	private static final int __UNAUTHO__ = 401;
	private static final int __BAD__ = 400;
	private static final int __CONTINUE__ = 100;
	private static final int __OK__ = 200;
	/**
	 * Written only by SendData; being static, they are shared by all instances and every SendData
	 * call overwrites them.
	 */
	private static HttpResponse response;
	private static HttpEntity entity;
	private static InputStream instream;
	private static final int TIMEOUT_SOCKET = 5000;
	private static final int TIMEOUT_CONNECTION = 5000;

	HttpGet mHttpGet;
	String mUrl;
	private HttpClient mHttpClient = null;
	/**
	 * 600 * 1024 = 614,400 bytes, the most that each read in getArrByteContent and
	 * getStringContent asks for.
	 */
	private int RECEIVEBUFFERSIZE = 600 * 1024;
	/**
	 * Body length from the GET made in the constructor: -1 when the server sends no length, 0 when
	 * the request failed or had no entity.
	 */
	public int total = 0;

	// Constructor with one parameter.
	public HTTPConnection(String url) {

		mUrl = url;
		URI uri;
		try {
			// A malformed URL is printed and ends construction here, leaving mHttpGet and
			// mHttpClient null, so the methods that use them fail inside their catch blocks and
			// return null or 0.
			uri = new URI(url);
		} catch (Exception e) {
			System.out.println("Error url:" + e.toString());
			return;
		} // try
		if (mHttpGet == null) {
			mHttpGet = new HttpGet(uri);
			// The "http.agent" system property holds the runtime's default user-agent; it is set
			// both as a header on this request and as the client default below.
			String userAgent = System.getProperty("http.agent");
			mHttpGet.setHeader("user-agent", userAgent);
		}

		mHttpGet.setURI(uri);
		// These parameters are empty, so the constructor's client has no connection or socket
		// timeout; setTimeoutConnection is the way to add them, but only after the constructor's
		// own request has run.
		HttpParams httpParameters = new BasicHttpParams();
		if (mHttpClient == null) {

			mHttpClient = new DefaultHttpClient(httpParameters);
			mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

		}
		// Performs a complete GET before the constructor returns, so construction blocks on the
		// network.
		total = getSize();
	}

	/**
	 * Replaces the client entirely, with both times in milliseconds; the new client lacks the
	 * USER_AGENT parameter set in the constructor, though mHttpGet still carries its own
	 * user-agent header.
	 */
	public void setTimeoutConnection(int timeoutConnection, int timeoutSocket) {
		mHttpClient = null;

		// Set some time
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		mHttpClient = new DefaultHttpClient(httpParameters);
	}

	public InputStream getContent() {

		InputStream result = null;

		try {

			// Installs a fresh process-wide default CookieHandler on every call, replacing any
			// earlier one.
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
			CookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			// Any exception, including a null client or a response without an entity, leaves the
			// result null; on success the caller owns the returned stream and must close it.
			HttpResponse response = mHttpClient.execute(mHttpGet);
			result = response.getEntity().getContent();

		} catch (Exception e) {
		}

		return result;
	}

	public String getString() {
		String result = "";

		try {

			// Returns "" when the response has no entity and null on any exception, so callers can
			// tell an empty reply from a failure.
			HttpResponse response = mHttpClient.execute(mHttpGet);

			HttpEntity entity = response.getEntity();

			if (entity != null)
				result = EntityUtils.toString(entity);

		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public int getSize() {
		int result = 0;
		try {

			// The entity is consumed so the connection is released even though the body is never
			// read.
			HttpResponse response = mHttpClient.execute(mHttpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null)
				result = Math.round(entity.getContentLength());
			EntityUtils.consume(entity);

		} catch (Exception e) {
		}
		return result;
	}

	/*
	 * Method: getArrByteContent
	 * 
	 * Description: - Return a array byte of content.
	 */

	public byte[] getArrByteContent() {
		byte[] arr = null;
		InputStream is = null;
		int count = 0;
		// Up to three attempts; if all give null, the read below throws NullPointerException,
		// which the catch turns into a null result.
		do {
			is = getContent();
			count = count + 1;
		} while (is == null && count < 3);

		try {
			int nBytesRead = 0;
			byte[] abInBuffer = new byte[RECEIVEBUFFERSIZE];
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			// Reads until end of stream (-1), appending only the bytes each read filled; a
			// 700,000-byte body needs at least two reads, since one read takes at most 614,400
			// bytes.
			while (nBytesRead != -1) {
				nBytesRead = is.read(abInBuffer, 0, RECEIVEBUFFERSIZE);
				if (nBytesRead != -1) {
					bao.write(abInBuffer, 0, nBytesRead);
				}
			}
			arr = bao.toByteArray();
			is.close();
		} catch (Exception e) {
			System.out.println("errrrrrrrrrr" + e.toString());
			arr = null;
			closeQuietly(is);
		}

		return arr;
	}

	/*
	 * Method: getStringContent
	 * 
	 * Description: - Return a string content.
	 */

	public String getStringContent() {
		String data = null;

		InputStream is = null;
		int count = 0;
		// Up to four attempts here, one more than getArrByteContent.
		do {
			is = getContent();
			count = count + 1;
		} while (is == null && count < 4);
		try {
			int nBytesRead = 0;
			byte[] abInBuffer = new byte[RECEIVEBUFFERSIZE];

			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			while (nBytesRead != -1) {
				nBytesRead = is.read(abInBuffer, 0, RECEIVEBUFFERSIZE);
				if (nBytesRead != -1) {
					bao.write(abInBuffer, 0, nBytesRead);
				}
			}
			// An empty body makes arr[0] throw ArrayIndexOutOfBoundsException, caught below as a
			// null result. The four-byte UTF-32 marks are tested before the two-byte UTF-16 ones,
			// so FF FE 00 00 is not taken for the UTF-16 mark FF FE.
			byte[] arr = bao.toByteArray();

			// Pick the charset from the byte order mark. Java's UTF-8 decoder keeps the BOM as a
			// leading U+FEFF. The UTF-16 and UTF-32 decoders take byte order from the BOM and drop
			// it. Bodies without a recognised BOM use the platform default charset.
			if (arr[0] == 0x00 && arr[1] == 0x00 && arr[2] == (byte) 0xFE && arr[3] == (byte) 0xFF) {
				data = new String(arr, "UTF-32");
			} else if (arr[0] == (byte) 0xFF && arr[1] == (byte) 0xFE && arr[2] == 0x00 && arr[3] == 0x00) {
				// UTF-32, little-endian
				data = new String(arr, "UTF-32");
			} else if (arr[0] == (byte) 0xEF && arr[1] == (byte) 0xBB && arr[2] == (byte) 0xBF) {
				// UTF-8
				data = new String(arr, "UTF-8");
			} else if (arr[0] == (byte) 0xFE && arr[1] == (byte) 0xFF) {
				// big-endian
				data = new String(arr, "UTF-16");
			} else if (arr[0] == (byte) 0xFF && arr[1] == (byte) 0xFE) {
				// little-endian
				data = new String(arr, "UTF-16");
			} else
				data = new String(arr);

			// Reached only on success; failed reads close the stream through closeQuietly instead.
			is.close();

		} catch (Exception e) {
			System.out.println("errrrrrrrrrr" + e.toString());
			data = null;
			closeQuietly(is);
		}

		return data;
	}

	/*
	 * Method: convertStreamToString
	 * 
	 * Description: - Convert inputStream to string method with specifying
	 * character set and buffer size
	 */

	public static String convertStreamToString(InputStream is, String encode, int bufferSize) {

		// Each line gets "\n" appended and its original terminator is dropped, so "a\r\nb" becomes
		// "a\nb\n".
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			// An unsupported encode name throws here, before the inner try, so the outer catch
			// logs it, the stream is not closed and "" is returned; a read error mid-stream
			// returns the lines read so far.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, encode), bufferSize);
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ne) {
			Log.e("Exception", "Exception found in convertStreanToString Utilities.java: " + ne.toString());
		}

		return sb.toString();
	}

	/*
	 * Method: convertStreamToString
	 * 
	 * Description: - Convert inputStream to string method. It uses the default
	 * charset
	 */

	public static String convertStreamToString(InputStream is) {

		// Decodes with the platform default charset; a null stream throws here, outside the try,
		// so that exception reaches the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Closes a stream left open by a failed read; a null stream or a close error is ignored.
	 */
	private static void closeQuietly(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (IOException ignored) {
		}
	}

	public String SendData(String url, List<NameValuePair> nameValuePairs) {

		String result = null;
		HttpPost requestPost = null;
		requestPost = new HttpPost(url);
		try {

			// Form fields go in the POST body URL-encoded as UTF-8; only status 200 returns a
			// body, and any other status or an exception returns null.
			requestPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			response = mHttpClient.execute(requestPost);
			if (response.getStatusLine().getStatusCode() == __OK__) {
				entity = response.getEntity();
				instream = entity.getContent();
				result = convertStreamToString(instream);
				instream.close();

			} else
				Log.d("Checked", "Status not 200. ConnectionManagement.java - nameValuePairs");
		}

		catch (Exception e) {
			Log.w("Exception", "Found exceptiion in ConnectionManagement.java: " + e.toString());
			result = null;
		}
		return result;
	}

	// non-static method
	public void sentImageToServer(File file) throws ClientProtocolException, IOException {
		// A separate client per upload, forced to HTTP/1.1 and shut down at the end so its
		// connections do not outlive the call; it has no timeouts and is unaffected by
		// setTimeoutConnection.
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(mUrl);

		MultipartEntity mpEntity = new MultipartEntity();
		ContentBody cbFile = new FileBody(file, "image/jpeg");
		// The file goes in a multipart part named "userfile", labelled image/jpeg whatever the
		// file actually holds.
		mpEntity.addPart("userfile", cbFile);

		httppost.setEntity(mpEntity);
		System.out.println("executing request " + httppost.getRequestLine());

		// The response is not read, only released with the client; transport errors propagate
		// to the caller.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity resEntity = response.getEntity();
		EntityUtils.consume(resEntity);
		httpclient.getConnectionManager().shutdown();

	}

}
