// Stand-in for simple-omero-client's ServiceException; see README.
package fr.igred.omero.exception;

import omero.gateway.exception.DSOutOfServiceException;

public class ServiceException extends DSOutOfServiceException {
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
