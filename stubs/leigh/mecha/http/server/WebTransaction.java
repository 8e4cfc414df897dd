// Stand-in for the maker's leigh.mecha library, which cannot be had here: one servlet request and
// its response.
package leigh.mecha.http.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebTransaction {
    public final HttpServletRequest httpServletRequest;
    public final HttpServletResponse httpServletResponse;

    public WebTransaction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
    }
}
