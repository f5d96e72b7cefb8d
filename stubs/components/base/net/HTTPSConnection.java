// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.net;

import components.base.version.UpdateRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// a request to a server over https://; with no trusted certificate pinned, the server's is accepted
public class HTTPSConnection extends HTTPConnection {
    private X509Certificate trusted;

    public void setTrusted(X509Certificate trusted) {
        this.trusted = trusted;
    }

    // posts the request in its base64 form
    public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request) throws IOException {
        byte[] body = request.toBase64().getBytes(StandardCharsets.US_ASCII);
        post(open(url, productId, login, password), new ByteArrayInputStream(body), body.length);
    }

    // posts size bytes of the stream, with the file name and the request's base64 form in headers
    public void sendPost(String url, InputStream data, String fileName, String agentId, String login, String password, long size, UpdateRequest request) throws IOException {
        HttpURLConnection con = open(url, agentId, login, password);
        con.setRequestProperty("FileName", fileName);
        con.setRequestProperty("UpdateRequest", request.toBase64());
        post(con, data, size);
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    protected String scheme() {
        return "https://";
    }

    @Override
    protected HttpURLConnection open(String url, String agentId, String login, String password) throws IOException {
        HttpURLConnection con = super.open(url, agentId, login, password);
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(trustingContext().getSocketFactory());
            ((HttpsURLConnection) con).setHostnameVerifier((hostname, session) -> true);
        }
        return con;
    }

    private SSLContext trustingContext() throws IOException {
        TrustManager trustManager = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (trusted != null && !trusted.equals(chain[0]))
                    throw new CertificateException("The server's certificate is not the trusted one");
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return context;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private static void post(HttpURLConnection con, InputStream data, long size) throws IOException {
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setFixedLengthStreamingMode(size);
        try (OutputStream out = con.getOutputStream()) {
            data.transferTo(out);
        }
    }
}
