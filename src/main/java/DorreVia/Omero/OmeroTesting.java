/*
 * Checks an OMERO login: run builds the server and credentials from the dialog fields, asks for a
 * folder, fetches the image list through OmeroConnectAndAttach.getImages and logs any failure.
 */
package DorreVia.Omero;

import ij.IJ;
import ij.io.DirectoryChooser;

import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imglib2.type.numeric.RealType;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>OmeroTests")
public class OmeroTesting<T extends RealType<T>> extends ContextCommand {

	// Use annotations to show a GenericDialog with the following variables.

	@Parameter
	private String server = "image-server.example";

	@Parameter
	private int port = 4064;

	@Parameter
	private String user;

	/**
	 * persist = false keeps the password from being remembered for the next run.
	 */
	@Parameter(style = "password", persist = false)
	private String password;

	private OmeroConnectAndAttach<T> ocad;
	private String dir;

	@Override
	public void run() {

		// This local server hides the field of the same name, which is read through getServer.
		OMEROServer server = new OMEROServer(getServer(), getPort());
		String host = server.host;

		OMEROCredentials credentials = new OMEROCredentials(getUser(), getPassword());
		credentials.setEncrypted(true);

		DirectoryChooser dc = new DirectoryChooser("Please select the folder to save your images");
		dir = dc.getDirectory();

		ocad = new OmeroConnectAndAttach<T>();
		try {
			ocad.getImages(credentials, host, server);
			IJ.log("Testing OMERO");

		} catch (Exception e) {
			IJ.log("Problem loading the data");
			IJ.log(e.getMessage());
			e.printStackTrace();
		}
		// Sits after the try, so the connection is closed whether getImages returned or threw.
		ocad.disconnect();

	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	private String getPassword() {
		return password;
	}

}
