// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.Applicative: combines boxed values (used by Products).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    /** Combines the boxed parts, in order, into one box whose value is the function of their values. */
    <R> App<F, R> apN(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
