// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.net;

import components.base.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

// a request to a server over http://, through the proxy that is set
public class HTTPConnection {
    protected HttpURLConnection connection;
    private int timeout;
    private String proxyServer;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean proxyUseDefault;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setProxyUseDefault(boolean proxyUseDefault) {
        this.proxyUseDefault = proxyUseDefault;
    }

    // login and password go as basic auth, the agent id in a header
    public void sendGet(String url, String agentId, String login, String password) throws IOException {
        open(url, agentId, login, password).connect();
    }

    public int getResponse() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getResponseStream() throws IOException {
        return getResponse() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public void close() {
        connection.disconnect();
    }

    protected String scheme() {
        return "http://";
    }

    // each request opens a new connection; a url without a scheme takes this class's
    protected HttpURLConnection open(String url, String agentId, String login, String password) throws IOException {
        URL target = new URL(url.contains("://") ? url : scheme() + url);
        if (!StringUtils.isNullOrEmpty(proxyServer)) {
            connection = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)));
            if (proxyUser != null)
                connection.setRequestProperty("Proxy-Authorization", basicAuth(proxyUser, proxyPassword));
        } else if (proxyUseDefault) {
            connection = (HttpURLConnection) target.openConnection();
        } else {
            connection = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (agentId != null)
            connection.setRequestProperty("AgentId", agentId);
        if (login != null)
            connection.setRequestProperty("Authorization", basicAuth(login, password));
        return connection;
    }

    private static String basicAuth(String user, String password) {
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
