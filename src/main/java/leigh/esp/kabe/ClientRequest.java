/*
 * Abstracts one incoming HTTP exchange for a request handler: reading its path, method, query,
 * headers, parameters and body; writing status, content type, headers and body; and copying
 * incoming headers onto an outgoing HttpClient request.
 */
package leigh.esp.kabe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import leigh.eo.EO;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public interface ClientRequest {
    String getPath();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void setStatus(int status);

    void setContentType(String s);

    String getOutputEncoding();

    String getMethod();

    EO getParameterEo();

    String getRequestHeader(String name);

    String getQueryString();

    void setResponseHeader(Header h);

    void copyRequestHeaders(HttpRequestBase httpRequest);
}
