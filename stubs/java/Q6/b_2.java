/* Adapter for socket.io-client's IO.Options: the fields the code sets, read by Q6.c_2. */
package Q6;

public final class b_2 {
    /** reconnection */
    public boolean r;
    /** forceNew */
    public boolean o;
    /** reconnectionAttempts */
    public int p;
    /** reconnectionDelay */
    public long q;
    /** secure */
    public boolean d;
    /** transports */
    public String[] l;
    /** path */
    public String b;
    /** query */
    public String n;
}
