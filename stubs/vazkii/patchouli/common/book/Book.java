// Stand-in for Patchouli's vazkii.patchouli.common.book.Book: only what WaywardCraft uses.
package vazkii.patchouli.common.book;

import net.minecraft.world.level.Level;

/** A loaded book; reloading its contents re-reads its entries (none here). */
public class Book {
    public void reloadContents(Level level, boolean singleBook) {
    }
}
