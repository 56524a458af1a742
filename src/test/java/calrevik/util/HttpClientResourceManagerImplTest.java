/*
 * Tests HttpClientResourceManagerImpl by serving the client resource folder from a local JDK
 * HttpServer and loading locales and bundles from its base URL. serveClientFolder is public and
 * shared with Example, and callers must stop the server it returns. The test expects only en to be
 * supported, and expects a missing fr bundle to fail with a ConfigException that names the URL
 * tried.
 */
package calrevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientResourceManagerImplTest {

    /**
     * Serves the files of src/main/resources/client on 127.0.0.1, at the root of the returned
     * server's URL; a missing file gets 404.
     */
    public static HttpServer serveClientFolder() throws Exception {
        // A relative path, so the files are found only when the code runs from the project root.
        Path root = Path.of("src/main/resources/client");
        // Port 0 picks a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so that the request path resolves inside root.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                // A length of -1 tells the server that the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    @Test
    void loadsLocalesAndBundlesOverHttp() throws Exception {
        HttpServer server = serveClientFolder();
        try {
            URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            HttpClientResourceManagerImpl manager = new HttpClientResourceManagerImpl(base);
            // With no extra locales configured, only en is supported, since setSupportedLocale
            // always puts en first.
            assertEquals(Arrays.asList("en"), manager.getSupportedLocales());

            manager.loadBundle("en");
            assertEquals("en", manager.getLocale());
            // getString returns the value from the first loaded bundle that holds each key.
            assertEquals("Cancel", manager.getString("ui.cancel"));
            assertEquals("Welcome", manager.getString("client.welcome"));

            ConfigException ex = assertThrows(ConfigException.class, () -> manager.loadBundle("fr"));
            // The message is expected to hold the URL built from the base, lang/, the package name
            // ui and the locale, as in base + lang/ui_fr.properties.
            assertTrue(ex.getMessage().contains(base + "lang/ui_fr.properties"), ex.getMessage());
        }
        finally {
            server.stop(0);
        }
    }
}
