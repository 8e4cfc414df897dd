/*
 * Runs the proxy end to end against a JDK HttpServer on loopback that records the last request it
 * received. The proxy maps "/grid" to that server on an ephemeral port. Each test sends one
 * request through java.net.http and checks both what the remote saw and what came back. The stream
 * test uses a latch so the remote holds back its second chunk until the client has read the first.
 */
package leigh.esp.kabe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as main joins it, against a remote on loopback that records what it gets.
 */
class KabeServerTest {
    static HttpServer remote;
    static Server proxy;
    static String proxyUrl;
    /**
     * Overwritten by each request the remote handles and read after send returns. Each test checks
     * only the request it just sent, because test order is not fixed.
     */
    static String method, uri, body;
    static Headers headers;
    static final CountDownLatch firstChunkSeen = new CountDownLatch(1);
    /**
     * Volatile because the remote's handler thread writes it and the test thread reads it.
     */
    static volatile boolean flushed;
    /**
     * Pinned to HTTP/1.1, so the client never attempts an HTTP/2 upgrade against the proxy.
     */
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", x -> {
            method = x.getRequestMethod();
            uri = x.getRequestURI().toString();
            headers = x.getRequestHeaders();
            body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the path is compared, so "/stream?_enc=ndj" streams.
            boolean stream = x.getRequestURI().getPath().equals("/stream");
            x.getResponseHeaders().add("X-Remote", "yes");
            // Fixed length except for the stream; this server names the header "Content-length".
            x.sendResponseHeaders(stream ? 200 : 201, stream ? 0 : 6);
            try (OutputStream os = x.getResponseBody()) {
                os.write("first\n".getBytes(StandardCharsets.UTF_8));
                os.flush();
                if (stream) {
                    // Waits at most 5 seconds. On timeout it still writes the second chunk, so an
                    // unflushed proxy fails the assertion instead of hanging the test.
                    flushed = firstChunkSeen.await(5, TimeUnit.SECONDS);
                    os.write("second\n".getBytes(StandardCharsets.UTF_8));
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        remote.start();
        // The base URL has no path, so "/grid/a/b" reaches the remote as "/a/b".
        proxy = KabeServer.start("0", "/grid", "http://127.0.0.1:" + remote.getAddress().getPort());
        // Reads the port Jetty actually bound, since "0" was requested.
        proxyUrl = "http://127.0.0.1:" + ((ServerConnector) proxy.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
        remote.stop(0);
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(proxyUrl + path));
    }

    @Test
    void getWithoutParametersRelaysPathQueryStatusHeadersAndBody() throws Exception {
        HttpResponse<String> res = send(request("/grid/a/b?_enc=raw"));
        assertEquals("GET", method);
        // The prefix is stripped, while the query, including the "_enc" control parameter, is
        // kept.
        assertEquals("/a/b?_enc=raw", uri);
        assertEquals(201, res.statusCode());
        assertEquals("yes", res.headers().firstValue("X-Remote").orElse(null));
        assertEquals("first\n", res.body());
        // The remote sees its own host and port, not the proxy's.
        assertEquals("127.0.0.1:" + remote.getAddress().getPort(), headers.getFirst("Host"));
    }

    @Test
    void parametersBecomeJsonPostWithoutControlParameters() throws Exception {
        send(request("/grid/q?a=1&b=%C3%A9%E6%97%A5&_enc=raw"));
        assertEquals("POST", method);
        assertEquals("/q?a=1&b=%C3%A9%E6%97%A5&_enc=raw", uri);
        // Compared as parsed JSON so that key order and spacing do not matter. "_enc" must be
        // absent from the body even though it stays in the URI.
        assertEquals(JsonParser.parseString("{\"a\":\"1\",\"b\":\"\u00e9\u65e5\"}"), JsonParser.parseString(body));
    }

    @Test
    void postRelaysBodyContentTypeAndHeaders() throws Exception {
        send(request("/grid/p").header("Content-Type", "text/csv").header("X-Trace", "t1")
                .POST(HttpRequest.BodyPublishers.ofString("x,y\n1,2")));
        assertEquals("POST", method);
        assertEquals("x,y\n1,2", body);
        assertEquals("text/csv", headers.getFirst("Content-Type"));
        assertEquals("t1", headers.getFirst("X-Trace"));

        // A body of unknown length arrives chunked, without Content-Length.
        send(request("/grid/p").POST(HttpRequest.BodyPublishers.ofInputStream(
                () -> new ByteArrayInputStream("chunked".getBytes(StandardCharsets.UTF_8)))));
        assertEquals("chunked", body);
    }

    @Test
    void ndjFlushesEachChunkAsTheRemoteSendsIt() throws Exception {
        HttpResponse<InputStream> res = client.send(request("/grid/stream?_enc=ndj").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream is = res.body()) {
            // This read can finish only if the proxy flushed "first\n" before the remote wrote
            // more, because the remote blocks on the latch until the next line runs.
            assertEquals("first\n", new String(is.readNBytes(6), StandardCharsets.UTF_8));
            firstChunkSeen.countDown();
            assertEquals("second\n", new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Confirms the remote was released by the countdown rather than by the timeout.
        assertTrue(flushed);
    }

    @Test
    void unknownEncodingAnswersBadRequest() throws Exception {
        HttpResponse<String> res = send(request("/grid/a?_enc=xml"));
        assertEquals(400, res.statusCode());
        // The exact error text is part of the expected response.
        assertEquals("Invalid encoding specified.", res.body());
    }

    @Test
    void pathUnderNoPrefixIsNotFound() throws Exception {
        // "/other" lies under no configured prefix.
        assertEquals(404, send(request("/other/a")).statusCode());
    }
}
