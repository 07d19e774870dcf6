// Stand-in for Patchouli's vazkii.patchouli.common.book.Book: only what WaywardCraft uses.
package vazkii.patchouli.common.book;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A loaded book; its entries are the files under assets/NAMESPACE/patchouli_books/NAME/en_us/entries, re-read on reload. */
public class Book {
    private final ResourceLocation id;
    private final Set<ResourceLocation> entries = new HashSet<>();

    Book(ResourceLocation id) {
        this.id = id;
        reloadContents(null, false);
    }

    /**
     * Both arguments are ignored, and only the en_us entry file names are read; Patchouli instead
     * loads and parses the book's full contents.
     */
    public void reloadContents(Level level, boolean singleBook) {
        entries.clear();
        String folder = "assets/" + id.getNamespace() + "/patchouli_books/" + id.getPath() + "/en_us/entries";
        BookRegistry.eachFolder(folder, dir -> {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                    String rel = dir.relativize(f).toString().replace('\\', '/');
                    entries.add(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), rel.substring(0, rel.length() - 5)));
                }
            }
        });
    }

    public boolean hasEntry(ResourceLocation entry) {
        return entries.contains(entry);
    }
}
