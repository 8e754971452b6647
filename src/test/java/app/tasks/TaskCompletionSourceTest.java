/*
 * Checks TaskCompletionSource: the first completion wins, set methods throw and try methods return
 * false afterward, a null exception is rejected without completing, and listeners added before or
 * after completion both see the outcome.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSourceTest {

    @Test
    public void completesOnlyOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult("first");
        assertThrows(IllegalStateException.class, () -> source.setResult("second"));
        assertThrows(IllegalStateException.class, () -> source.setException(new Exception()));
        assertFalse(source.trySetResult("third"));
        assertFalse(source.trySetException(new Exception()));
    }

    @Test
    public void nullExceptionThrowsAndLeavesItIncomplete() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        assertThrows(NullPointerException.class, () -> source.setException(null));
        assertThrows(NullPointerException.class, () -> source.trySetException(null));
        // Succeeding here shows that the two rejected null calls left the source incomplete.
        assertTrue(source.trySetException(new Exception()));
    }

    @Test
    public void theTaskKeepsTheOutcomeAndTellsEachListener() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        List<String> told = new ArrayList<>();
        source.getTask().addOnCompleteListener(task -> told.add(task.getResult()));
        source.setResult("done");
        // Added after completion; the expected list shows it is told as well, already before the
        // assertion runs.
        source.getTask().addOnCompleteListener(task -> told.add(task.getResult()));
        assertEquals(List.of("done", "done"), told);

        Exception failure = new Exception();
        // Reassigning source compiles only because no lambda in this test reads it; the listeners
        // use their task parameter instead.
        source = new TaskCompletionSource<>();
        source.setException(failure);
        assertSame(failure, source.getTask().getException());
    }
}
