// Stand-in for the APM agent's API, which the agent brings at run time: the transaction running on
// each thread. start() and end() are the agent's side, which opens and closes a transaction.
package valvadex.agent.trace;

public final class TraceContextManager {
	private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

	private TraceContextManager() {
	}

	/** The thread's transaction, or null when none runs. */
	public static TraceContext getLocalContext() {
		return LOCAL.get();
	}

	public static TraceContext start() {
		TraceContext ctx = new TraceContext();
		LOCAL.set(ctx);
		return ctx;
	}

	public static TraceContext end() {
		TraceContext ctx = LOCAL.get();
		LOCAL.remove();
		return ctx;
	}
}
