// Stand-in for imagej-omero's OMEROServer; see README.
package net.imagej.omero;

public class OMEROServer {
	public final String host;
	public final int port;

	public OMEROServer(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
