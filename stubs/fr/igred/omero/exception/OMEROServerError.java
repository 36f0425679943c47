// Stand-in for simple-omero-client's OMEROServerError; see README.
package fr.igred.omero.exception;

import omero.ServerError;

public class OMEROServerError extends ServerError {
	public OMEROServerError(Throwable cause) {
		super("A server error occurred", cause);
	}
}
