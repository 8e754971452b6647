/*
 * Describes one edge: to or finish sets its target and whether arriving ends the flow, then lists
 * the edges available from that target, and trigger asks the running controller to take it.
 */
package shared.flow.engine.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An event that moves a flow from the state it leaves to its target state.
 */
public final class Transition {
    private Request target;
    private boolean finishing;
    private List<Transition> next = Collections.emptyList();

    Transition() {
    }

    /**
     * Moves the flow to the target state.
     */
    public Transition to(Request target) {
        // to and finish overwrite each other, so the last call decides both the target and the
        // finishing flag.
        this.target = target;
        this.finishing = false;
        return this;
    }

    /**
     * Moves the flow to the target state and ends it there.
     */
    public Transition finish(Request target) {
        this.target = target;
        this.finishing = true;
        return this;
    }

    /**
     * The transitions that leave this transition's target state.
     */
    public Transition then(Transition... transitions) {
        // Replaces any earlier list; without a call, the target has no leaving transitions, so the
        // flow stays there.
        next = Arrays.asList(transitions);
        return this;
    }

    /**
     * Fires this event on the running flow; it does nothing unless it leaves the current state.
     */
    public void trigger(FlowController context) {
        context.fire(this);
    }

    Request getTarget() {
        return target;
    }

    boolean isFinishing() {
        return finishing;
    }

    List<Transition> getNext() {
        return next;
    }
}
