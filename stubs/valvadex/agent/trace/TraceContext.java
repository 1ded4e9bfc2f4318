// Stand-in for the APM agent's API, which the agent brings at run time: one running transaction,
// with the outbound calls recorded in it.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {
	/** A slot for a plug-in's pending call; the plug-in fills and clears it. */
	public Object option;

	/** The outbound HTTP calls recorded in this transaction, in the order they started. */
	public final List<HttpcContext> httpCalls = new CopyOnWriteArrayList<HttpcContext>();

	private final AtomicLong steps = new AtomicLong();

	/** The step id for the next call of the thread's transaction, or null when none runs. */
	public static Long getNextCallerStepId() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : ctx.steps.incrementAndGet();
	}
}
