/*
 * A flow state identified by name; FlowController calls enter whenever the flow starts here or a
 * transition lands here, and enter runs the action if one is set.
 */
package shared.flow.engine.core;

import java.util.function.BiConsumer;

/**
 * A state of a flow, with the action that runs each time the flow enters it.
 */
public final class Request {
    private final String name;
    private BiConsumer<Request, FlowController> entryAction;

    Request(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Sets the entry action. It gets this state and the running flow, on which a transition can be
     * triggered at once.
     */
    public void whenEnter(BiConsumer<Request, FlowController> action) {
        // A later call replaces the earlier action.
        entryAction = action;
    }

    void enter(FlowController flow) {
        if (entryAction != null) {
            entryAction.accept(this, flow);
        }
    }
}
