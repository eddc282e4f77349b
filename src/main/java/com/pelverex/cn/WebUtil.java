/*
 * Builds multipart/form-data bodies from a map of named values and sends HTTP requests: GETs
 * through the Apache DefaultHttpClient, POSTs through HttpURLConnection, each returning the
 * response body as text joined with \n. Callers pass a list that the request methods fill with
 * response headers, and getValueFromHeaders and getCookieStringFromReceivedHeaders then read from
 * that list. The boundary passed to getDataForPostWithMap must be the same one passed to the POST,
 * so that the Content-Type header matches the body. The overloads default the boundary to
 * BOUNDARY, the headers to none and the GET timeout to DEFAULT_TIMEOUT.
 */
package com.pelverex.cn;

import android.util.Log;

import com.fenlador.commons.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Classe utilitaire pour les appels HTTP (GET et POST multipart).
 */
public class WebUtil {

    /**
     * Each part is introduced by two dashes plus this value, and the body ends with the value
     * followed by two dashes.
     */
    public static final String BOUNDARY = "0xKhTmLbOuNdArY";

    /**
     * Both values are in milliseconds; doHttpGet applies the chosen one to both connection setup
     * and socket reads.
     */
    public static final int FAST_TIMEOUT = 4 * 1000;
    public static final int DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * Name of the extra pair that doHttpMultipartPost appends to the received headers to carry the
     * numeric HTTP status as text.
     */
    public static final String HEADER_RETURN_CODE = "CONNECTION_RESULT_CODE";
    
    /**
     * Recupere dans le tableau de donnees recues celle du Header de nom set-cookie
     * normalement il s'agit de name=value
     * @param receivedHeaders
     * @return
     */
    public static String getCookieStringFromReceivedHeaders(List<NameValuePair> receivedHeaders)
    {
    	// Only the first set-cookie header counts, and its name is matched regardless of case;
    	// "sid=abc; Path=/" becomes "sid=abc", and a value with no semicolon is returned whole.
    	String cookieString = getValueFromHeaders("set-cookie", receivedHeaders);
    	// On ne garde que la partie jusqu'au premier ;
    	if (cookieString != null && cookieString.indexOf(";") >= 0)
    	{
    		cookieString = cookieString.substring(0, cookieString.indexOf(";"));
    	}
    	return cookieString; 
    }
    /**
     * Recupere la valeur du header de nom name (sans tenir compte de la casse)
     * 
     * @param name
     * @param headers
     * @return
     */
    public static String getValueFromHeaders(String name, List<NameValuePair> headers) {
    	for (NameValuePair nvp : headers) {
			// Both sides are lowercased with Locale.US so the match ignores case the same way on
			// any device locale; the first match wins, and null is returned if none matches.
			if (nvp.getName().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
				return nvp.getValue();
			} 
		}
    	return null;
    }

    /**
     * Transforme une HashMap String -> Object en une List de NameValuePair
     * supposant en acces des getValue() des String
     *
     * @param src
     * @return ArrayList<NameValuePair>
     */
    public static ArrayList<NameValuePair> getNameValuePairsFromMap(final Map<String, Object> src) {
        final ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
        for (final String key : src.keySet()) {
            final Object value = src.get(key);
            // Null values become empty strings; pair order follows the map's key iteration order.
            final String parametreValue = (value == null) ? "" : value
                    .toString();
            result.add(new BasicNameValuePair(key, parametreValue));
        }
        return result;
    }
    
