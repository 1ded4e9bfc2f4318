/*
 * Holds static plugin settings; class loading runs config() once, then registers a Runnable that
 * reruns config() with ConfObserver under the plugin title.
 */
package valvadex.dynamodb2_25;

import java.net.URI;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@dynamodb-2.25";
	public final static String wtp_tx_exchange = "wtp-tx-exchange";
	public static String url = null;
	public static URI uri = null;
	static {
		config();
		// Static initializers run in textual order, so weaving_plugin_title is already assigned
		// when it is used as the key here.
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		// The returned instance is not kept.
		Configure.getInstance();
	}
}
