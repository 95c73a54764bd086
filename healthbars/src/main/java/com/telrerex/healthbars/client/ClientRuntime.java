/*
 * Keeps one HealthAnimationState per entity UUID, plus the session-wide on/off flag. Each stateFor
 * call first clears the map if the client level object has changed, then prunes stale states at
 * most every 5 s, and finally returns the existing state or creates one.
 */
package com.telrerex.healthbars.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

final class ClientRuntime {
    private static final long STATE_TTL_MS = 15_000L;
    private static final long PRUNE_INTERVAL_MS = 5_000L;
    private static final Map<UUID, HealthAnimationState> STATES = new HashMap<>();
    private static ClientLevel trackedLevel;
    private static long nextPruneMs;
    private static boolean sessionEnabled = true;

    private ClientRuntime() {}

    static boolean isSessionEnabled() { return sessionEnabled; }
    static boolean toggle() { sessionEnabled = !sessionEnabled; return sessionEnabled; }

    static HealthAnimationState stateFor(LivingEntity entity, double ratio, long nowMs, long nowNs) {
        synchronizeLevel();
        prune(nowMs);
        // An existing state is returned unchanged; ratio and the timestamps seed only a newly
        // created state.
        return STATES.computeIfAbsent(entity.m_20148_(), ignored -> new HealthAnimationState(ratio, nowMs, nowNs));
    }

    static void clear() {
        STATES.clear();
        // Records the current level so the next stateFor does not clear again; the zeroed
        // nextPruneMs makes the next call prune at once.
        trackedLevel = Minecraft.m_91087_().f_91073_;
        nextPruneMs = 0L;
    }

    private static void synchronizeLevel() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Compared by identity, so switching worlds or disconnecting (which yields a different or
        // null level) drops every state.
        if (current != trackedLevel) {
            STATES.clear();
            trackedLevel = current;
            nextPruneMs = 0L;
        }
    }

    private static void prune(long nowMs) {
        if (nowMs < nextPruneMs) return;
        nextPruneMs = nowMs + PRUNE_INTERVAL_MS;
        Iterator<Map.Entry<UUID, HealthAnimationState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            // Example: at nowMs 20,000 a state last touched at 4,000 is 16,000 ms old, which
            // exceeds 15,000, so it is removed.
            if (nowMs - iterator.next().getValue().lastTouchedMs > STATE_TTL_MS) {
                iterator.remove();
            }
        }
    }
}
