package leigh.esp.kabe;

import java.io.IOException;
import java.time.Instant;

/**
 * Serves the client requests whose path starts with its path.
 */
public interface Service {
    void handleClientRequest(ClientRequest clientRequest) throws IOException;

    Instant lastKnownGood();

    String getPath();
}
