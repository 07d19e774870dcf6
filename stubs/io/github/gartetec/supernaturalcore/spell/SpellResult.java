// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellResult: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

public enum SpellResult {
    SUCCESS, FAILED;

    public boolean succeeded() {
        return this == SUCCESS;
    }
}
