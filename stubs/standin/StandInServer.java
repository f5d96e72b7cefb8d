// Stand-in for the servers the watchdog talks to, which are not to be had here: the agent
// service's health answer, the sync server's rescue packages and the update server. The same
// handlers serve on an HTTP and an HTTPS port (its key: stubs/standin.p12, made once with keytool;
// start it from the repository's root). Every answer is computed from the request and the data folder:
//   TasksRunned.xml        the agent service's health document
//   logins.properties      the sync server's logins, login=password
//   rescue/<agent id>.zip  a rescue package waiting for that agent
//   hotfix/<version>.zip   a hotfix package for that agent version
//   logs/                  the logs that agents posted
package standin;

import components.base.version.UpdateRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public final HttpServer http;
    public final HttpsServer https;
    private final Path data;

    public static void main(String[] args) throws Exception {
        new StandInServer(Paths.get(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("Stand-in server on http://localhost:" + args[1] + " and https://localhost:" + args[2] + ", data in " + args[0]);
    }

    public StandInServer(Path data, int httpPort, int httpsPort) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/json/system/health", this::health);
            server.createContext("/sync/getDBRescuePackage", this::rescue);
            server.createContext("/update/agent/", this::update);
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    // the agent service: its health document, 404 when it has none
    private void health(HttpExchange exchange) throws IOException {
        Path health = data.resolve("TasksRunned.xml");
        if (Files.exists(health))
            answer(exchange, 200, Files.readAllBytes(health));
        else
            answer(exchange, 404, new byte[0]);
    }

    // the sync server: 403 for a login it does not list, 406 when no rescue package waits for the agent
    private void rescue(HttpExchange exchange) throws IOException {
        Path rescue = packageOf("rescue", exchange.getRequestHeaders().getFirst("AgentId"));
        if (!loginListed(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 403, new byte[0]);
        } else if (!Files.exists(rescue)) {
            answer(exchange, 406, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("ArchiveName", rescue.getFileName().toString());
            answer(exchange, 200, Files.readAllBytes(rescue));
        }
    }

    // the update server, under /update/agent: answers in UpdateRequest's base64 form
    private void update(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/update/agent/".length());
        UpdateRequest request;
        try (InputStream body = exchange.getRequestBody()) {
            String sent = action.equals("postAgentLogs") ? exchange.getRequestHeaders().getFirst("UpdateRequest")
                    : new String(body.readAllBytes(), StandardCharsets.US_ASCII);
            request = UpdateRequest.fromBase64(sent);
            if (action.equals("postAgentLogs")) {
                Files.createDirectories(data.resolve("logs"));
                Path logs = data.resolve("logs").resolve(Paths.get(exchange.getRequestHeaders().getFirst("FileName")).getFileName());
                Files.copy(body, logs, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (RuntimeException ex) {
            UpdateRequest error = new UpdateRequest();
            error.resultMessage = "Unreadable request: " + ex;
            answer(exchange, 500, error.toBase64().getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Path hotfix = packageOf("hotfix", request.productVersion);
        request.success = true;
        switch (action) {
            case "checkhotFix":
                request.updateAvailable = Files.exists(hotfix);
                request.updateFileName = request.updateAvailable ? hotfix.getFileName().toString() : null;
                break;
            case "getHotfix":
                exchange.getResponseHeaders().set("Success", String.valueOf(Files.exists(hotfix)));
                if (Files.exists(hotfix)) {
                    answer(exchange, 200, Files.readAllBytes(hotfix));
                    return;
                }
                request.success = false;
                request.resultMessage = "No hotfix for version " + request.productVersion;
                break;
            case "postAgentLogs":
                request.updateAvailable = Files.exists(packageOf("rescue", exchange.getRequestHeaders().getFirst("AgentId")));
                break;
            default:
                answer(exchange, 404, new byte[0]);
                return;
        }
        answer(exchange, 200, request.toBase64().getBytes(StandardCharsets.US_ASCII));
    }

    private Path packageOf(String folder, String name) {
        return data.resolve(folder).resolve(Paths.get(name + ".zip").getFileName());
    }

    private boolean loginListed(String authorization) throws IOException {
        Path loginsFile = data.resolve("logins.properties");
        if (authorization == null || !authorization.startsWith("Basic ") || !Files.exists(loginsFile))
            return false;
        Properties logins = new Properties();
        try (InputStream in = Files.newInputStream(loginsFile)) {
            logins.load(in);
        }
        String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 && login[1].equals(logins.getProperty(login[0]));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
