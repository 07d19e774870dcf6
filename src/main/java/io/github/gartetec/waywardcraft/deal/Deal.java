package io.github.gartetec.waywardcraft.deal;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** One written deal: who holds it, what it costs, and what the seller gets. */
public class Deal {
    /**
     * Assigned by DealData.add and 0 until then.
     */
    public int id;
    public UUID seller;
    public String sellerName = "";
    /** The demon who took it. */
    public UUID demon;
    public String demonName = "";
    public boolean npcDemon;
    /** True if the seller was an NPC when the deal was signed. */
    public boolean sellerNpc;
    /** Set once the demon who took this deal has died. */
    public boolean demonDied;
    public String formerDemonName = "";
    /**
     * May be null; it is then left out of the tag and reads back as null.
     */
    @Nullable public BlockPos lastPos;
    public String lastDim = "";
    public long lastSeen;
    public DealTerms terms;
    public long createdAt;
    /** When the debt falls due, in unix seconds. */
    public long dueAt;
    /** The debt was collected, and a soul was taken. */
    public boolean collected;
    /** Redemption bought the soul back before it was collected. */
    public boolean redeemed;
    /** The hellhounds have been released on this deal. */
    public boolean houndsReleased;
    /** Hound waves already sent. */
    public int houndWaves;
    /** When the current hunt began. */
    public long houndsHuntStart;
    /** When the pack may next take to the hunt, in unix seconds. */
    public long houndsRestUntil;
    /** Where the Location spot is. */
    @Nullable public BlockPos locationSpot;
    public String locationDim = "";
    /** The demon at the Location spot has been spawned. */
    public boolean locationSpawned;
    /** Whose death a demon now owes, for Assassination. */
    @Nullable public UUID assassinTarget;
    public boolean assassinDone;
    public boolean assassinStruck;

    /**
     * A fixed id stored in demon in place of a real demon's; heldByHell tests for it.
     */
    public static final UUID HELL = new UUID(0, 0x4845_4C4CL);

    public boolean heldByHell() {
        return HELL.equals(demon);
    }

    /**
     * Unix seconds, the same scale as dueAt, houndsRestUntil and the other stored times.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Due now: the hours are up, and the soul has not been given. */
    public boolean soulDue() {
        // dueAt of 0 means no due time, so an unset deal is never due at once.
        return owed() && dueAt > 0 && now() >= dueAt;
    }

    /** A deal whose soul has yet to be taken. */
    public boolean owed() {
        return terms.soul() && !collected && !redeemed;
    }

    /** The deal has something left to do: a soul to collect, a death to
     *  carry out, or a place still to spawn a demon at. */
    public boolean open() {
        // terms must be set, or this throws. The Location clause stops counting once the due time
        // passes, spawned or not.
        return owed()
            || (terms.has(DealAspect.ASSASSINATION) && !assassinDone)
            || (locationSpot != null && !locationSpawned && (dueAt == 0 || now() < dueAt));
    }

    /**
     * terms must be non-null here. lastPos, locationSpot and assassinTarget are the only fields
     * written only when present.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putUUID("seller", seller);
        t.putString("sellerName", sellerName);
        t.putUUID("demon", demon);
        t.putString("demonName", demonName);
        t.putBoolean("npcDemon", npcDemon);
        t.putBoolean("sellerNpc", sellerNpc);
        t.putBoolean("demonDied", demonDied);
        t.putString("formerDemonName", formerDemonName);
        if (lastPos != null) {
            t.putLong("lastPos", lastPos.asLong());
        }
        t.putString("lastDim", lastDim);
        t.putLong("lastSeen", lastSeen);
        t.put("terms", terms.save());
        t.putLong("createdAt", createdAt);
        t.putLong("dueAt", dueAt);
        t.putBoolean("collected", collected);
        t.putBoolean("redeemed", redeemed);
        t.putBoolean("houndsReleased", houndsReleased);
        t.putInt("houndWaves", houndWaves);
        t.putLong("houndsHuntStart", houndsHuntStart);
        t.putLong("houndsRestUntil", houndsRestUntil);
        if (locationSpot != null) {
            t.putLong("locationSpot", locationSpot.asLong());
        }
        t.putString("locationDim", locationDim);
        t.putBoolean("locationSpawned", locationSpawned);
        if (assassinTarget != null) {
            t.putUUID("assassinTarget", assassinTarget);
        }
        t.putBoolean("assassinDone", assassinDone);
        t.putBoolean("assassinStruck", assassinStruck);
        return t;
    }

    /**
     * Missing flags, numbers and names come back as false, 0 or "", the same as a new Deal.
     */
    public static Deal load(CompoundTag t) {
        Deal d = new Deal();
        d.id = t.getInt("id");
        d.seller = t.getUUID("seller");
        d.sellerName = t.getString("sellerName");
        d.demon = t.getUUID("demon");
        d.demonName = t.getString("demonName");
        d.npcDemon = t.getBoolean("npcDemon");
        d.sellerNpc = t.getBoolean("sellerNpc");
        d.demonDied = t.getBoolean("demonDied");
        d.formerDemonName = t.getString("formerDemonName");
        if (t.contains("lastPos")) {
            d.lastPos = BlockPos.of(t.getLong("lastPos"));
        }
        d.lastDim = t.getString("lastDim");
        d.lastSeen = t.getLong("lastSeen");
        d.terms = DealTerms.load(t.getCompound("terms"));
        d.createdAt = t.getLong("createdAt");
        d.dueAt = t.getLong("dueAt");
        d.collected = t.getBoolean("collected");
        d.redeemed = t.getBoolean("redeemed");
        d.houndsReleased = t.getBoolean("houndsReleased");
        d.houndWaves = t.getInt("houndWaves");
        d.houndsHuntStart = t.getLong("houndsHuntStart");
        d.houndsRestUntil = t.getLong("houndsRestUntil");
        if (t.contains("locationSpot")) {
            d.locationSpot = BlockPos.of(t.getLong("locationSpot"));
        }
        d.locationDim = t.getString("locationDim");
        d.locationSpawned = t.getBoolean("locationSpawned");
        // hasUUID checks for the stored UUID form, not just the key.
        if (t.hasUUID("assassinTarget")) {
            d.assassinTarget = t.getUUID("assassinTarget");
        }
        d.assassinDone = t.getBoolean("assassinDone");
        d.assassinStruck = t.getBoolean("assassinStruck");
        return d;
    }
}
