/*
 * Sends HTTP requests built from name-value pairs over one lazily created static client and
 * returns the reply as a raw stream or a string, and signs request parameters with HMAC-SHA256.
 * makeHttpRequest checks connectivity through Utilities before sending; makeHttpRequestInputStream
 * does not. Both request methods act only on the exact strings "POST" and "GET"; any other method
 * returns null without sending anything.
 */
package com.dortero.news.api;

import android.content.Context;

import com.dortero.news.app.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class JSONParser

{

	/**
	 * Shared by every caller through getClient; created on first use and never replaced.
	 */
	static org.apache.http.client.HttpClient mClient;

	public static String createSign(List<NameValuePair> nameValuePairs)

	{

		String sign = "";

		// Add sign

		// concatenate the values of the last four params, last one first

		int count = 0;

		// count stays 0, so the loop runs while i >= size - 4 and joins the values at indices
		// size-1 down to size-4: values a,b,c,d,e give "edcb", while with only a,b the i < 0 check
		// stops it after "ba", and an empty list gives "".
		for (int i = nameValuePairs.size() - 1; i + count >= nameValuePairs.size() - 4; i--)

		{

			if (i < 0)

				break;

			nameValuePairs.get(i).getValue();

			sign += nameValuePairs.get(i).getValue();

		}

		// The joined values are signed under a fixed key held in this class, so the order of the
		// list matters: the values to be signed must be the last four pairs.
		return Utilities.createSignHMAC_SHA256(sign, "SIGN_KEY_PLACEHOLDER");

	}

	public static org.apache.http.client.HttpClient getClient()

	{

		if (mClient == null)

		{

			HttpParams timeOutParams = new BasicHttpParams();

			// Only the connect timeout is set, 20000 ms; no socket read timeout is configured
			// here.
			HttpConnectionParams.setConnectionTimeout(timeOutParams, 20000); // 20sec

			mClient = new DefaultHttpClient(timeOutParams);

		}

		return mClient;

	}

	public InputStream makeHttpRequestInputStream(String url, String method, List<NameValuePair> nameValuePairs)

	{

		InputStream is = null;

		try

		{

			// The method name is compared case-sensitively, so "post" matches neither branch.
			if ("POST".equals(method))

			{

				HttpPost httpPost = new HttpPost(url);
				HttpClient httpClient = getClient();

				// POST sends the pairs as a UTF-8 form body; GET instead appends them to the URL
				// as a query string.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				HttpResponse httpResponse = httpClient.execute(httpPost);

				is = httpResponse.getEntity().getContent();

			}

			else if ("GET".equals(method))

			{

				HttpClient httpClient = getClient();

				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

				// A url ending in "/news" with pairs page=2 and lang=en becomes
				// ".../news?page=2&lang=en"; the "?" is added even when there are no pairs.
				url += "?" + paramString;

				HttpGet httpGet = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(httpGet);

				is = httpResponse.getEntity().getContent();

			}

		}

		catch (UnsupportedEncodingException e)

		{

			e.printStackTrace();

		}

		catch (ClientProtocolException e)

		{

			e.printStackTrace();

		}

		catch (IOException e)

		{

			e.printStackTrace();

		}

		catch (Exception e)

		{

			e.printStackTrace();

		}

		// Null on any failure; otherwise the caller must read and close the stream to release the
		// connection.
		return is;

	}

	public String makeHttpRequest(Context context, String url, String method, List<NameValuePair> nameValuePairs)

	{

		String output = null;

		try

		{

			if ("POST".equals(method))

			{

				HttpPost httpPost = new HttpPost(url);
				HttpClient httpClient = getClient();

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				// The offline check comes after the request is built but before it is sent,
				// returning null without touching the network.
				if (!Utilities.isOnlineConnected(context))
					return output;
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// EntityUtils reads the whole body, decoding with the charset named in the
				// response's Content-Type, or ISO-8859-1 when none is given.
				output = EntityUtils.toString(httpResponse.getEntity());

			}

			else if ("GET".equals(method))

			{

				HttpClient httpClient = getClient();

				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

				url += "?" + paramString;

				HttpGet httpGet = new HttpGet(url);

				if (!Utilities.isOnlineConnected(context))
					return output;

				HttpResponse httpResponse = httpClient.execute(httpGet);
				output = EntityUtils.toString(httpResponse.getEntity());

			}

		}

		catch (UnsupportedEncodingException e)

		{

			e.printStackTrace();

		}

		catch (ClientProtocolException e)

		{

			e.printStackTrace();

		}

		catch (IOException e)

		{

			e.printStackTrace();

		}

		catch (Exception e)

		{

			e.printStackTrace();

		}

		// Null when offline, for an unrecognised method, or after any exception.
		return output;

	}

}
