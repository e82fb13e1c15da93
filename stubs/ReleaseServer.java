/*
 * Stand-in for GitHub's release pages and API, for this machine only (127.0.0.1). It is not
 * GitHub: it serves just what Invoice Forge asks for, built on start from the sources in stubs/:
 *   /repos/itplr-kosit/validator/releases/latest                       -> {"tag_name":"v1.6.2"}
 *   /repos/itplr-kosit/validator-configuration-xrechnung/releases/latest -> {"tag_name":"v2026-01-31"}
 *   /itplr-kosit/validator/releases/download/v1.6.2/validator-1.6.2.zip  (stand-in validator jar)
 *   /itplr-kosit/validator-configuration-xrechnung/releases/download/v2026-01-31/
 *       xrechnung-3.0.2-validator-configuration-2026-01-31.zip          (scenarios.xml)
 *   /app/releases/latest  -> the app's latest release (v1.2.0, one asset)
 *   /app/download/invoice-forge-1.2.0.zip
 * Start from the repo root:  java stubs/ReleaseServer.java [port]   (default port 8765)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String base = "http://127.0.0.1:" + port;
        Path stubs = Path.of("stubs");

        Map<String, byte[]> routes = new LinkedHashMap<>();
        // GitHub's real latest-release response carries many more fields and lists the release's
        // uploaded files under assets; this stub returns only tag_name and an empty assets array.
        routes.put("/repos/itplr-kosit/validator/releases/latest", json("{\"tag_name\":\"v1.6.2\",\"assets\":[]}"));
        routes.put("/repos/itplr-kosit/validator-configuration-xrechnung/releases/latest", json("{\"tag_name\":\"v2026-01-31\",\"assets\":[]}"));
        routes.put("/itplr-kosit/validator/releases/download/v1.6.2/validator-1.6.2.zip",
                zip(Map.of("validator-1.6.2/validator-1.6.2-standalone.jar", validatorJar(stubs.resolve("validator")))));
        routes.put("/itplr-kosit/validator-configuration-xrechnung/releases/download/v2026-01-31/xrechnung-3.0.2-validator-configuration-2026-01-31.zip",
                zip(Map.of("scenarios.xml", Files.readAllBytes(stubs.resolve("scenarios.xml")))));
        routes.put("/app/releases/latest", json("{\"tag_name\":\"v1.2.0\",\"assets\":[{\"name\":\"invoice-forge-1.2.0.zip\","
                + "\"browser_download_url\":\"" + base + "/app/download/invoice-forge-1.2.0.zip\"}]}"));
        routes.put("/app/download/invoice-forge-1.2.0.zip",
                zip(Map.of("README.txt", "Invoice Forge 1.2.0 (stand-in release asset)\n".getBytes(StandardCharsets.UTF_8))));

        // Binds to the loopback address over plain HTTP, whereas GitHub is reached over HTTPS.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = routes.get(exchange.getRequestURI().getPath());
            // Every listed path gets 200 with the body directly, whereas GitHub's release-download
            // URLs answer with a redirect to a separate storage host; unknown paths get a bare Not
            // Found message without the documentation_url field GitHub adds.
            int status = body == null ? 404 : 200;
            if (body == null) body = json("{\"message\":\"Not Found\"}");
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".zip") ? "application/zip" : "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println(status + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("Release server stand-in on " + base + "  (-Dsyvira.githubUrl=" + base
                + " -Dsyvira.githubApiUrl=" + base + " -Dsyvira.updateUrl=" + base + "/app/releases/latest)");
    }

    /** Compiles the stand-in validator and packs it as a runnable jar. */
    private static byte[] validatorJar(Path sourceDir) throws IOException {
        Path classes = Files.createTempDirectory("stand-in-validator");
        Path source = sourceDir.resolve("StandInValidator.java");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString());
        if (rc != 0) throw new IOException("Could not compile " + source);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "StandInValidator");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (Path cls : Files.list(classes).toList()) {
                jar.putNextEntry(new ZipEntry(cls.getFileName().toString()));
                jar.write(Files.readAllBytes(cls));
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
