// Stand-in for the APM agent's API, which the agent brings at run time: the observers of the
// agent's configuration. run() is the agent's side, which runs them all on a configuration change.
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfObserver {
	private static final Map<String, Runnable> OBSERVERS = new LinkedHashMap<String, Runnable>();

	private ConfObserver() {
	}

	public static synchronized void add(String name, Runnable observer) {
		OBSERVERS.put(name, observer);
	}

	/** Runs every observer and returns their names. */
	public static synchronized List<String> run() {
		for (Runnable observer : OBSERVERS.values())
			observer.run();
		return new ArrayList<String>(OBSERVERS.keySet());
	}
}
