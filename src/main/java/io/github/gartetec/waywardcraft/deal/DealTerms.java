/*
 * Describes what a deal grants and how long until the soul falls due, and checks it against the
 * slot and time limits in DealAspect. The same terms travel three ways: STREAM_CODEC over the
 * network, save and load as NBT, and clauses as text for players. problem returns the first rule a
 * set of terms breaks, or null when they stand.
 */
package io.github.gartetec.waywardcraft.deal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * The terms of a contract: things given now, paid with the soul when the
 * minutes run out. The ledger has seven places; the debt buys what it can,
 * and the sooner it falls due, the more it buys. The soul is the fixed price.
 */
public record DealTerms(List<Entry> entries, boolean soul, int minutes) {

    public static final StreamCodec<FriendlyByteBuf, DealTerms> STREAM_CODEC =
        StreamCodec.of((buf, t) -> {
            buf.writeVarInt(t.entries().size());
            for (Entry e : t.entries()) {
                // Aspects go over the network by ordinal, so both sides need the same enum order;
                // params are capped at 64 characters.
                buf.writeVarInt(e.aspect().ordinal());
                buf.writeUtf(e.param(), 64);
            }
            buf.writeBoolean(t.soul());
            buf.writeVarInt(t.minutes());
        }, buf -> {
            // No more than seven entries are read back.
            int n = Math.min(DealAspect.MAX_SLOTS, buf.readVarInt());
            List<Entry> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                DealAspect a = DealAspect.byOrdinal(buf.readVarInt());
                // The param is read even for an unknown ordinal, keeping the buffer in step; the
                // entry is then dropped.
                String p = buf.readUtf(64);
                if (a != null) {
                    list.add(new Entry(a, p));
                }
            }
            return new DealTerms(List.copyOf(list), buf.readBoolean(), buf.readVarInt());
        });

    /** How many times this aspect appears in the ledger. */
    public int count(DealAspect aspect) {
        int n = 0;
        for (Entry e : entries) {
            if (e.aspect() == aspect) {
                n++;
            }
        }
        return n;
    }

    public boolean has(DealAspect aspect) {
        return count(aspect) > 0;
    }

    /** Places taken, counting each aspect's size. */
    public int slotsUsed() {
        int n = 0;
        for (Entry e : entries) {
            // Redemption takes four places, so Redemption plus Wealth uses five.
            n += e.aspect().slots();
        }
        return n;
    }

    /** @return an error for the player, or null if the deal stands. */
    @Nullable
    public String problem() {
        // Checks run in order and the first failure wins, so the seven-slot cap is tested before
        // the time-based room.
        if (entries.isEmpty()) {
            return "A deal needs at least one thing given.";
        }
        if (slotsUsed() > DealAspect.MAX_SLOTS) {
            return "No deal holds more than " + DealAspect.MAX_SLOTS + " things.";
        }
        for (Entry e : entries) {
            if (e.aspect().param() != DealAspect.Param.NONE && e.param().isBlank()) {
                return e.aspect().title() + " needs a name written beside it.";
            }
        }
        if (!soul) {
            return "The only price a demon takes is a soul.";
        }
        if (minutes < 1 || minutes > DealAspect.MAX_MINUTES) {
            return "The soul must fall due within 1 to " + DealAspect.MAX_MINUTES + " minutes.";
        }
        // Worked case: at 400 minutes capacity gives 2, so three things fail and longestFor(3)
        // suggests 375 minutes or less.
        int room = DealAspect.capacity(minutes);
        if (slotsUsed() > room) {
            return "A debt of " + minutes + " minutes"
                + " only pays for " + room + " thing" + (room == 1 ? "" : "s")
                + ". Make it fall due sooner (" + DealAspect.longestFor(slotsUsed())
                + " minutes or less) or ask for less.";
        }
        // Tested after the room check: at 200 minutes one thing fits the room, and this rule then
        // rejects Immortality for running past 180.
        if (has(DealAspect.IMMORTALITY) && minutes > DealAspect.IMMORTALITY_MAX_MINUTES) {
            return "Immortality comes due within " + DealAspect.IMMORTALITY_MAX_MINUTES + " minutes.";
        }
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry e : entries) {
            CompoundTag et = new CompoundTag();
            // Saved by name, unlike the stream codec, so reordering the enum does not break saved
            // deals while renaming a constant does.
            et.putString("aspect", e.aspect().name());
            et.putString("param", e.param());
            list.add(et);
        }
        tag.put("entries", list);
        tag.putBoolean("soul", soul);
        tag.putInt("minutes", minutes);
        return tag;
    }

    public static DealTerms load(CompoundTag tag) {
        List<Entry> list = new ArrayList<>();
        ListTag l = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag et = l.getCompound(i);
            try {
                list.add(new Entry(DealAspect.valueOf(et.getString("aspect")), et.getString("param")));
            } catch (IllegalArgumentException ignored) {
                // Unknown aspect name: drop it.
            }
        }
        // Missing fields read as false and 0, which problem would reject for having no soul.
        return new DealTerms(List.copyOf(list), tag.getBoolean("soul"), tag.getInt("minutes"));
    }

    /** One line per term, for the readouts, ending with the price. */
    public List<String> clauses() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries) {
            // Lines with a parameter read as title, colon, parameter, and a one-minute debt reads
            // "minute" without the s.
            out.add(e.param().isBlank() ? e.aspect().title() : e.aspect().title() + ": " + e.param());
        }
        out.add("Price: your soul, due in " + minutes + " minute" + (minutes == 1 ? "" : "s") + ".");
        return out;
    }

    public record Entry(DealAspect aspect, String param) {
    }
}
