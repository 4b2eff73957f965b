/*
 * Keeps the map from each mannequin to the one player it follows, shared by all callers through
 * static methods; a mannequin with no entry follows nobody.
 */
package com.g2806.npcdynamics.follow;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FollowAssignments {

    // Mannequin UUID -> Player UUID
    private static final Map<UUID, UUID> ASSIGNMENTS = new ConcurrentHashMap<>();

    private FollowAssignments() {
    }

    public static void assign(UUID mannequinId, UUID playerId) {
        // Overwrites any earlier player, so a mannequin never follows two players at once.
        ASSIGNMENTS.put(mannequinId, playerId);
    }

    public static void clear(UUID mannequinId) {
        ASSIGNMENTS.remove(mannequinId);
    }

    public static UUID getFollowTarget(UUID mannequinId) {
        return ASSIGNMENTS.get(mannequinId);
    }

    public static boolean hasFollowTarget(UUID mannequinId) {
        return ASSIGNMENTS.containsKey(mannequinId);
    }

    public static boolean isFollowing(UUID mannequinId, UUID playerId) {
        UUID current = ASSIGNMENTS.get(mannequinId);
        return current != null && current.equals(playerId);
    }

    public static boolean isEmpty() {
        return ASSIGNMENTS.isEmpty();
    }

    public static ArrayList<Map.Entry<UUID, UUID>> snapshot() {
        // Copies the entries into a new list so callers can loop over it while the map keeps
        // changing.
        return new ArrayList<>(ASSIGNMENTS.entrySet());
    }
}
