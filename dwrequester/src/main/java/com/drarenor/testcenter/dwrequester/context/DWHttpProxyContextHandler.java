/*
 * Relays a JSON-described HTTP call to another server and sends its status and body back to the
 * caller. DWContextHandler parses the request body into a map, and invoke turns the map's
 * httpMethod, url, headers and parameters into an Apache HttpClient request. Each call builds its
 * own client from getHttpClient, with a new connection pool and cookie store, and closes it once
 * the reply is relayed, so nothing carries over from one call to the next.
 */
package com.drarenor.testcenter.dwrequester.context;

import com.google.gson.Gson;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class DWHttpProxyContextHandler extends DWBaseContextHandler {

	@Override
	protected int DWContextHandler(HTTPServer.Request request, HTTPServer.Response response) throws Exception {
		String body = super.getBodyAsString(request);
		//==============================
		//使用gson转换对象
		//==============================		
        Gson gson = new Gson(); //利用gson把json转成对象
        // Gson reads untyped JSON into nested maps and lists, with every number as a Double; the
        // casts in invoke rely on "headers" and "parameters" being JSON arrays of objects.
        Map<String, Object> serviceInfo = gson.fromJson(body, Map.class);
        invoke(serviceInfo, response);
		return 0;
	}
	
	/**
	 * Headers are added before parameters, and the URI is set last, just before build; if the call
	 * fails, the exception propagates after the client is closed and nothing is written to the
	 * caller's response.
	 */
	private void invoke(Map<String, Object> serviceInfo,HTTPServer.Response response) throws Exception{
		 CloseableHttpClient httpclient = getHttpClient();
		 
		 RequestBuilder builder;
		 
		 String method = (String)serviceInfo.get("httpMethod");
		 // A missing httpMethod falls back to POST, as does any method not listed below, such as
		 // "patch"; lower-casing lets "GET" and "get" match the same case.
		 if(method == null ) { method = "post";}
		 method = method.toLowerCase();
		 switch(method) {
		 	case "post":
		 		builder = RequestBuilder.post(); break;
		 	case "get":
		 		builder = RequestBuilder.get(); break;
		 	case "delete":
		 		builder = RequestBuilder.delete(); break;
		 	case "put":
		 		builder = RequestBuilder.put(); break;
		 	default:
		 		builder = RequestBuilder.post(); break;
		 }

		 
		 String url = (String)serviceInfo.get("url");

		 List<Map<String, Object>> parameters = ( List<Map<String, Object>>)serviceInfo.get("parameters");
		 List<Map<String, Object>> headers = (List<Map<String, Object>>)serviceInfo.get("headers");	 
		 
		 if(headers != null) {
			 
			 for(Map<String, Object> header : headers) {
				 // Values are turned into strings, so a JSON number 5 arrives as the Double 5.0
				 // and is sent as "5.0"; a null value stays null.
				 String value = header.get("value") == null ? null : header.get("value").toString();
				 builder.addHeader((String)header.get("name"), value );			 
			 }
		 }
		 
		 if(parameters != null) {
			 // For GET the parameters are only added through the builder, and no body is attached.
			 if("get".equals(method)) {
				 for(Map<String, Object> parameter : parameters) {
					 String value = parameter.get("value") == null ? null : parameter.get("value").toString();
					 builder.addParameter((String)parameter.get("name"), value ); 
				 }			 
			 }else {
				 // Other methods also send the parameters as a flat JSON object in the body; a
				 // repeated name keeps its last value, and by default Gson leaves out entries
				 // whose value is null.
				 Map<String, String> jsonMap = new HashMap<String, String>();
				 for(Map<String, Object> parameter : parameters) {	
					 String value = parameter.get("value") == null ? null : parameter.get("value").toString();
					 builder.addParameter((String)parameter.get("name"), value ); 	
					 jsonMap.put((String)parameter.get("name"), value);
				 }
				 Gson gson = new Gson(); //利用gson把参数转成json
				 String bodyJson = gson.toJson(jsonMap);
			     builder.setEntity(new StringEntity(bodyJson, ContentType.APPLICATION_JSON));		 
			 }
		 }
		 

		 HttpUriRequest request = builder.setUri(url)
				 						 .build();


		 // The response and the client, with its pooled connections, are closed once answered.
		 try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
			 String body = EntityUtils.toString(httpResponse.getEntity());


			 response.getHeaders().add("Content-Type", "text/plain");
			 // The remote status code is passed through unchanged, and the remote body is re-sent
			 // as plain text whatever content type it had.
			 response.send(httpResponse.getStatusLine().getStatusCode(), body);
		 } finally {
			 httpclient.close();
		 }
	}
	
	private static CloseableHttpClient getHttpClient() throws Exception {
		SSLContextBuilder builder = new SSLContextBuilder();
		// The JRE's default trust store, and host names verified against the certificate.
		builder.loadTrustMaterial((KeyStore) null, null);
		// The one SSL socket factory serves "https" both in the registry below and on the client
		// builder.
		SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", new PlainConnectionSocketFactory()).register("https", sslConnectionSocketFactory).build();
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
		registry);
		// The pool allows at most 100 open connections in all, though each client built here
		// serves a single request.
		cm.setMaxTotal(100);
		
		//create HttpClient
		CloseableHttpClient httpclient = HttpClients.custom()
		        .setSSLSocketFactory(sslConnectionSocketFactory)
		        .setDefaultCookieStore(new BasicCookieStore())
			    .setConnectionManager(cm)
		        .build();
		
		return httpclient;
	}
}
