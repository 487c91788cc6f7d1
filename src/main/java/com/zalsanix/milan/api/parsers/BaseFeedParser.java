/*
 * Fetches feed data over HTTP for the subclass parsers and tracks JSON pagination. A subclass
 * passes the feed URL and app to the constructor, which captures the login name and password. Its
 * parse method then calls getInputStream for a Basic-authenticated GET, getFreeAccessInputStream
 * for a GET without credentials, or getPushNotificationsInputStream for an authenticated POST of
 * an XML body. Each of these reads the whole reply into a String, logs it and returns an in-memory
 * stream, except the pre-API-9 POST path, which returns the entity stream as it is. getJSONData
 * turns the reply into a JSONObject and records the current and total page in metadata, which
 * hasMorePages reads.
 */
package com.zalsanix.milan.api.parsers;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Parser for every entity necessary in Milan Mobile Campaigns
 */
public abstract class BaseFeedParser {

	// keys of the JSON metadata
	public static final String PARSE_KEY_META = "meta";
	/**
	 * These are nested as meta.pagination.current_page and meta.pagination.total_pages in a JSON
	 * reply; only those two pagination keys are read here.
	 */
	public static final String PARSE_KEY_PAGINATION = "pagination";
	public static final String PARSE_KEY_TOTAL_PAGES = "total_pages";
	public static final String PARSE_KEY_TOTAL_ENTRIES = "total_entries";
	public static final String PARSE_KEY_CURRENT_PAGE = "current_page";
	public static final String PARSE_KEY_PER_PAGE = "per_page";
	
	public static final String METADATA_PARSER_PAGE = "metadata_page";
	public static final String METADATA_PARSER_PAGES = "metadata_pages";
	
	/**
	 * Set once by the constructor and reused by every request method.
	 */
	protected URL feedUrl;
	/**
	 * Copied from the app at construction, so credentials changed later in the app are not seen by
	 * this parser.
	 */
	protected String loginName;
	protected String loginPassword;
	protected MilanApp _app;
	/**
	 * Null until a JSON reply has been parsed; each parse replaces the table rather than merging
	 * into it.
	 */
	protected Hashtable<String,Integer> metadata;

	
	/**
	 * Starts a fresh table before reading, so a reply lacking meta or pagination leaves it empty
	 * and makes hasMorePages false; the JSON error is logged, not thrown. A reply with
	 * current_page 2 and total_pages 5 stores page 2 and pages 5.
	 */
	public void parseJSONMetaData(JSONObject jsonObj){
		metadata = new Hashtable<String, Integer>();
		try {
			JSONObject meta = jsonObj.getJSONObject(BaseFeedParser.PARSE_KEY_META);
			JSONObject jPagination = meta.getJSONObject(BaseFeedParser.PARSE_KEY_PAGINATION);
			Integer page = jPagination.getInt(BaseFeedParser.PARSE_KEY_CURRENT_PAGE);
			Integer pages = jPagination.getInt(BaseFeedParser.PARSE_KEY_TOTAL_PAGES);
			metadata.put(METADATA_PARSER_PAGE, page);
			metadata.put(METADATA_PARSER_PAGES, pages);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("BaseFeedParser METADATA ERROR", e.getMessage());
		}
	}
	
	public Hashtable<String,Integer> getMetaData(){
		
		return metadata;
	}

	/**
	 * The entities read from the feed; each parser returns its own type.
	 */
	public Object parse() throws Exception {
		return null;
	}

	/**
	 * True when the last JSON reply's pagination names a page after the current one.
	 */
	public boolean hasMorePages() {
		// With page 2 and pages 5 this is true; with 5 and 5 it is false, and before any JSON is
		// parsed it is false rather than throwing.
		return metadata != null && metadata.containsKey(METADATA_PARSER_PAGES)
				&& metadata.get(METADATA_PARSER_PAGE) < metadata.get(METADATA_PARSER_PAGES);
	}
	/**
	 * Default constructor, required for any class that inherits this one
	 * 
	 * @param feedUrl
	 */
	protected BaseFeedParser(String feedUrl, MilanApp app) {
		// A malformed URL fails construction with an unchecked exception, so a parser never exists
		// with a null feedUrl.
		try {
			this.feedUrl = new URL(feedUrl);
		}
		catch (MalformedURLException e) {
			Log.e("Base Feed Parser",e.getMessage());
			throw new RuntimeException(e);
		}
		this._app = app;
		this.loginName = app.getMilanUserName(); 
		this.loginPassword = app.getMilanPassword();
	}

