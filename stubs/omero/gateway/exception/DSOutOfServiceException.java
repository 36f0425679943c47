// Stand-in for the OMERO Java gateway's DSOutOfServiceException; see README.
package omero.gateway.exception;

public class DSOutOfServiceException extends Exception {
	public DSOutOfServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
