/*
 * Tracks which cutout payload the current document holds. documentStarted bumps the generation and
 * clears state, needsUpdate skips payloads already published or in flight, and complete ignores
 * results from older generations.
 */
package com.selrora.webapp;

final class DisplayCutoutPublication {
    private long generation;
    private String pending;
    private String published;

    long generation() { return generation; }
    void documentStarted() { generation++; published = null; pending = null; }
    boolean needsUpdate(String payload) {
        return payload != null && !payload.equals(published) && !payload.equals(pending);
    }
    void markPending(String payload) { pending = payload; }
    boolean complete(long generation, String payload, boolean accepted) {
        if (generation != this.generation) return false;
        if (payload.equals(pending)) pending = null;
        if (!accepted) return false;
        published = payload;
        return true;
    }
}