	/**
	 * Grabs the InputStream from the Server using username and password authentication.
	 * 
	 * @return InputStream of data to be consumed by application, or null on failure
	 */
	protected InputStream getInputStream() {
		try {
			// Below API 9 the Apache client answers an auth challenge only from the feed's host and
			// port. No status check is made, so an error body is returned as data.
			if (Build.VERSION.SDK_INT < 9) {
				try {
					HttpGet httpget = new HttpGet(feedUrl.toString());
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(feedUrl.getHost(), feedUrl.getPort() != -1 ? feedUrl.getPort() : feedUrl.getDefaultPort()),
							new UsernamePasswordCredentials(loginName,
									loginPassword));
					HttpResponse response = httpClient.execute(httpget);
					InputStream in = response.getEntity().getContent();
					String str_data = readFully(in, "UTF-8");
					in.close();
					Log.d("Base Feed Parser Response XML ", str_data);
					return (stringToInputStream(str_data));
				} catch (IOException e) {
					// The wrapped exception is caught by the outer catch below, so this path also
					// returns null on failure.
					throw new RuntimeException(e);
				}
			} else {
				HttpURLConnection conn = (HttpURLConnection) feedUrl
						.openConnection();
				// Credentials are sent pre-emptively as user:password in Base64; NO_WRAP stops the
				// encoder from appending a line break inside the header value.
				String authorization = String.format("%s:%s", loginName,
						loginPassword);
				byte[] encodedBytes = Base64
						.encode(authorization.getBytes(), Base64.NO_WRAP);
				authorization = "Basic " + new String(encodedBytes);
				conn.setRequestProperty("Authorization", authorization);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				// getResponseCode completes the request. Only 200, 201 and 202 count as success;
				// any other status disconnects and falls through to return null.
				int status = conn.getResponseCode();
				String message = conn.getResponseMessage();
				boolean success = status == 200 || status == 201 || status == 202 ? true
						: false;
				Log.d("BaseFeedParser:getInputStream", String.format(
						"StatusCode=%s \n Message: %s", String.valueOf(status),
						message));
				if (success) {
					InputStream in = conn.getInputStream();
					try {
						// The body is read in full so it can be logged and the connection's stream
						// closed by the finally before any parsing starts; a read error
						// disconnects and goes on to the outer catch.
						String str_data = readFully(in, "utf-8");
						Log.d("Base Feed Parser Response XML ", str_data);
						return (stringToInputStream(str_data));
					} catch (IOException e) {
						conn.disconnect();
						throw e;
					} finally {
						in.close();
					}
				} else
					conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("Base Feed Parser:getInputStream",e.getMessage()!=null?e.getMessage():"Malformed URL!");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Base Feed Parser:getInputStream",e.getMessage()!=null?e.getMessage():"IO Exception");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Base Feed Parser:getInputStream",e.getMessage()!=null?e.getMessage():"Null Exception");
		}
		// Reached on a non-success status or any caught exception, so callers receive null rather
		// than an exception.
		return null;
	}
	
	/**
	 * Unlike getInputStream, any IOException here escapes as an unchecked exception instead of
	 * yielding null.
	 */
	protected InputStream getFreeAccessInputStream(){
		try {
		    // This sets a process-wide system property, so keep-alive is off for later
		    // HttpURLConnection use across the app, not only for this request.
		    System.setProperty("http.keepAlive", "false");
			InputStream in = feedUrl.openStream();
			try {
				String str_data = readFully(in,"UTF-8");
				Log.d("Base Feed Parser Response XML ", str_data);
				return(stringToInputStream(str_data));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Reads the authenticated reply line by line into one String, then parses it and refreshes the
	 * pagination metadata.
	 */
	protected JSONObject getJSONData(){
		String json = "";
		JSONObject jObj = null;
		InputStream is = getInputStream();
		try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
        } catch (Exception e) {
            // If getInputStream returned null, the reader constructor throws, this catch logs it
            // and json stays empty.
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        try {
            // An empty or non-JSON string throws here, so the method returns null and metadata
            // keeps its previous value.
            jObj = new JSONObject(json);
            parseJSONMetaData(jObj);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }		
		return jObj;
	}
	
	/**
	 * POSTs body as UTF-8 XML with the stored credentials and returns the reply as a stream, or
	 * null.
	 */
	protected InputStream getPushNotificationsInputStream(String body) {
		InputStream content = null;
		if (Build.VERSION.SDK_INT < 9) {
			try {
				HttpPost httppost = new HttpPost(feedUrl.toString());
				StringEntity se = new StringEntity( body, "UTF-8" ); 
				se.setContentType("text/xml");
				httppost.setHeader("Content-Type","text/xml;charset=UTF-8");				
				httppost.setEntity(se);
				DefaultHttpClient httpClient = new DefaultHttpClient();      
				// AuthScope(null, -1) matches any host and port, whereas the GET path limits the
				// credentials to the feed's own host and port.
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, -1),
						new UsernamePasswordCredentials(loginName,
								loginPassword)); 
				HttpResponse response = httpClient.execute(httppost);  
				Log.v("Get Push Notifications", String.format("Sent Request: %s \n With headers: %s", feedUrl.toString(), Arrays.toString(httppost.getAllHeaders())));
				HttpEntity entity = response.getEntity();
				// The entity's stream is returned without a status check or buffering, so it stays
				// tied to the connection; an IOException in this branch escapes as an unchecked
				// exception.
				content = entity.getContent();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				HttpURLConnection conn = (HttpURLConnection) feedUrl
						.openConnection();
				String authorization = String.format("%s:%s", loginName,
						loginPassword);
				byte[] encodedBytes = Base64
						.encode(authorization.getBytes(), Base64.NO_WRAP);
				authorization = "Basic " + new String(encodedBytes);
				conn.setRequestProperty("Authorization", authorization);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"text/xml;charset=UTF-8");
				conn.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				//Send request
				OutputStream os = conn.getOutputStream();
				// The body has to be written and closed before getResponseCode below reads the
				// status.
				os.write(body.getBytes("UTF-8"));
				os.flush();
				os.close();

				int status = conn.getResponseCode();
				String message = conn.getResponseMessage();
				boolean success = status == 200 || status == 201 || status == 202 ? true
						: false;
				Log.d("getPushNotificationsInputStream", String.format(
						"StatusCode=%s \n Message: %s", String.valueOf(status),
						message));
				// As in the GET path, only 200 to 202 return data; other statuses and caught
				// exceptions leave content null.
				if (success) {
					InputStream in = conn.getInputStream();
					String str_data = readFully(in, "utf-8");
					in.close();
					Log.d("Get Push Notifications Response Data ", str_data);
					return (stringToInputStream(str_data));
				} else
					conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.e("Get Push Notifications InputStream",e.getMessage()!=null?e.getMessage():"Malformed URL!");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Get Push Notifications InputStream",e.getMessage()!=null?e.getMessage():"IO Exception");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Get Push Notifications InputStream",e.getMessage()!=null?e.getMessage():"Null Exception");
			}
		}
		return content;
	}
	
	public InputStream stringToInputStream(String str_data) {
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(str_data.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return(stream);
	}
	
	/**
	 * Reads an {@link InputStream} to a String using the provided character set.
	 * 
	 * @param in {@link InputStream} to read to a String.
	 * @param encoding Expected encoding of InputStream.
	 * @return String representation of the {@link InputStream}.
	 * @throws IOException
	 */
	public String readFully(final InputStream in, final String encoding) throws IOException {
		// The whole stream is collected as bytes before decoding, so multi-byte characters split
		// across two 1024-byte reads still decode intact.
		return new String(readFully(in), encoding);
	}

	/**
	 * Reads an {@link InputStream} to the end and returns the resulting byte array.
	 * 
	 * @param in	{@link InputStream} to read.
	 * @return	Byte array read from the {@link InputStream}.
	 * @throws IOException
	 */
	private byte[] readFully(final InputStream in) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1, keeping only count bytes of each
			// chunk because a read can fill the buffer partly.
			for (int count; (count = in.read(buffer)) != -1; ) {
				baos.write(buffer, 0, count);
			}
			return baos.toByteArray();
		} catch (final IOException e) {
			throw e;
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
	}
}
