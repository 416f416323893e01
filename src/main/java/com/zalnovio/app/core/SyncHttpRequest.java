/*
 * Performs blocking HTTP requests with the Apache client and can turn the reply into JSON. The
 * three shorter http overloads fill in null post data, null headers or a timeout of -1, then
 * delegate to the four-argument form. That form builds and executes the request and returns either
 * the HttpResponse or the Throwable it caught, instead of throwing. httpJSON sits on top of it: it
 * issues a GET with no headers and no timeout, then turns whatever came back into a JSONObject, a
 * status-line string, an error message or the Throwable itself.
 */
package com.zalnovio.app.core;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyncHttpRequest {

    /**
     * The return type varies: a JSONObject for a 200 reply; the status line text, such as
     * "HTTP/1.1 404 Not Found", for any other code; the exception message when reading or parsing
     * the body fails, which can itself be null; or the Throwable from the request.
     */
    public static Object httpJSON(String url){
        Object result = http(url);

        if(result == null){
            return null;
        }

        if(result instanceof HttpResponse){
            HttpResponse response = (HttpResponse) result;
            try
            {
                if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
                {
                    final String resString = EntityUtils.toString(response.getEntity());
                    result = new JSONObject(resString);
                }else{
                    result = response.getStatusLine().toString();
                }
            }
            catch (Throwable t) {
                result = t.getMessage();
            }
            return result;
        }else if(result instanceof Throwable){
            return result;
        }
        return null;
    }


    public static Object http(String url){
        return http(url, null, null, -1);
    }
    public static Object http(String url, Map<String, String> headers){
        return http(url, null, headers, -1);
    }
    /**
     * A non-null postData turns the request into a POST, even when the map is empty.
     */
    public static Object http(String url, Map<String, Object> postData, Map<String, String> headers){
        return http(url, postData, headers, -1);
    }

    /**
     * Callers must test the returned Object with instanceof, because failures come back as the
     * caught Throwable rather than being thrown.
     */
    public static Object http(String url, Map<String, Object> postData, Map<String, String> headers, int timeout){
        Object result = null;
        try{
            HttpResponse response = null;
            HttpUriRequest request = null;
            if(postData == null){
                request = new HttpGet(url);
            }else{
                request = new HttpPost(url);
                ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
                Set<String> keySet = postData.keySet();
                for (String key : keySet) {
                    try {
                        // A key whose value is null, or whose toString throws, is dropped
                        // silently, so the form body may hold fewer pairs than postData.
                        values.add(new BasicNameValuePair(key, postData.get(key).toString()));
                    } catch (Throwable t) {

                    }
                }
                ((HttpPost)request).setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
            }
            if(headers != null){
                Set<String> keySet = headers.keySet();
                for (String key : keySet) {
                    request.addHeader(key, headers.get(key));
                }
            }
            HttpClient httpClient = null;
            // A timeout of -1 keeps the client defaults. Any other value, in milliseconds, is used
            // both for connecting and for waiting on the socket, so 5000 allows up to five seconds
            // for each.
            if(-1 == timeout){
                httpClient = new DefaultHttpClient();
            }else{
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                HttpConnectionParams.setSoTimeout(httpParameters, timeout);
                httpClient = new DefaultHttpClient(httpParameters);
            }
            response = httpClient.execute(request);
            result = response;
        }catch(Throwable t){
            result = t;
        }
        return result;
    }
}
