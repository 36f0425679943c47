// Stand-in for the OMERO blitz API's ServerError (checked, as in the real API); see README.
package omero;

public class ServerError extends Exception {
	public ServerError(String message, Throwable cause) {
		super(message, cause);
	}
}
