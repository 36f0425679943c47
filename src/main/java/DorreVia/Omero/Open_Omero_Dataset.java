/*
 * Legacy ImageJ entry point: the PlugIn run, the no-argument run and main all hand control to
 * OmeroConnectAndAttach.main with no arguments.
 */
package DorreVia.Omero;

import ij.plugin.PlugIn;

import net.imagej.omero.OMEROCommand;
import net.imglib2.type.numeric.RealType;

@Deprecated
public class Open_Omero_Dataset<T extends RealType<T>> extends OMEROCommand implements PlugIn {

	@Override
	public void run(String arg) {
		OmeroConnectAndAttach.main(null);

	}

	public void run() {
		OmeroConnectAndAttach.main(null);

	}

	public static void main(String[] args) {
		Open_Omero_Dataset ood = new Open_Omero_Dataset();
		ood.run();
	}

}
