// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type; only named (always passed as null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
