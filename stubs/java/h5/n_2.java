/* Adapter for Kotlin's null and equality checks, on kotlin.jvm.internal.Intrinsics. */
package h5;

import kotlin.jvm.internal.Intrinsics;

public final class n_2 {
    public static boolean d(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void O(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static void k(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void l(Object value, String parameterName) {
        Intrinsics.checkNotNullParameter(value, parameterName);
    }
}
