// Stand-in for simple-omero-client's AccessException; see README.
package fr.igred.omero.exception;

import omero.gateway.exception.DSAccessException;

public class AccessException extends DSAccessException {
	public AccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
