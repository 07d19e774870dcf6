/*
 * Checks the Patchouli journal: a first join puts exactly one journal into the inventory and sets
 * a persistent flag, a later login gives no second one, and a jobless villager beside a lectern
 * holding the journal becomes a Hunter until it has trade experience. All tests share one server,
 * booted with Patchouli. The helpers build the book item, set up a lectern with a villager beside
 * it, and log in extra players. restore removes the other players, nearby villagers and both
 * lecterns.
 */
package io.github.gartetec.waywardcraft.event;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardVillagers;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * With Patchouli installed: a player's first join gives the Hunter's Journal, only once; a villager
 * whose lectern holds it is a Hunter until it has traded.
 */
class HuntersJournalTest {
    /**
     * Id of the data component whose value names the book a guide item opens.
     */
    static final ResourceLocation BOOK = ResourceLocation.parse("patchouli:book");
    static final ResourceLocation GUIDE_BOOK = ResourceLocation.parse("patchouli:guide_book");
    /**
     * Book id compared against that component's value to recognise the journal.
     */
    static final ResourceLocation JOURNAL = ResourceLocation.parse("waywardcraft:hunters_journal");
    /**
     * Static, so every test shares one server and its player; the first-join test reads the
     * journal given when this player joined at boot.
     */
    static final Start S = Start.boot("--op", "--with", "patchouli");

    /** The journals a player carries: Patchouli's book item holding the journal's book id. */
    static List<ItemStack> journals(ServerPlayer p) {
        // Looked up by id at runtime; the wildcard type is enough because the stored value is only
        // compared with equals.
        DataComponentType<?> bookId = BuiltInRegistries.DATA_COMPONENT_TYPE.get(BOOK);
        // Scans only the main inventory list, one entry per matching slot, so a stack of two
        // counts once and getCount is checked separately.
        return p.getInventory().items.stream()
                .filter(st -> st.getItem() == BuiltInRegistries.ITEM.get(GUIDE_BOOK) && JOURNAL.equals(st.get(bookId))).toList();
    }

    /** Patchouli's book item opening the book of that id. */
    @SuppressWarnings("unchecked")
    static ItemStack book(String id) {
        ItemStack book = new ItemStack(BuiltInRegistries.ITEM.get(GUIDE_BOOK));
        // The unchecked cast assumes the component registered under patchouli:book holds a
        // ResourceLocation.
        book.set((DataComponentType<ResourceLocation>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(BOOK), ResourceLocation.parse(id));
        return book;
    }

    final ServerLevel level = S.server.overworld();

    /** A lectern holding that book, and a villager without a job beside it. */
    Villager villagerAtLectern(BlockPos at, ItemStack book) {
        // UPDATE_CLIENTS sends the change to clients without notifying neighbouring blocks.
        level.setBlock(at, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        ((LecternBlockEntity) level.getBlockEntity(at)).setBook(book);
        Villager v = EntityType.VILLAGER.create(level);
        // For id 39, (39 + 1) % 40 is 0, so that villager is left unadded and a second one is
        // created in its place.
        if ((v.getId() + 1) % 40 == 0) v = EntityType.VILLAGER.create(level); // the 40-tick re-read is not due at its first tick
        // Stands the villager at the centre of the cell east of the lectern.
        v.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5, 0, 0);
        level.addFreshEntity(v);
        return v;
    }

    ServerPlayer login(GameProfile profile) {
        // placeNewPlayer runs the full join path, which is where the journal is handed out.
        ServerPlayer p = new ServerPlayer(S.server, S.server.overworld(), profile, ClientInformation.createDefault());
        S.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    @AfterEach
    void restore() {
        // Copies the list first, since remove changes the live player list while it is being
        // walked.
        for (ServerPlayer other : List.copyOf(S.server.getPlayerList().getPlayers())) {
            if (other != S.player()) S.server.getPlayerList().remove(other);
        }
        // Discards villagers within 40 blocks of the main player on each axis, which takes in the
        // ones beside the test lecterns.
        level.getEntitiesOfClass(Villager.class, S.player().getBoundingBox().inflate(40)).forEach(Villager::discard);
        // The two lectern cells used by the villager tests.
        for (BlockPos at : List.of(new BlockPos(20, 64, 20), new BlockPos(-20, 64, 20))) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        S.take();
    }

    @Test
    void theFirstJoinGivesOneJournal() {
        assertEquals(1, journals(S.player()).size());
        assertEquals(1, journals(S.player()).get(0).getCount());
        assertTrue(S.player().getPersistentData().getBoolean("waywardcraft:gave_book"));
    }

    @Test
    void aLaterLoginGivesNoSecondJournal() {
        // A random UUID makes the profile new to the server; the same profile is then reused to
        // log back in.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Reader");
        ServerPlayer first = login(profile);
        assertEquals(1, journals(first).size());
        // Removing the player saves it, so the next login reads that saved state.
        S.server.getPlayerList().remove(first);

        ServerPlayer back = login(profile);
        assertEquals(1, journals(back).size()); // the one it was given came back with it, and no other
        assertEquals(1, journals(back).get(0).getCount());
    }

    @Test
    void aVillagerTakingItsFirstJobAtTheJournalsLecternBecomesAHunter() {
        Villager v = villagerAtLectern(new BlockPos(20, 64, 20), book(JOURNAL.toString()));
        // One tick is enough for a jobless villager to take its first job.
        S.run("tick 1");
        assertSame(WaywardVillagers.HUNTER.get(), v.getVillagerData().getProfession());
    }

    @Test
    void theLecternsBookDecidesTheJobUntilTheVillagerHasTraded() {
        BlockPos at = new BlockPos(-20, 64, 20);
        Villager v = villagerAtLectern(at, book("patchouli:another_book"));
        S.run("tick 1");
        // Any book other than the journal leaves the vanilla librarian job.
        assertSame(VillagerProfession.LIBRARIAN, v.getVillagerData().getProfession(), "another book is no journal");

        LecternBlockEntity lectern = (LecternBlockEntity) level.getBlockEntity(at);
        lectern.setBook(book(JOURNAL.toString()));
        // Forty ticks cover one full 40-tick re-read of the lectern after its book is swapped.
        S.run("tick 40");
        assertSame(WaywardVillagers.HUNTER.get(), v.getVillagerData().getProfession());
        lectern.setBook(ItemStack.EMPTY);
        S.run("tick 40");
        assertSame(VillagerProfession.LIBRARIAN, v.getVillagerData().getProfession(), "the journal taken off: back to a librarian");

        // Any trade experience counts as having traded; five is enough to freeze the job.
        v.setVillagerXp(5);
        lectern.setBook(book(JOURNAL.toString()));
        S.run("tick 40");
        assertSame(VillagerProfession.LIBRARIAN, v.getVillagerData().getProfession(), "a villager that has traded keeps its job");
    }
}
