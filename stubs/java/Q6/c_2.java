/*
 * Adapter for socket.io-client's IO (io.socket:socket.io-client): a(url, options) makes a socket.
 * The URL passes through the backend.url setting (com.quaronor.partner.BackendUrl).
 */
package Q6;

import io.socket.client.IO;
import java.net.URISyntaxException;

public final class c_2 {
    public static s_2 a(String url, b_2 options) throws URISyntaxException {
        IO.Options io = new IO.Options();
        io.reconnection = options.r;
        io.forceNew = options.o;
        io.reconnectionAttempts = options.p;
        io.reconnectionDelay = options.q;
        io.secure = options.d;
        io.transports = options.l;
        io.path = options.b;
        io.query = options.n;
        return new s_2(IO.socket(com.quaronor.partner.BackendUrl.of(url), io));
    }
}
