// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.K1: a type-constructor witness.
package com.mojang.datafixers.kinds;

public interface K1 {
}
