// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DataFixer: only what WaywardCraft uses.
package com.mojang.datafixers;

public interface DataFixer {
}
