// Stand-in for the APM agent's API, which the agent brings at run time: inside a woven method,
// each call*() runs the woven method's own body (set by Weaver on this thread) and returns its
// result or throws what it throws.
package valvadex.agent.api.weaving;

import java.lang.reflect.Method;

public final class OriginMethod {
	/** The original method, its target and arguments, of the woven call running on this thread. */
	static final ThreadLocal<Object[]> ORIGIN = new ThreadLocal<Object[]>();

	private OriginMethod() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T call() {
		Object[] origin = ORIGIN.get();
		try {
			return (T) Weaver.run((Method) origin[0], origin[1], (Object[]) origin[2]);
		} catch (Throwable t) {
			throw OriginMethod.<RuntimeException>rethrow(t);
		}
	}

	public static <T> T callDynamoDbException() {
		return call();
	}

	public static <T> T callDynamoDbBatchWriteItemException() {
		return call();
	}

	public static <T> T callDynamoDbUpdateItemException() {
		return call();
	}

	public static <T> T callDynamoDbListTablesException() {
		return call();
	}

	public static <T> T callDynamoDbCreateTableException() {
		return call();
	}

	public static <T> T callDynamoDbUpdateTableException() {
		return call();
	}

	/** Throws the original method's own throwable, checked or not, as it is. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
