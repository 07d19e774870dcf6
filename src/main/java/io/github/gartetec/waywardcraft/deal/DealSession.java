/*
 * Holds a deal while it is still being written: the two parties, the chosen entries and the debt
 * length, plus a seal flag for each side. terms() turns the draft into fixed DealTerms, and unseal
 * drops both seals so each side must seal again.
 */
package io.github.gartetec.waywardcraft.deal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An in-progress contract, before both sides have sealed it. */
final class DealSession {
    final int id;
    final UUID demon;
    final UUID seller;
    final boolean demonNpc;
    final boolean sellerNpc;
    final String demonName;
    final String sellerName;
    final List<DealTerms.Entry> entries = new ArrayList<>();
    /**
     * Starts at the longest allowed debt, 6000 minutes, which has room for just one thing.
     */
    int minutes = DealAspect.MAX_MINUTES;
    boolean demonSealed;
    boolean sellerSealed;

    DealSession(int id, UUID demon, String demonName, boolean demonNpc, UUID seller, String sellerName, boolean sellerNpc) {
        this.id = id;
        this.demon = demon;
        this.demonName = demonName;
        this.demonNpc = demonNpc;
        this.seller = seller;
        this.sellerName = sellerName;
        this.sellerNpc = sellerNpc;
    }

    DealTerms terms() {
        // Copies the entries so later edits to the draft do not change the returned terms; the
        // soul is always set as the price.
        return new DealTerms(List.copyOf(entries), true, minutes);
    }

    boolean involves(UUID who) {
        return demon.equals(who) || seller.equals(who);
    }

    void unseal() {
        demonSealed = false;
        sellerSealed = false;
    }
}
