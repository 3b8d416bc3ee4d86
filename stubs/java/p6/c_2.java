/* Stand-in for the Flutter engine's Dart executor: e is its binary messenger. */
package p6;

public final class c_2 {
    public final b_2 e = new b_2();
}
