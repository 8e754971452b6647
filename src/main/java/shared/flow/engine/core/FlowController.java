/*
 * Holds the state graph built by Flows and the flow's position in it. The constructor walks the
 * graph once from the start state, recording each state by name and the transitions that leave it,
 * and fire moves only along those recorded edges. start must run before any transition takes
 * effect; the save and restore methods carry the position across a Bundle by state name.
 */
package shared.flow.engine.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A running flow: it knows its current state and moves along the transitions that leave it.
 */
public final class FlowController {
    private final String name;
    private final Request start;
    private final Map<Request, List<Transition>> leaving = new HashMap<>();
    private final Map<String, Request> states = new HashMap<>();
    private Request current;
    private boolean finished;

    FlowController(String name, Request start, List<Transition> transitions) {
        this.name = name;
        this.start = start;
        addState(start, transitions);
    }

    private void addState(Request state, List<Transition> transitions) {
        states.put(state.getName(), state);
        List<Transition> known = leaving.computeIfAbsent(state, s -> new ArrayList<>());
        for (Transition transition : transitions) {
            // Each transition is recorded at most once per state, which ends the recursion when
            // transitions lead back to a state already visited.
            if (!known.contains(transition)) {
                known.add(transition);
                addState(transition.getTarget(), transition.getNext());
            }
        }
    }

    /**
     * Enters the start state and runs its entry action, also after an earlier run.
     */
    public void start() {
        current = start;
        finished = false;
        start.enter(this);
    }

    /**
     * The running flow, on which transitions are triggered.
     */
    public FlowController getContext() {
        return this;
    }

    void fire(Transition transition) {
        // Ignored before start, after a finishing transition, or when the transition does not
        // leave the current state; leaving.get cannot return null here, because every reachable
        // state was registered.
        if (current == null || finished || !leaving.get(current).contains(transition)) {
            return;
        }
        // The state and the finished flag are set before the entry action runs, so a transition
        // that the action triggers is checked against the new state, and is dropped if this
        // transition finished the flow.
        current = transition.getTarget();
        finished = transition.isFinishing();
        current.enter(this);
    }

    /**
     * Keeps the current state under the flow's name.
     */
    public void saveFlowState(Bundle outState) {
        if (current != null) {
            outState.putString(name, current.getName());
            outState.putBoolean(name + ".finished", finished);
        }
    }

    /**
     * Returns to the saved state without running its entry action again.
     */
    public void restoreFlowState(Bundle savedState) {
        Request saved = savedState == null ? null : states.get(savedState.getString(name));
        if (saved != null) {
            current = saved;
            finished = savedState.getBoolean(name + ".finished");
        }
    }
}
