/*
 * Resolves user input to a mind id over both live and archived minds. It first tries the input as
 * a full UUID, then matches it against short ids and names. Resolution's status reports whether
 * zero, one or several minds matched.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Looks up a mind by full UUID, short id or name; ambiguous input is reported, not guessed. */
public final class MindCommandResolver {
    private MindCommandResolver() {
    }

    public enum Status { FOUND, AMBIGUOUS, NOT_FOUND }

    public record Resolution(Status status, UUID mindId, List<UUID> candidates) {
        /**
         * A null status becomes NOT_FOUND, and candidates are copied into an unmodifiable list, so
         * later changes to the caller's list cannot alter a resolution.
         */
        public Resolution {
            status = status == null ? Status.NOT_FOUND : status;
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }

        public boolean found() { return status == Status.FOUND && mindId != null; }
    }

    public static Resolution resolve(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) {
            return new Resolution(Status.NOT_FOUND, null, List.of());
        }
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        Set<UUID> known = new LinkedHashSet<>(hive.getKnownMindIds());
        known.addAll(multi.getArchivedMindIds());
        List<UUID> stable = new ArrayList<>(known);
        // Sorting by UUID string gives an ambiguous result the same candidate order on every call,
        // independent of set order.
        stable.sort(Comparator.comparing(UUID::toString));
        String trimmed = query.trim();
        // A leading "#" is dropped, so "#Ab12" is matched as "Ab12".
        if (trimmed.startsWith("#")) trimmed = trimmed.substring(1).trim();
        try {
            UUID exact = UUID.fromString(trimmed);
            // Input that parses as a UUID is never matched by short id or name; an unknown UUID is
            // simply NOT_FOUND.
            return known.contains(exact) ? new Resolution(Status.FOUND, exact, List.of(exact))
                    : new Resolution(Status.NOT_FOUND, null, List.of());
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall through to short-id and name matching.
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        List<UUID> matches = new ArrayList<>();
        for (UUID id : stable) {
            String shortId = MindIdentityManager.shortId(id);
            String name = hive.getMindName(id);
            // Short ids and names both compare ignoring case, so two minds sharing a name end up
            // AMBIGUOUS rather than one being picked.
            if (shortId.equalsIgnoreCase(lower)
                    || (name != null && name.equalsIgnoreCase(trimmed))) {
                matches.add(id);
            }
        }
        if (matches.isEmpty()) return new Resolution(Status.NOT_FOUND, null, List.of());
        if (matches.size() == 1) {
            return new Resolution(Status.FOUND, matches.get(0), matches);
        }
        return new Resolution(Status.AMBIGUOUS, null, matches);
    }
}
