/*
 * Keeps timestamps of recent failures per IP and per lower-cased player name, counting only those
 * within a fixed 15-minute window. A key's deque is created on its first failure and then locked
 * for every change or count, because the maps are concurrent but the deques are not.
 */
package me.syvivex.raylogin.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SuspiciousTracker {
    private final Map<String, Deque<Long>> ipFailures = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> playerFailures = new ConcurrentHashMap<>();
    private final long windowMillis = 15 * 60 * 1000L;

    public void recordFailure(String ip, String playerName) {
        if (ip != null) {
            push(ipFailures, ip);
        }
        // Names are lower-cased here and when counting, so differently cased names add up
        // together.
        push(playerFailures, playerName.toLowerCase());
    }

    public int recentIpFailures(String ip) {
        if (ip == null) return 0;
        return count(ipFailures, ip);
    }

    public int recentPlayerFailures(String playerName) {
        if (playerName == null) return 0;
        return count(playerFailures, playerName.toLowerCase());
    }

    private void push(Map<String, Deque<Long>> values, String key) {
        Deque<Long> deque = values.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addLast(System.currentTimeMillis());
            trim(deque);
        }
    }

    private int count(Map<String, Deque<Long>> values, String key) {
        Deque<Long> deque = values.get(key);
        if (deque == null) return 0;
        synchronized (deque) {
            trim(deque);
            return deque.size();
        }
    }

    private void trim(Deque<Long> deque) {
        long threshold = System.currentTimeMillis() - windowMillis;
        // Timestamps are appended in order, so old ones sit at the front and trimming stops at the
        // first entry inside the window; emptied deques stay in the map.
        while (!deque.isEmpty() && deque.peekFirst() < threshold) {
            deque.removeFirst();
        }
    }
}
