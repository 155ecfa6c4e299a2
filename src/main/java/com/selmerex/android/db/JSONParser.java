package com.selmerex.android.db;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Every server call goes through here. Bodies are JSON. The string methods return the response
 * body whatever the status, so callers can read {"success":false,...} error bodies, and "" when
 * the request itself fails. The delete and update calls return true on a 2xx status.
 */
public class JSONParser {

    public JSONParser() {
    }

    public String getJSONFromUrlUsingGetMethod(String url, String autoKey, Context context) {
        return get(url, autoKey);
    }

    public String getDevicesJSONFromUrlUsingGetMethod(String url, String autoKey, Context context) {
        return get(url, autoKey);
    }

    public String getLatestFromUrlUsingGetMethod(String url, String autoKey, Context context) {
        return get(url, autoKey);
    }

    public boolean deleteJSONFromUrlUsing(String url, String autoKey, Context context) {
        return delete(url, autoKey, null);
    }

    public boolean deleteJSONFromUrlUsing(String url, String autoKey, StringEntity strEntity, Context context) {
        return delete(url, autoKey, strEntity);
    }

    /**
     * authorization is the whole header value, e.g. "Token token=KEY".
     */
    public boolean updateJSONFromUrl(String url, String authorization, StringEntity strEntity) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setEntity(strEntity);
        return isSuccess(execute(httpPut, authorization));
    }

    /**
     * authorization is the whole header value ("Token token=KEY", "Basic ..."); an empty one sends
     * no Authorization header.
     */
    public String getJSONFromUrlUsingPostMethod(String url, String authorization, StringEntity strEntity) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(strEntity);
        return bodyOf(execute(httpPost, authorization));
    }

    // GET and DELETE callers pass the bare key, so the token form is added here.
    private String get(String url, String autoKey) {
        return bodyOf(execute(new HttpGet(url), "Token token=" + autoKey));
    }

    private boolean delete(String url, String autoKey, StringEntity strEntity) {
        HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
        if (strEntity != null)
            httpDelete.setEntity(strEntity);
        return isSuccess(execute(httpDelete, "Token token=" + autoKey));
    }

    private static String bodyOf(Response response) {
        return response == null ? "" : response.body;
    }

    private static boolean isSuccess(Response response) {
        return response != null && response.status >= 200 && response.status < 300;
    }

    /**
     * Sends the request and reads the whole body; null when the request fails.
     */
    private Response execute(HttpRequestBase request, String authorization) {
        CloseableHttpClient httpClient = newClient();
        try {
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "application/json");
            if (authorization != null && !authorization.equals(""))
                request.setHeader("Authorization", authorization);

            HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity httpEntity = httpResponse.getEntity();
            Response response = new Response();
            response.status = httpResponse.getStatusLine().getStatusCode();
            response.body = httpEntity == null ? "" : EntityUtils.toString(httpEntity, "UTF-8");
            return response;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * HttpClients.createDefault() cannot be used: its TLS factory needs hostname verifiers that the
     * platform's own copy of org.apache.http.conn.ssl lacks (NoSuchFieldError INSTANCE). So the
     * client gets its socket factories here, https through the small factory below.
     */
    private static CloseableHttpClient newClient() {
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build())).build();
    }

    private static class Response {
        int status;
        String body;
    }

    /**
     * HttpDelete cannot carry a body; clipboards/ takes its ids in one.
     */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        HttpDeleteWithBody(String url) {
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    /**
     * TLS over the platform's default SSL socket factory, with the host name checked.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null)
                sock.bind(localAddress);
            sock.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            sslSocket.startHandshake();
            if (!new DefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name does not match: " + target);
            }
            return sslSocket;
        }
    }
}
