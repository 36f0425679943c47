// Stand-in for the OMERO Java gateway's DSAccessException; see README.
package omero.gateway.exception;

public class DSAccessException extends Exception {
	public DSAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
