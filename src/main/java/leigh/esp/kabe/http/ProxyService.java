package leigh.esp.kabe.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import leigh.eo.EO;
import leigh.eo.EOJsonSerializer;
import leigh.esp.kabe.ClientRequest;
import leigh.esp.kabe.Service;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Forwards requests under its path prefix to a remote base URL and streams the remote reply back
 * to the client.
 */
public class ProxyService implements Service {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(ProxyService.class);
    private final CloseableHttpClient httpClient;
    private final String remoteBaseUrl;
    private final int prefixLength;
    /**
     * Set once at construction and not changed afterwards.
     */
    private final Instant lastKnownGood = Instant.now();
    private final String path;

    public ProxyService(CloseableHttpClient httpClient, String remoteBaseUrl, String gridPrefix) {
        this.httpClient = httpClient;
        this.remoteBaseUrl = remoteBaseUrl;
        // Only the prefix length is needed for stripping. For example, prefix "/grid" (5
        // characters) turns "/grid/a/b" into "/a/b", which is appended to remoteBaseUrl.
        this.prefixLength = gridPrefix.length();
        path = gridPrefix;
    }


    @Override
    public String toString() {
        return "ProxyService{" +
                "httpClient=" + httpClient +
                ", remoteBaseUrl='" + remoteBaseUrl + '\'' +
                ", prefixLength=" + prefixLength +
                ", lastKnownGood=" + lastKnownGood +
                ", path='" + path + '\'' +
                '}';
    }

    /**
     * Service implementation. Relays the client request to the
     * remote service and pipes the results into the response.
     * Raw or NDJ response encodings are supported via "_enc"
     * parameter.
     * POST bodies are relayed as-is; for other methods any
     * parameters are relayed as a JSON body.
     */
    @Override
    public void handleClientRequest(ClientRequest clientRequest) throws IOException {
        // Assumes the path starts with the prefix; a shorter path throws
        // StringIndexOutOfBoundsException.
        String requestPath = clientRequest.getPath().substring(prefixLength);

        String query = clientRequest.getQueryString();
        // The query string is relayed unchanged, including control parameters such as "_enc".
        if (query != null) requestPath += "?" + query;

        final HttpRequestBase httpRequest;
        switch (clientRequest.getMethod()) {

            // todo: cleanly separate most of this into a class specific to the client type
            case "POST":
                // relaying raw contents - header must have content-type:
                httpRequest = new HttpPost(remoteBaseUrl + requestPath);
                // Without Content-Length (a chunked body) the length is unknown (-1) and the body
                // is relayed chunked; a non-numeric one makes parseInt throw before anything is sent.
                httpRequest.setHeader("Content-Type", clientRequest.getRequestHeader("Content-Type"));
                String contentLength = clientRequest.getRequestHeader("Content-Length");
                ((HttpPost) httpRequest).setEntity(new InputStreamEntity(
                        clientRequest.getInputStream(),
                        contentLength == null ? -1 : Integer.parseInt(contentLength)));
                break;

            default:
                // if there's parameters, relay as JSON; else a direct GET.
                EO parameters = clientRequest.getParameterEo();

                // Any non-POST method with parameters becomes a POST. For example, GET "?a=1"
                // reaches the remote as a POST with a JSON body.
                if (parameters.size() > 0) {
                    // furnish request.body with json of parameters.
                    httpRequest = new HttpPost(remoteBaseUrl + requestPath);
                    ((HttpPost) httpRequest).setEntity(new StringEntity(EOJsonSerializer.toJson(parameters).toString(), StandardCharsets.UTF_8));
                } else {
                    httpRequest = new HttpGet(remoteBaseUrl + requestPath);
                }

                break;
        }

        // Runs after the method-specific setup, so same-named client headers replace ones set
        // above, such as Content-Type.
        clientRequest.copyRequestHeaders(httpRequest);

        try (CloseableHttpResponse proxyRes = httpClient.execute(httpRequest)) {
            clientRequest.setStatus(proxyRes.getStatusLine().getStatusCode());

            HttpEntity proxyEntity = proxyRes.getEntity();

            for (Header h : proxyRes.getAllHeaders()) {
                // The body written below can differ from the remote one, for example the error
                // text, so the remote length is not passed on.
                if ("Content-Length".equalsIgnoreCase(h.getName())) continue;
                logger.info("Relating header. [name: {}]", h.getName());
                clientRequest.setResponseHeader(h);
            }

            // With no entity, only the status and headers reach the client.
            if (proxyEntity != null) {

                InputStream is = proxyEntity.getContent();
                OutputStream os = clientRequest.getOutputStream();

                // An unrecognised encoding replaces the relayed status with 400 and sends a short
                // message instead of the remote body.
                switch (clientRequest.getOutputEncoding()) {
                    case Link23Door.PARAM_ENC_RAW:
                        proxyRaw(os, is);
                        break;
                    case Link23Door.PARAM_ENC_NDJ:
                        logger.info("Request specified JSON encoding...");
                        proxyFast(os, is);
                        break;
                    default:
                        clientRequest.setStatus(HttpStatus.SC_BAD_REQUEST);
                        os.write("Invalid encoding specified.".getBytes(StandardCharsets.UTF_8));
                        break;
                }
            }
        }
    }

    /**
     * Copies to end of stream without flushing between chunks.
     */
    private void proxyRaw(OutputStream os, InputStream is) throws IOException {
        IOUtils.copy(is, os);
    }

    /**
     * Copies bytes from the remote input stream onto the client
     * output stream, flushing after each chunk read.
     */

    private void proxyFast(OutputStream os, InputStream is) throws IOException {
        // Flushing after every read lets each chunk reach the client as soon as the remote sends
        // it. The loop ends when read returns -1.
        while (true) {
            byte[] buf = new byte[4096];
            int rc = is.read(buf);
            logger.info("read(): {}", rc);
            if (rc < 0) break;

            os.write(buf, 0, rc);
            os.flush();
        }
    }

    @Override
    public Instant lastKnownGood() {
        return lastKnownGood;
    }

    @Override
    public String getPath() {
        return path;
    }
}
