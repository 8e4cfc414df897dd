// Stand-in for the maker's leigh.mecha library, which cannot be had here: a Jetty handler that
// passes requests under its path prefixes to handlePrefixedWebRequest and leaves the rest alone.
package leigh.mecha.http.server;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import leigh.mecha.fabric.HandlerStatus;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public abstract class PrefixedHandler extends AbstractHandler {
    private final Set<String> pathPrefixes;

    public PrefixedHandler(Set<String> pathPrefixes) {
        this.pathPrefixes = pathPrefixes;
    }

    public abstract HandlerStatus handlePrefixedWebRequest(WebTransaction request) throws Throwable;

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
        if (pathPrefixes.stream().noneMatch(target::startsWith)) return;
        try {
            if (handlePrefixedWebRequest(new WebTransaction(request, response)) == HandlerStatus.BREAK) {
                baseRequest.setHandled(true);
            }
        } catch (IOException | ServletException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }
}
