// Stand-in for the APM agent's API, which the agent brings at run time: starts and ends an
// outbound HTTP call in the thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public final class TxHttpC {
	private TxHttpC() {
	}

	/** Records the call in the thread's transaction; null when none runs. */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		HttpcContext call = new HttpcContext(spec);
		ctx.httpCalls.add(call);
		return call;
	}

	public static void endHttpCall(HttpcContext call, int status, String statusText, Throwable thr) {
		call.status = status;
		call.statusText = statusText;
		call.error = thr;
		call.elapsed = System.currentTimeMillis() - call.startTime;
	}
}
