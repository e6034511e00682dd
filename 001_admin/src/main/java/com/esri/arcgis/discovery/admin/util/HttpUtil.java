/*
 * Sends HTTP GET and POST requests to remote admin endpoints, turns their bodies into JSON
 * objects, buffered streams or download records, and checks JSON replies for error markers. Each
 * request method builds a fresh Apache HttpClient through getNewHttpClient, sets username and
 * password credentials when both are given, executes, and shuts that client's connection manager
 * down in finally, so no client outlives one call. The map-based POST helpers turn their maps into
 * name-value pairs and pass them through postToURL. Header names, parameter keys and charsets come
 * from the strings table, which is decoded once when the class loads. IOExceptions from most
 * requests are rewrapped by wrapConnectionError.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static helpers only; the constructor does nothing, and the class state sits in static fields set
 * once at class load.
 */
public class HttpUtil {
	private static TrustManager[] trustManagers;
	public static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Constants looked up by fixed index across the class; each method uses its own indices, so
	 * inserting, removing or reordering entries in the encoded table shifts every later lookup.
	 */
	private static final String[] strings;

	static {
		// Eleven rows of seven give 77 entries, which covers the highest index used below, 76.
		String[] encoded = {
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// Decoding runs once here; later code only indexes the array.
			strings[i] = decode(encoded[i]);
		}
		trustManagers = null;
	}

	public HttpUtil() {
	}

	// Strings are stored XOR-encoded with a rotating five-value key.
	private static String decode(String s) {
		// toCharArray yields a private copy, so the in-place XOR leaves the argument untouched.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// Position modulo 5 picks the key: the character at index 7 gives 7 % 5 = 2 and is
			// XORed with 54; running the routine twice on the same text restores it.
			switch (i % 5) {
			case 0:
				key = 59;
				break;
			case 1:
				key = 89;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 102;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// intern returns the pooled instance, so equal decoded constants are the same object.
		return new String(chars).intern();
	}

	/**
	 * Posts a multipart body whose parts are files named by path plus string fields, and parses
	 * the reply as JSON.
	 */
	public static JSONObject postFilesToURL(String url, Map<String, String> filesToPost, Map<String, String> props, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient httpClient = null;

		JSONObject result;
		try {
			// A null map is replaced so the default entry can be added; a caller's non-null map is
			// changed in place and keeps the added entry after the call.
			if (props == null) {
				props = new HashMap<>();
			}

			if (!props.containsKey("")) {
				props.put("", strings[32]);
			}

			// A new client per call; finally shuts it down, so it must not be kept or reused.
			httpClient = getNewHttpClient(url);
			// Credentials are set only when both values are non-null, and then for any host and
			// realm through AuthScope.ANY.
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}

			HttpPost httppost = new HttpPost(url);
			// CONNECTION_TIMEOUT is attached as a request parameter under a name from the table.
			httppost.getParams().setParameter(strings[30], CONNECTION_TIMEOUT);
			MultipartEntity mpEntity = new MultipartEntity();
			Iterator<String> keys;
			String key;
			String value;
			if (filesToPost != null) {
				keys = filesToPost.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = filesToPost.get(key);
					// The map value is a file path; the file is opened only when the body is
					// written, so a missing file shows up as an IOException from execute and is
					// wrapped like a connection error.
					mpEntity.addPart(key, new FileBody(new File(value)));
					if (useAdminReferer) {
						break;
					}
				}
			}

			if (props != null) {
				keys = props.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = props.get(key);
					StringBody sb = new StringBody(value);
					mpEntity.addPart(key, sb);
					if (useAdminReferer) {
						break;
					}
				}
			}

			httppost.setEntity(mpEntity);
			// The same referer value is set under two header names.
			httppost.setHeader(strings[31], AdminTokenUtil.ADMIN_REFERER);
			httppost.setHeader(strings[29], AdminTokenUtil.ADMIN_REFERER);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as text and throws HttpResponseException, an
			// IOException, for status codes of 300 and above, so HTTP errors also reach the catch
			// below.
			String strResponse = httpClient.execute(httppost, responseHandler);
			// Null here means the response carried no body.
			if (strResponse == null) {
				throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			}

