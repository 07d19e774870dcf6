/*
 * Holds the latest list of deal views from the server as an immutable copy. Each set increments a
 * version counter, so readers can spot a new list by comparing version numbers.
 */
package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.waywardcraft.network.S2CDealViewsPayload;

import java.util.List;

/** Holds the client's current deal views. */
public final class ClientDeals {

    private ClientDeals() {}

    private static volatile List<S2CDealViewsPayload.View> views = List.of();
    private static volatile int version;

    public static void set(List<S2CDealViewsPayload.View> list) {
        views = List.copyOf(list);
        version++;
    }

    public static List<S2CDealViewsPayload.View> views() {
        return views;
    }

    public static int version() {
        return version;
    }
}