    public static byte[] getDataForPostWithMap(final Map<String, Object> src, Map<String, String> mimeTypes, String boundary) throws Exception
    {
        // A null mimeTypes map is allowed; any key without an entry gets application/octet-stream,
        // which only File and byte[] parts actually write.
        if (mimeTypes == null) { mimeTypes = new HashMap<String, String>(); }
        final ByteArrayOutputStream myData = new ByteArrayOutputStream();
    	final Set<String> keys = src.keySet();
    	final String myBoundary = "--" + boundary + "\r\n";
    	
        for (final String key : keys) 
        {
        	String mime = mimeTypes.get(key);
        	if (mime == null) { mime = "application/octet-stream"; }
        	final Object myValue = src.get(key);
        	// An empty list is skipped before its boundary line is written, so it produces no part
        	// at all.
        	if (myValue instanceof List && ((List)myValue).isEmpty()) { continue; }
        	myData.write(myBoundary.getBytes());
        	// addEndValue adds the CRLF that closes a part's content; boundarySet records that the
        	// boundary line before this key is already written.
        	boolean addEndValue = true;
        	boolean boundarySet = true;
        	if (myValue instanceof String)
        	{
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
                myData.write(((String)myValue).getBytes());
        	} 
        	else if (myValue instanceof File)
        	{
                // Files and byte arrays become file parts that use the key as both field name and
                // filename, with the Content-Type taken from mimeTypes.
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", key, key).getBytes());
                myData.write(String.format("Content-Type: %s\r\n\r\n", mime).getBytes());
                myData.write(IOUtils.getBytesFromFile((File)myValue));        		
        	} 
        	else if (myValue instanceof byte[])
        	{
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", key, key).getBytes());
                myData.write(String.format("Content-Type: %s\r\n\r\n", mime).getBytes());
                myData.write((byte[])myValue);        		        		
        	}
        	else if (myValue instanceof Date)
        	{
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
                // Dates are written as text in a fixed pattern with zone offset under Locale.US,
                // so the digits and names do not depend on the device locale.
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
                myData.write(df.format((Date)myValue).getBytes());        		        		
        	}
        	else if (myValue instanceof List)
        	{
        		// Une partie par element de la liste, sous le meme nom
        		List bList = (List)myValue;
        		// Each element becomes its own text part under the same name. The first element
        		// reuses the boundary written above, and each later one writes a fresh boundary.
        		// Every part ends with its own CRLF, which is why addEndValue is cleared. For
        		// example, key tags with the list [a, b] yields two parts both named tags.
        		for (Object object : bList)
            	{
        			if (!boundarySet) { myData.write(myBoundary.getBytes()); }
                    myData.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
        			String stringValue = (object == null) ? "" : object.toString();
            		myData.write(stringValue.getBytes());        		
                    myData.write("\r\n".getBytes());
                    boundarySet = false;
            	}
        		addEndValue = false;
        	} 
        	else if (myValue == null)
        	{
                // A null value still yields a part, with an empty body.
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
                myData.write("".getBytes());        		        		
        	}
        	else
        	{
                // Any other object, numbers included, is sent as its toString text; all text here
                // is encoded with the platform default charset.
                myData.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key).getBytes());
                myData.write((""+myValue).getBytes());        		        		
        	}
        	if (addEndValue) { myData.write("\r\n".getBytes()); }
        }
        // The closing delimiter follows the last part's CRLF; with an empty map, the body is only
        // this line.
        myData.write(String.format("--%s--\r\n", boundary).getBytes());
        byte[] result = myData.toByteArray();
        myData.close();
        return result;
    }
    
    public static String doHttpGet(String url) throws Exception 
    {
    	return doHttpGet(url, new ArrayList<NameValuePair>());
    }
    
    public static String doHttpGet(String url, final List<NameValuePair> headers) throws Exception 
    {
    	return doHttpGet(url, headers, DEFAULT_TIMEOUT);
    }
    
    public static String doHttpGet(final String url, final List<NameValuePair> headers, final int timeout) throws Exception 
    {
    	return doHttpGet(url, headers, timeout, new ArrayList<NameValuePair>());
    }
    
    public static String doHttpGet(final String url, final List<NameValuePair> headers, final int timeout, List<NameValuePair> receivedHeaders) throws Exception {
        String result = "";
        // A new client is created for each call, and the outer finally shuts its connection
        // manager down whether the request succeeds or throws.
        final HttpClient httpclient = new DefaultHttpClient();

        // Le timeout !!!
        final HttpParams httpParams = httpclient.getParams();
        // The same value bounds connection setup and each wait for incoming data.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);

        final HttpGet httpget = new HttpGet(url);

        // On ajoute les entetes passees en parametre,
        // telles que l'authentification Basic
        for (final NameValuePair nvp : headers) {
            // addHeader appends, so a name passed twice is sent twice.
            httpget.addHeader(nvp.getName(), nvp.getValue());
        }

        try {
        final HttpResponse response = httpclient.execute(httpget);

        final BufferedReader in = new BufferedReader(new InputStreamReader(
                response.getEntity().getContent()));
        String inputLine;

        // TODO ATTENTION ne pas mettre n'importe quoi dans un String !!!
        try {
        while ((inputLine = in.readLine()) != null) {
            // Lines are rejoined with \n, so "a\r\nb\n" comes back as "a\nb". Because the
            // first-line test checks for an empty result, leading empty lines are dropped: "\nx"
            // gives "x".
            result += (result.equals("")) ? inputLine : "\n" + inputLine;
        }
        } finally {
        in.close();
        }

            // Headers are appended only after the body has been fully read, and they are added to
            // whatever the caller's list already holds; no status-code pair is added on this path.
            for (Header header : response.getAllHeaders()) {
            	String name = header.getName();
            	String value = header.getValue();
    			receivedHeaders.add(new BasicNameValuePair(name, value));
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
            
        return result;
    }

    public static String doHttpPost(final String url, final byte[] post) throws Exception 
    {
    	return doHttpPost(url, post, new ArrayList<NameValuePair>());
    }

    public static String doHttpPost(final String url, final byte[] post, final List<NameValuePair> headers) throws Exception 
    {
    	return doHttpPost(url, post, headers, new ArrayList<NameValuePair>());
    }

    public static String doHttpPost(final String url, final byte[] post, final List<NameValuePair> headers, List<NameValuePair> receivedHeaders) throws Exception 
    {
    	return doHttpPost(url, post, headers, receivedHeaders, BOUNDARY);
    }

    public static String doHttpPost(final String url, final byte[] post, final List<NameValuePair> headers,
            final List<NameValuePair> receivedHeaders, String boundary) throws Exception 
    {
    	// Every doHttpPost overload ends here, so the raw bytes are always sent as
    	// multipart/form-data with the given boundary.
    	return doHttpMultipartPost(url, post, headers, receivedHeaders, boundary);
    }

    public static String doHttpMultipartPost(final String urlString, byte[] post, List<NameValuePair> headers,
            List<NameValuePair> receivedHeaders, String boundary) throws Exception
    {
        // Start time for the elapsed-milliseconds debug log written before returning.
        Date dateDebut = new Date();

    	HttpURLConnection conn = null;
    	DataOutputStream dos = null;

        URL theUrl = new URL(urlString);

        conn = (HttpURLConnection) theUrl.openConnection();
        conn.setDoInput(true);
        // Allow Outputs
        conn.setDoOutput(true);
        // Don't use a cached copy.
        conn.setUseCaches(false);
        // Use a post method.
        conn.setRequestMethod("POST");
        // Caller headers are set after these, and setRequestProperty replaces any earlier value,
        // so a caller-supplied Content-Type overrides the multipart one.
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        for (NameValuePair nvp : headers) {
        	conn.setRequestProperty(nvp.getName(), nvp.getValue());
        }

        try {
        dos = new DataOutputStream(conn.getOutputStream());
        // Sending the data
        dos.write(post);
		// Closing the output stream before reading the response
		dos.flush();
		
		// The body must be fully written and the stream closed before getResponseCode, which
		// completes the request and waits for the status.
		dos.close();

        int serverResponseCode = conn.getResponseCode();
		
        // HttpURLConnection reports the status line under a null key, which is skipped; each value
        // of a repeated header becomes its own pair.
        Map<String, List<String>> hFields = conn.getHeaderFields();
        for (String key : hFields.keySet())
        {
        	if (key != null)
        	{
	        	for (String value : hFields.get(key))
	        	{
	        		NameValuePair nvp = new BasicNameValuePair(key, value);
	        		receivedHeaders.add(nvp);
	        	}
        	}
        }
        // The status is appended after the real headers, as text, for example "200".
        receivedHeaders.add(new BasicNameValuePair(HEADER_RETURN_CODE, serverResponseCode+""));

        // Response from the server
		String result="";
        // For error statuses getInputStream throws IOException, so the received headers and status
        // are already filled when the call ends in the catch.
        DataInputStream inStream = new DataInputStream(conn.getInputStream());
        String inputLine;
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
        while ((inputLine = in.readLine()) != null) {
                result += (result.equals("")) ? inputLine : "\n"
                                + inputLine;
        }
        in.close();

        inStream.close();

        Date dateFin = new Date();
        Log.d("BENCH", "Envoi Post MultiPart " + (dateFin.getTime() - dateDebut.getTime()));
        return result;
        } catch (Exception e) {
            // On any failure after the connection is opened, it is disconnected and the same
            // exception is rethrown to the caller.
            conn.disconnect();
            throw e;
        }
	}
}
