// Stand-in for the licence server, which can't be had here: it listens on 127.0.0.1 and refuses
// every activation and validation with HTTP 403 and a JSON body the app's LicenseApi parses
// (status "invalid", message "Licença inválida"). It never approves a licence.
// Start it alone with: java stubs/licenseserver/LicenseServerStub.java [port]
package licenseserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStub {
    private LicenseServerStub() {
    }

    // Port 0 picks a free port; read it back from getAddress().getPort().
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/licenses/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"success\":false,\"status\":\"invalid\",\"message\":\"Licença inválida\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Servidor de licenças (stand-in) em http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