			// Failures other than IOException, such as a body that is not JSON, propagate
			// unwrapped.
			result = new JSONObject(strResponse);
		} catch (IOException e) {
			throw wrapConnectionError(url, e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * Posts streams as multipart parts together with string fields, with optional caller headers,
	 * and parses the reply as JSON.
	 */
	public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> inputStreamToPost, Map<String, String> props, Map<String, String> headers, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient httpClient = null;

		JSONObject result;
		try {
			if (props == null) {
				props = new HashMap<>();
			}

			if (!props.containsKey("")) {
				props.put("", strings[43]);
			}

			httpClient = getNewHttpClient(url);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}

			HttpPost httppost = new HttpPost(url);
			httppost.getParams().setParameter(strings[44], CONNECTION_TIMEOUT);
			MultipartEntity mpEntity = new MultipartEntity();
			Iterator<String> keys;
			String key;
			InputStream value;
			if (inputStreamToPost != null) {
				keys = inputStreamToPost.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = inputStreamToPost.get(key);
					// The map key serves as both part name and file name of the part; each stream
					// is consumed while the body is sent.
					InputStreamBody sb = new InputStreamBody(value, key);
					mpEntity.addPart(key, sb);
					if (useAdminReferer) {
						break;
					}
				}
			}

			String stringValue;
			if (props != null) {
				keys = props.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					stringValue = props.get(key);
					StringBody sb = new StringBody(stringValue);
					mpEntity.addPart(key, sb);
					if (useAdminReferer) {
						break;
					}
				}
			}

			List<NameValuePair> pairs = new ArrayList<>();
			if (props != null) {
				keys = props.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					stringValue = props.get(key);
					pairs.add(new BasicNameValuePair(key, stringValue));
					if (useAdminReferer) {
						break;
					}
				}
			}

			httppost.setEntity(mpEntity);
			// The default referer headers are set only when no header map is given.
			if (headers == null) {
				httppost.setHeader(strings[41], AdminTokenUtil.ADMIN_REFERER);
				httppost.setHeader(strings[42], AdminTokenUtil.ADMIN_REFERER);
			}

			if (headers != null || useAdminReferer) {
				keys = headers.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					stringValue = headers.get(key);
					// setHeader replaces any header already set under the same name.
					httppost.setHeader(key, stringValue);
					if (useAdminReferer) {
						break;
					}
				}
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String strResponse = httpClient.execute(httppost, responseHandler);
			if (strResponse == null) {
				throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			}

			result = new JSONObject(strResponse);
		} catch (IOException e) {
			throw wrapConnectionError(url, e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * Null headers make the delegate set the default referer headers.
	 */
	public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> inputStreamToPost, Map<String, String> props, String username, String password) throws Exception {
		return postInputStreamToURL(url, inputStreamToPost, props, null, username, password);
	}

	/**
	 * Sends the map as a form-encoded POST through postToURL.
	 */
	public static JSONObject postPropsToURL(String url, Map<String, String> props, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		if (props == null) {
			props = new HashMap<>();
		}

		// The default entry is added only when missing, so a caller value for that key wins.
		if (!props.containsKey("")) {
			props.put("", strings[0]);
		}

		// For an asynchronous job its id is added, overwriting any caller value under that key.
		if (AsyncJobsManager.isJobAsync()) {
			props.put(strings[1], AsyncJobsManager.getAsyncJobId());
		}

		List<NameValuePair> pairs = new ArrayList<>();
		if (props != null) {
			Iterator<String> keys = props.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				String value = props.get(key);
				pairs.add(new BasicNameValuePair(key, value));
				if (useAdminReferer) {
					break;
				}
			}
		}

		// Null headers make postToURL add the default referer headers.
		return postToURL(url, pairs, null, username, password);
	}

	/**
	 * Form-posts a map where one name can carry several values.
	 */
	public static JSONObject postMultValPropsToURL(String url, Map<String, List<String>> props, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		List<NameValuePair> pairs = new ArrayList<>();
		if (props != null) {
			Iterator<String> keys = props.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				List<String> valList = props.get(key);
				// A key whose list is null adds no pairs; a list of n values yields n pairs with
				// one name, e.g. {a=[x,y]} gives a=x and a=y.
				if (valList != null) {
					Iterator<String> values = valList.iterator();

					while (values.hasNext()) {
						String value = values.next();
						pairs.add(new BasicNameValuePair(key, value));
						if (useAdminReferer) {
							break;
						}
					}
				}

				if (useAdminReferer) {
					break;
				}
			}
		}

		// Appended after the caller pairs whatever they hold, so a caller pair with this name is
		// sent twice; unlike postPropsToURL, no async job id is added.
		pairs.add(new BasicNameValuePair("", strings[11]));
		return postToURL(url, pairs, null, username, password);
	}

	/**
	 * Common form-POST path: encodes the pairs, applies caller headers, adds default referer
	 * headers when needed, and parses the reply as JSON.
	 */
	public static JSONObject postToURL(String url, List<NameValuePair> props, Map<String, String> headers, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient httpClient = null;

		JSONObject result;
		try {
			httpClient = getNewHttpClient(url);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}

			HttpPost httppost = new HttpPost(url);
			httppost.getParams().setParameter(strings[37], CONNECTION_TIMEOUT);
			// Pairs are form-URL-encoded with the charset named in the table; their order and any
			// duplicates are kept.
			httppost.setEntity(new UrlEncodedFormEntity(props, strings[35]));
			Iterator<String> keys;
			String key;
			String value;
			if (headers != null) {
				keys = headers.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = headers.get(key);
					httppost.setHeader(key, value);
					if (useAdminReferer) {
						break;
					}
				}
			}

			// Defaults go in after the caller headers only when neither of two names was supplied,
			// so supplying either one suppresses both defaults.
			if (headers == null || !headers.containsKey(strings[34]) && !headers.containsKey(strings[38])) {
				httppost.setHeader(strings[33], AdminTokenUtil.ADMIN_REFERER);
				httppost.setHeader(strings[36], AdminTokenUtil.ADMIN_REFERER);
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String strResponse = httpClient.execute(httppost, responseHandler);
			if (strResponse == null) {
				throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
			}

			result = new JSONObject(strResponse);
		} catch (IOException e) {
			throw wrapConnectionError(url, e);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * GETs with query pairs and caller headers, without credentials or default referer headers,
	 * and parses the body as JSON.
	 */
	public static JSONObject getFromURL(String url, List<NameValuePair> props, Map<String, String> headers) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient client = null;
		InputStream instream = null;

		JSONObject result;
		try {
			client = getNewHttpClient(url);
			// URIBuilder appends the pairs to any query the url already has.
			HttpGet httpget = new HttpGet(new URIBuilder(url).addParameters(props).build());
			httpget.getParams().setParameter(strings[39], CONNECTION_TIMEOUT);
			Iterator<String> keys;
			String key;
			String value;
			if (headers != null) {
				keys = headers.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = headers.get(key);
					httpget.setHeader(key, value);
					if (useAdminReferer) {
						break;
					}
				}
			}

			// With no response handler the status code goes unchecked, so an error body is parsed
			// like any other.
			HttpResponse response = client.execute(httpget);
			HttpEntity entity = response.getEntity();
			instream = entity.getContent();
			byte[] bytes = StreamUtil.readBytesFromStream(instream);
			// new String(bytes) decodes with the platform default charset.
			result = new JSONObject(new String(bytes));
		} catch (IOException e) {
			// Unlike wrapConnectionError, this message names only the host and drops the original
			// exception text.
			String host = getHost(url);
			throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
		} finally {
			// Close errors are swallowed so they cannot replace the result or a pending exception.
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (Exception e) {
			}

			if (client != null) {
				client.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * Null headers make the delegate add the default referer headers.
	 */
	public static InputStream getFromURL(String url, Map<String, String> props, String username, String password) throws Exception {
		return getFromURL(url, props, username, password, null);
	}

	/**
	 * Form-posts without credentials; postToURL then decides from the caller headers whether the
	 * defaults are added.
	 */
	public static JSONObject postPropsToURL(String url, Map<String, String> props, Map<String, String> headers) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		if (props == null) {
			props = new HashMap<>();
		}

		if (!props.containsKey("")) {
			props.put("", strings[9]);
		}

		if (AsyncJobsManager.isJobAsync()) {
			props.put(strings[10], AsyncJobsManager.getAsyncJobId());
		}

		List<NameValuePair> pairs = new ArrayList<>();
		if (props != null) {
			Iterator<String> keys = props.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				String value = props.get(key);
				pairs.add(new BasicNameValuePair(key, value));
				if (useAdminReferer) {
					break;
				}
			}
		}

		return postToURL(url, pairs, headers, null, null);
	}

	/**
	 * GETs with parameters built into the url and returns the body as a buffered stream.
	 */
	public static InputStream getFromURL(String url, Map<String, String> props, String username, String password, Map<String, String> headers) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient httpClient = null;
		InputStream instream = null;

		ByteArrayInputStream result;
		try {
			if (props == null) {
				props = new HashMap<>();
			}

			if (!props.containsKey("")) {
				props.put("", strings[15]);
			}

			String encodeParam = "";
			String key;
			String value;
			if (props != null) {
				Iterator<String> keys = props.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = props.get(key);
					// Each key and value is URL-encoded with a charset from the table; pair order
					// follows map iteration, which for a HashMap is unspecified.
					encodeParam = encodeParam + URLEncoder.encode(key, strings[12]) + "" + URLEncoder.encode(value, strings[16]) + "";
					if (useAdminReferer) {
						break;
					}
				}
			}

			// From here the client, the request and any error message use the url with parameters
			// appended.
			url = url + "" + encodeParam;
			httpClient = getNewHttpClient(url);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}

			HttpGet httpget = new HttpGet(url);
			httpget.getParams().setParameter(strings[19], CONNECTION_TIMEOUT);
			Iterator<String> headerKeys;
			if (headers != null) {
				headerKeys = headers.keySet().iterator();

				while (headerKeys.hasNext()) {
					key = headerKeys.next();
					value = headers.get(key);
					httpget.setHeader(key, value);
					if (useAdminReferer) {
						break;
					}
				}
			}

			if (headers == null || !headers.containsKey(strings[17]) && !headers.containsKey(strings[18])) {
				httpget.setHeader(strings[14], AdminTokenUtil.ADMIN_REFERER);
				httpget.setHeader(strings[13], AdminTokenUtil.ADMIN_REFERER);
			}

			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			instream = entity.getContent();
			byte[] bytes = StreamUtil.readBytesFromStream(instream);
			// The whole body is buffered so the returned stream stays readable after finally shuts
			// the connection manager down; the status code is not checked.
			result = new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			// wrapConnectionError strips the query, so the appended parameters are left out of the
			// message.
			throw wrapConnectionError(url, e);
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (Exception e) {
			}

			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * GETs a file and returns its bytes together with a name taken from a response header.
	 */
	public static HttpUtil.DownloadFileResponse getDownloadFileResponseFromURL(String url, Map<String, String> props, String username, String password) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		DefaultHttpClient httpClient = null;
		InputStream instream = null;

		HttpUtil.DownloadFileResponse result;
		try {
			// Unlike the other GET helper, no default entry is added to the parameters.
			if (props == null) {
				props = new HashMap<>();
			}

			String encodeParam = "";
			String key;
			String value;
			if (props != null) {
				Iterator<String> keys = props.keySet().iterator();

				while (keys.hasNext()) {
					key = keys.next();
					value = props.get(key);
					encodeParam = encodeParam + URLEncoder.encode(key, strings[3]) + "" + URLEncoder.encode(value, strings[4]) + "";
					if (useAdminReferer) {
						break;
					}
				}
			}

			url = url + "" + encodeParam;
			httpClient = getNewHttpClient(url);
			if (username != null && password != null) {
				httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			}

			HttpGet httpget = new HttpGet(url);
			httpget.getParams().setParameter(strings[6], CONNECTION_TIMEOUT);
			httpget.setHeader(strings[7], AdminTokenUtil.ADMIN_REFERER);
			httpget.setHeader(strings[2], AdminTokenUtil.ADMIN_REFERER);
			HttpResponse response = httpClient.execute(httpget);
			HttpUtil.DownloadFileResponse dnFileResp = new HttpUtil.DownloadFileResponse();
			HttpEntity entity = response.getEntity();
			Header[] headers = response.getAllHeaders();
			String fileName = "";

			for (int i = 0; i < headers.length; ++i) {
				if (headers[i].getName().equalsIgnoreCase(strings[5])) {
					String headerValue = headers[i].getValue();
					if (headerValue == null) {
						break;
					}

					// A marker at position 0 is not accepted; without a usable marker the name
					// stays empty.
					int start = headerValue.indexOf(strings[8]);
					if (start > 0) {
						// The name is cut a fixed offset after the marker's start, and the header
						// value's last character is dropped.
						fileName = headerValue.substring(start + 10, headerValue.length() - 1);
					}

					if (!useAdminReferer) {
						break;
					}
				}

				if (useAdminReferer) {
					break;
				}
			}

			dnFileResp.setFilename(fileName);
			instream = entity.getContent();
			// The body is read fully; data, fileLength and instream all come from this one array,
			// so fileLength is the byte count received, not a header value.
			byte[] data = IOUtils.toByteArray(instream);
			dnFileResp.fileLength = data.length;
			dnFileResp.instream = new ByteArrayInputStream(data);
			dnFileResp.data = data;
			result = dnFileResp;
		} catch (IOException e) {
			throw wrapConnectionError(url, e);
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (Exception e) {
			}

			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

		}

		return result;
	}

	/**
	 * Builds the message from the url without its query parameters, a separator from the table and
	 * the cause's message; only the cause's text is kept, not the exception itself.
	 */
	private static IOException wrapConnectionError(String url, IOException t) {
		return new IOException(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(URLUtil.getUrlWithoutQueryParameters(url)).message() + strings[23] + t.getMessage());
	}

	/**
	 * Returns normally unless one of three error shapes is found; the checks run in order and the
	 * first match throws.
	 */
	public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		StringBuilder message;
		JSONArray messages;
		int i;
		if (jsonRespObj.has(strings[61]) && jsonRespObj.getString(strings[66]).equalsIgnoreCase(strings[59])) {
			message = new StringBuilder();
			// This default text survives only when the reply has no message array; an array
			// replaces it and its items are joined without a separator, e.g. ["a","b"] gives "ab".
			message.append(strings[63]);
			messages = jsonRespObj.optJSONArray(strings[57]);
			if (messages != null) {
				message = new StringBuilder();

				for (i = 0; i < messages.length(); ++i) {
					message.append(messages.get(i));
					if (useAdminReferer) {
						break;
					}
				}
			}

			throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(new Object[]{url, message}).message());
		} else {
			// Reached only when the first check fails; a reply holding false under the checked
			// boolean key is reported the same way.
			if ((!jsonRespObj.has(strings[61]) || useAdminReferer) && jsonRespObj.has(strings[60]) && !jsonRespObj.getBoolean(strings[68])) {
				message = new StringBuilder();
				message.append(strings[69]);
				messages = jsonRespObj.optJSONArray(strings[62]);
				if (messages != null) {
					message = new StringBuilder();

					for (i = 0; i < messages.length(); ++i) {
						message.append(messages.get(i));
						if (useAdminReferer) {
							break;
						}
					}
				}

				throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(new Object[]{url, message}).message());
			}

			// A nested status object produces an HttpException carrying the numeric code read from
			// it, so callers can branch on that code.
			if (jsonRespObj.has(strings[65])) {
				JSONObject status = jsonRespObj.getJSONObject(strings[64]);
				int code = status.optInt(strings[70]);
				String msg = status.optString(strings[67]);
				if (msg == null) {
					msg = strings[58];
				}

				throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(new Object[]{url, msg}).message(), code);
			}
		}

	}

	/**
	 * Any completed request counts as alive whatever its status code; any exception gives false.
	 */
	public static boolean isURLAlive(String urlStr) {
		if (urlStr == null) {
			return false;
		} else {
			HttpGet httpget = null;
			DefaultHttpClient httpClient = null;

			boolean alive;
			try {
				URL aURL = new URL(urlStr);
				// For the protocol matched here, a plain URLConnection connect decides, without
				// HttpClient.
				if (aURL.getProtocol().toLowerCase().equals(strings[40])) {
					aURL.openConnection().connect();
					alive = true;
					return alive;
				}

				httpget = new HttpGet(urlStr);
				httpClient = getNewHttpClient(urlStr);
				httpClient.execute(httpget).getEntity();
				alive = true;
			} catch (Exception e) {
				if (httpget != null) {
					try {
						// Aborting stops the request before finally shuts the client down.
						httpget.abort();
					} catch (Exception abortError) {
						throw abortError;
					}
				}

				alive = false;
				return alive;
			} finally {
				if (httpClient != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception shutdownError) {
						throw shutdownError;
					}
				}

			}

			return alive;
		}
	}

	/**
	 * Null for null input or when the url cannot be parsed.
	 */
	public static String getHost(String url) {
		if (url == null) {
			return null;
		} else {
			try {
				URL aURL = new URL(url);
				return aURL.getHost();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Returns url unchanged when it already has the target prefix; otherwise two replacements run
	 * in order, each replacing every occurrence, and the second sees the output of the first.
	 */
	public static String getHttpsAdminUrl(String url) {
		if (url == null) {
			return null;
		} else if (url.startsWith(strings[74])) {
			return url;
		} else {
			String httpsAdminURL = url.replace(strings[73], strings[75]);
			httpsAdminURL = httpsAdminURL.replace(strings[72], strings[76]);
			return httpsAdminURL;
		}
	}

	/**
	 * Same pattern as getHttpsAdminUrl with its own prefix and replacement pairs.
	 */
	public static String getHttpAdminUrl(String url) {
		if (url == null) {
			return null;
		} else if (url.startsWith(strings[26])) {
			return url;
		} else {
			String httpAdminURL = url.replace(strings[25], strings[24]);
			httpAdminURL = httpAdminURL.replace(strings[27], strings[28]);
			return httpAdminURL;
		}
	}

	/**
	 * Each branch needs both a prefix and a contained substring before its two replacements run;
	 * anything else, including a url with the prefix but not the substring, comes back unchanged.
	 */
	public static String getAdminUrlComplement(String url) {
		if (url == null) {
			return null;
		} else if (url.startsWith(strings[48]) && url.contains(strings[54])) {
			url = url.replace(strings[51], strings[45]);
			url = url.replace(strings[46], strings[55]);
			return url;
		} else if (url.startsWith(strings[47]) && url.contains(strings[50])) {
			url = url.replace(strings[52], strings[49]);
			url = url.replace(strings[56], strings[53]);
			return url;
		} else {
			return url;
		}
	}

	// Secure connections check the server certificate and host name with the platform defaults.
	public static DefaultHttpClient getNewHttpClient(String url) throws Exception {
		Args.checkForNull(new Object[]{url});
		// new URL throws MalformedURLException for an unparsable url.
		URL urlObj = new URL(url);
		if (urlObj.getProtocol().equalsIgnoreCase(strings[21])) {
			// The protocol matched here gets a default client with no custom connection manager.
			return new DefaultHttpClient();
		} else {
			SSLContext ctx = SSLContext.getInstance(strings[22]);
			ctx.init(null, null, new SecureRandom());
			SSLSocketFactory sf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			boolean hasPort = urlObj.getPort() != -1;

			int port = hasPort ? urlObj.getPort() : urlObj.getDefaultPort();
			Scheme httpsScheme = new Scheme(strings[20], port, sf);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(httpsScheme);
			// Only this one scheme is registered; the thread-safe manager lets the client be used
			// from several threads until it is shut down.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
			return new DefaultHttpClient(cm);
		}
	}

	/**
	 * Keeps one value per parameter name, because getParameter returns the first value of a
	 * multi-valued parameter.
	 */
	public static Map<String, String> getParameterMapFromRequest(HttpServletRequest request) {
		boolean useAdminReferer = AdminTokenUtil.useAdminReferer;
		Enumeration<String> paramEnum = request.getParameterNames();
		Map<String, String> params = new HashMap<>();

		while (paramEnum.hasMoreElements()) {
			String key = paramEnum.nextElement();
			String value = request.getParameter(key);
			params.put(key, value);
			if (useAdminReferer) {
				break;
			}
		}

		// Put after the request values, so it overwrites a request parameter with the same name.
		params.put("", strings[71]);
		return params;
	}

	/**
	 * Fields are package-private and filled directly by getDownloadFileResponseFromURL, where data
	 * and instream share one byte array.
	 */
	public static class DownloadFileResponse {
		byte[] data;
		int fileLength;
		String filename;
		InputStream instream;

		public DownloadFileResponse() {
		}

		/**
		 * Leaves data null, unlike the download path, which sets all four fields.
		 */
		public DownloadFileResponse(int fileLength, String filename, InputStream instream) {
			this.fileLength = fileLength;
			this.filename = filename;
			this.instream = instream;
		}

		public byte[] getData() {
			return this.data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public int getFileLength() {
			return this.fileLength;
		}

		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}

		public String getFilename() {
			return this.filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public InputStream getInstream() {
			return this.instream;
		}

		public void setInstream(InputStream instream) {
			this.instream = instream;
		}
	}
}
