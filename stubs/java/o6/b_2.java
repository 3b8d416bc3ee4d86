/* Stand-in for the Flutter engine: c is its Dart executor. */
package o6;

public final class b_2 {
    public final p6.c_2 c = new p6.c_2();
}
