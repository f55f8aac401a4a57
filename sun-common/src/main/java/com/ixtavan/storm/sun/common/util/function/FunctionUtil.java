package com.ixtavan.storm.sun.common.util.function;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Helpers for lambdas: the make methods return their argument unchanged and only give a lambda its
 * target type. firstNotNull returns the first value that is not null.
 */
public final class FunctionUtil {

    private FunctionUtil() {
    }

    public static <T, R> Function<T, R> makeFunction(Function<T, R> func) {
        return func;
    }

    public static <T> Predicate<T> makePredicate(Predicate<T> predicate) {
        return predicate;
    }

    @SafeVarargs
    public static <T> T firstNotNull(T first, Supplier<T>... suppliers) {
        if (first != null) {
            return first;
        }
        // Suppliers run one at a time, in order, only after first is null. Those after the first
        // non-null result are never called, and if all return null, so does the method.
        for (Supplier<T> supplier : suppliers) {
            T result = supplier.get();
            if (result != null) {
                return result;
            }
        }
        return null;
    }

}
