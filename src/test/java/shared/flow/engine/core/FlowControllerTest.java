/*
 * Tests a flow that starts at ASK: denied finishes at ABORT, granted moves to NEXT, and from there
 * done finishes at LAST. Each state's enter hook appends its name to the shared list, so the list
 * records the order of the states the flow actually entered.
 */
package shared.flow.engine.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlowControllerTest {
    /**
     * JUnit makes a fresh instance for each test, so this list starts empty every time.
     */
    private final List<String> entered = new ArrayList<>();
    private final Request ask = state("ASK");
    private final Request next = state("NEXT");
    private final Request last = state("LAST");
    private final Request abort = state("ABORT");
    private final Transition granted = Flows.event();
    private final Transition denied = Flows.event();
    private final Transition done = Flows.event();

    private Request state(String name) {
        Request state = Flows.state(name);
        state.whenEnter((owner, flow) -> entered.add(name));
        return state;
    }

    private FlowController build() {
        return Flows.from(ask, "main")
                .transit(denied.finish(abort), granted.to(next).then(done.finish(last)))
                .build();
    }

    @Test
    public void movesOnlyAlongTransitionsThatLeaveTheCurrentState() {
        FlowController flow = build();
        // Before start there is no current state, so done is ignored. After start, done is ignored
        // at ASK and a second granted is ignored at NEXT.
        done.trigger(flow);
        flow.start();
        done.trigger(flow);
        granted.trigger(flow);
        granted.trigger(flow);
        assertEquals(List.of("ASK", "NEXT"), entered);
    }

    @Test
    public void finishEndsTheFlowAndStartBeginsAgain() {
        FlowController flow = build();
        flow.start();
        // Finishing still enters ABORT. The granted that follows is ignored, and start enters ASK
        // again.
        denied.trigger(flow);
        granted.trigger(flow);
        flow.start();
        assertEquals(List.of("ASK", "ABORT", "ASK"), entered);
    }
}
