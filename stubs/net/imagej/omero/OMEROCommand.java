// Stand-in for imagej-omero's OMEROCommand base class; see README.
package net.imagej.omero;

import org.scijava.command.ContextCommand;

public abstract class OMEROCommand extends ContextCommand {
}
