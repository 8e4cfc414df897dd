/*
 * Builds an embedded Jetty server from a port and pairs of path prefix and remote base URL,
 * turning each pair into a ProxyService that shares one Apache HTTP client. Link23Door is given
 * the set of prefixes and this object, and requests reach handle. handle passes each request to
 * the first registered service whose path begins the request path, or answers 404 when none does.
 * Services are registered only in start, before the server starts, and handle only reads the list.
 */
package leigh.esp.kabe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import leigh.esp.kabe.http.Link23Door;
import leigh.esp.kabe.http.ProxyService;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;

/**
 * Holds the program's services and passes each client request to the service under whose path it
 * falls.
 */
public class KabeServer {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(KabeServer.class);
    /**
     * Services are kept in insertion order and the first matching service wins, so an earlier "/g"
     * would take requests meant for a later "/grid".
     */
    private final List<Service> services = new ArrayList<>();

    public void handle(ClientRequest clientRequest) throws IOException {
        for (Service service : services) {
            if (clientRequest.getPath().startsWith(service.getPath())) {
                service.handleClientRequest(clientRequest);
                return;
            }
        }
        // Reached when no service path is a prefix of the request path.
        clientRequest.setStatus(HttpStatus.SC_NOT_FOUND);
    }

    /**
     * Starts a web server on args[0] that relays each following prefix to the remote base URL
     * after it.
     */
    public static Server start(String... args) throws Exception {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        KabeServer kabe = new KabeServer();
        // The set drops repeated prefixes, but both services are still added, and handle only ever
        // reaches the first.
        Set<String> prefixes = new LinkedHashSet<>();
        // Starts at 1 because args[0] is the port. The i + 1 bound ignores an unpaired last
        // prefix; for example, four arguments yield only the pair at 1 and 2.
        for (int i = 1; i + 1 < args.length; i += 2) {
            ProxyService service = new ProxyService(httpClient, args[i + 1], args[i]);
            logger.info("Adding service. [service: {}]", service);
            kabe.services.add(service);
            prefixes.add(args[i]);
        }
        // Port "0" lets Jetty choose a free port, as the test does; a non-numeric port throws
        // NumberFormatException.
        Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(new Link23Door(prefixes, kabe));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // Requires an odd count of at least three: the port plus whole pairs.
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: PORT PREFIX REMOTE_BASE_URL [PREFIX REMOTE_BASE_URL ...]");
            System.exit(2);
        }
        // join blocks until the server stops.
        start(args).join();
    }
}
