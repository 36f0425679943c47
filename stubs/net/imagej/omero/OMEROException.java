// Stand-in for imagej-omero's OMEROException; see README.
package net.imagej.omero;

public class OMEROException extends Exception {
	public OMEROException(String message) {
		super(message);
	}
}
