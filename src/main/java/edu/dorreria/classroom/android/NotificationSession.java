/*
 * Holds the current client binding and tags each start with a new, rising generation number.
 * Holders of an older binding or generation can tell that they are stale. Every method
 * synchronizes on the session, so these checks and swaps happen atomically.
 */
package edu.dorreria.classroom.android;

final class NotificationSession<T> {
    private Binding<T> requested;
    private long generation;

    synchronized Binding<T> start(T client) {
        if (client == null) {
            throw new IllegalArgumentException("课堂通知会话为空");
        }
        // The pre-increment makes the first generation 1. A new start replaces any existing
        // binding without notice.
        requested = new Binding<>(client, ++generation);
        return requested;
    }

    synchronized Binding<T> current() {
        return requested;
    }

    synchronized boolean isCurrent(Binding<T> binding) {
        return binding != null && requested == binding;
    }

    /** 只接受属于当前会话代次的命令。 */
    synchronized boolean acceptsCommand(long bindingGeneration) {
        Binding<T> current = requested;
        return current != null && current.generation() == bindingGeneration;
    }

    /**
     * Clears only when given the current binding, whereas stop clears whatever is held and returns
     * it, possibly null.
     */
    synchronized boolean retire(Binding<T> binding) {
        if (!isCurrent(binding)) {
            return false;
        }
        requested = null;
        return true;
    }

    synchronized Binding<T> stop() {
        Binding<T> current = requested;
        requested = null;
        return current;
    }

    record Binding<T>(T client, long generation) {
    }
}
