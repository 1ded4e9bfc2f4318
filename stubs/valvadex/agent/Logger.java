// Stand-in for the APM agent's API, which the agent brings at run time: the agent's log.
package valvadex.agent;

public final class Logger {
	private Logger() {
	}

	public static void println(String id, Throwable t) {
		System.err.println("[agent] " + id + ": " + t);
		t.printStackTrace();
	}
}
