// Stand-in for the APM agent's API, which the agent brings at run time: a mutable holder.
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
