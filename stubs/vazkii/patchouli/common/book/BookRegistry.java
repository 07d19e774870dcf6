// Stand-in for Patchouli's vazkii.patchouli.common.book.BookRegistry: only what WaywardCraft uses.
package vazkii.patchouli.common.book;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** The books found at start: each data/NAMESPACE/patchouli_books/NAME/book.json on the class path is book NAMESPACE:NAME. */
public class BookRegistry {
    public static final BookRegistry INSTANCE = new BookRegistry();

    public final Map<ResourceLocation, Book> books = new HashMap<>();

    private BookRegistry() {}

    /** Reads the books, as Patchouli does when it loads. */
    public void init() {
        books.clear();
        eachFolder("data", data -> {
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve("patchouli_books");
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> names = Files.list(dir)) {
                        for (Path name : names.filter(n -> Files.isRegularFile(n.resolve("book.json"))).toList()) {
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file(ns), file(name));
                            books.put(id, new Book(id));
                        }
                    }
                }
            }
        });
    }

    private static String file(Path p) {
        return p.getFileName().toString().replace("/", "");
    }

    interface FolderAction {
        void accept(Path folder) throws Exception;
    }

    /** Runs the action on each copy of that folder on the class path, in a directory or in a jar. */
    static void eachFolder(String folder, FolderAction action) {
        try {
            Enumeration<URL> roots = BookRegistry.class.getClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    String jar = url.toString().substring(0, url.toString().indexOf("!/"));
                    try (FileSystem fs = FileSystems.newFileSystem(URI.create(jar), Map.of())) {
                        action.accept(fs.getPath("/" + folder));
                    }
                } else {
                    action.accept(Path.of(url.toURI()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the books", e);
        }
    }
}
