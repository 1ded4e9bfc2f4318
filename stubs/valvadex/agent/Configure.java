// Stand-in for the APM agent's API, which the agent brings at run time: the agent's configuration.
// It holds no settings here; it counts how often it is read, so a plug-in's reading shows.
package valvadex.agent;

public final class Configure {
	private static final Configure INSTANCE = new Configure();
	private static int reads;

	private Configure() {
	}

	public static synchronized Configure getInstance() {
		reads++;
		return INSTANCE;
	}

	public static synchronized int reads() {
		return reads;
	}
}
