// Stand-in for the APM agent's API, which the agent brings at run time: one outbound HTTP call
// recorded in a transaction, with its timing and outcome.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public final HttpCallSpec spec;
	public final long startTime = System.currentTimeMillis();
	/** Milliseconds the call took; -1 until it ends. */
	public volatile long elapsed = -1;
	public volatile int status;
	public volatile String statusText;
	public volatile Throwable error;

	public HttpcContext(HttpCallSpec spec) {
		this.spec = spec;
	}
}
