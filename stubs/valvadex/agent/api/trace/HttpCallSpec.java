// Stand-in for the APM agent's API, which the agent brings at run time: what a plug-in tells of an
// outbound HTTP call as it starts.
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String host;
	public int port;
	public String url;
	public long stepId;
}
