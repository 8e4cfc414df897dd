/*
 * Sends web requests whose path matches the configured prefixes to a KabeServer by wrapping the
 * WebTransaction's servlet request and response in an anonymous ClientRequest adapter. Each
 * transaction records one rate event, passes the adapter to the engine within the same call, and
 * then returns BREAK. The adapter keeps no state of its own: each method reads from or writes to
 * the servlet request or response directly.
 */
package leigh.esp.kabe.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Set;

import leigh.eo.EO;
import leigh.esp.kabe.ClientRequest;
import leigh.esp.kabe.KabeServer;
import leigh.mecha.fabric.HandlerStatus;
import leigh.mecha.http.server.PrefixedHandler;
import leigh.mecha.http.server.WebTransaction;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;
import leigh.mecha.util.VelocityWatch;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public class Link23Door extends PrefixedHandler {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(Link23Door.class);
    private final KabeServer engine;
    /**
     * All requests through this handler share this watch, and each transaction calls event() on it
     * once.
     */
    private final VelocityWatch vw = new VelocityWatch(logger);
    /**
     * Names the request parameter that selects the output encoding, which can be raw or ndj.
     * Parameters that start with '_', like this one, are left out of getParameterEo.
     */
    public static final String PARAM_ENC = "_enc";
    public static final String PARAM_ENC_RAW = "raw";
    public static final String PARAM_ENC_NDJ = "ndj";

    public Link23Door(Set<String> pathPrefixes, KabeServer kabe) {
        super(pathPrefixes);
        this.engine = kabe;
    }

    @Override
    public HandlerStatus handlePrefixedWebRequest(final WebTransaction request) throws Throwable {
        // The event is recorded before dispatch, so transactions whose handling later throws are
        // counted too.
        vw.event("link32_txn");
        // handle runs inside this call, and any Throwable it throws propagates out of this method,
        // so BREAK is then not returned.
        engine.handle(new ClientRequest() {
            @Override
            public String getPath() {
                return request.httpServletRequest.getRequestURI();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return request.httpServletResponse.getOutputStream();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return request.httpServletRequest.getInputStream();
            }

            @Override
            public void setStatus(int status) {
                request.httpServletResponse.setStatus(status);
            }

            @Override
            public void setContentType(String mimeType) {
                request.httpServletResponse.setContentType(mimeType);
            }

            @Override
            public String getOutputEncoding() {
                // A missing _enc defaults to raw, so plain requests get the body copied unchanged.
                // Any other value, for example _enc=xml, is returned as it stands.
                String enc = request.httpServletRequest.getParameter(PARAM_ENC);
                if (enc == null) return PARAM_ENC_RAW;
                return enc;
            }

            @Override
            public String getMethod() {
                return request.httpServletRequest.getMethod();
            }

            /**
             * grab req.parameter values.. however, don't take the ones that start with '_'. e.g. '_enc'.
             */
            @Override
            public EO getParameterEo() {
                EO req = new EO();
                // getParameter returns only the first value for each name, so for ?a=1&a=2 the EO
                // gets a=1.
                for (String name : request.httpServletRequest.getParameterMap().keySet()) {
                    if (name.startsWith("_")) continue;
                    req.setValue(name, request.httpServletRequest.getParameter(name));
                }
                return req;
            }

            @Override
            public String getRequestHeader(String name) {
                return request.httpServletRequest.getHeader(name);
            }

            @Override
            public String getQueryString() {
                return request.httpServletRequest.getQueryString();
            }

            @Override
            public void setResponseHeader(Header h) {
                // A null header is ignored. setHeader replaces any earlier value with the same
                // name instead of adding a second one.
                if (h != null) {
                    request.httpServletResponse.setHeader(h.getName(), h.getValue());
                }
            }

            @Override
            public void copyRequestHeaders(HttpRequestBase httpRequest) {
                // Only getHeader's first value is copied for each name, and setHeader replaces
                // rather than appends, so a header sent with several values reaches the outgoing
                // request with one.
                Enumeration<String> keys = request.httpServletRequest.getHeaderNames();
                while (keys.hasMoreElements()) {
                    final String key = keys.nextElement();
                    // HttpClient sets Content-Length and Transfer-Encoding from the outgoing
                    // entity and rejects a request that already carries one; it sets Host from
                    // the remote URL. Header names are case-insensitive.
                    if (key.equalsIgnoreCase("Content-Length") || key.equalsIgnoreCase("Transfer-Encoding")
                            || key.equalsIgnoreCase("Host")) continue;
                    httpRequest.setHeader(key, request.httpServletRequest.getHeader(key));

                }
            }
        });

        return HandlerStatus.BREAK;

    }
}
