/*
 * Fluent builder: state and event create the pieces, from and transit fix the start state and the
 * transitions leaving it, and build hands these to FlowController, which finds the rest of the
 * graph through each transition's then list.
 */
package shared.flow.engine.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a flow: its states, its events, the state it starts in and the transitions that leave it.
 */
public final class Flows {
    private final Request start;
    private final String name;
    private final List<Transition> transitions = new ArrayList<>();

    private Flows(Request start, String name) {
        this.start = start;
        this.name = name;
    }

    public static Request state(String name) {
        return new Request(name);
    }

    public static Transition event() {
        return new Transition();
    }

    /**
     * A flow that starts in the given state. The name keys its saved state.
     */
    public static Flows from(Request start, String name) {
        return new Flows(start, name);
    }

    /**
     * Adds transitions that leave the start state.
     */
    public Flows transit(Transition... leaving) {
        // Repeated calls append, so the transitions from every call all leave the start state.
        transitions.addAll(Arrays.asList(leaving));
        return this;
    }

    public FlowController build() {
        return new FlowController(name, start, transitions);
    }
}
