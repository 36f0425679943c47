/*
 * Downloads the images of an OMERO selection as TIFF files. run builds the server and credentials
 * from the dialog fields, asks for a target folder and gets the images through
 * OmeroConnectAndAttach.getImages. downLoadData then opens each image as an ImagePlus and saves it
 * under its cleaned name in that folder. The ocad connection opened by getImages is used by
 * downLoadData and closed at the end of run.
 */
package DorreVia.Omero;

import ij.IJ;
import ij.ImagePlus;
import ij.io.DirectoryChooser;

import java.util.Collection;
import java.util.Iterator;

import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imglib2.type.numeric.RealType;

import omero.gateway.model.ImageData;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>Download Dataset as TIFFs")
public class SaveImageSequences<T extends RealType<T>> extends ContextCommand {

	// Use annotations to show a GenericDialog with the following variables.

	@Parameter
	private String server = "image-server.example";

	@Parameter
	private int port = 4064;

	@Parameter
	private String user;

	@Parameter(style = "password", persist = false)
	private String password;

	private OmeroConnectAndAttach<T> ocad;
	private String dir;

	@Override
	public void run() {

		OMEROServer server = new OMEROServer(getServer(), getPort());
		String host = server.host;

		OMEROCredentials credentials = new OMEROCredentials(getUser(), getPassword());
		credentials.setEncrypted(true);

		DirectoryChooser dc = new DirectoryChooser("Please select the folder to save your images");
		dir = dc.getDirectory();

		ocad = new OmeroConnectAndAttach<T>();
		try {
			Collection<ImageData> images = ocad.getImages(credentials, host, server);
			IJ.log("Downloading OMERO dataset");
			downLoadData(images);

		} catch (Exception e) {
			IJ.log("Problem loading the data");
			IJ.log(e.getMessage());
			e.printStackTrace();
		}
		// Sits after the try, so the connection is closed even when fetching the image list threw.
		ocad.disconnect();

	}

	public void downLoadData(Collection<ImageData> images) {
		if (images != null) {
			Iterator<ImageData> image = images.iterator();
			while (image.hasNext()) {
				ImageData data = image.next();
				String name = data.getName();
				String filename = clean(name);
				// Each image has its own try, so one that fails to open or save is logged and the
				// remaining images are still processed.
				try {
					ImagePlus imp = ocad.openImagePlus(data.getId(), data);
					IJ.saveAs(imp, "Tiff", dir + filename);
					IJ.log("Saving " + data.getName());
				} catch (Exception e) {
					IJ.log("Problem saving " + data.getName());
					IJ.log(e.toString());
					IJ.log(e.getLocalizedMessage());
					IJ.log(e.getMessage());
					e.printStackTrace();
				}
			}
			IJ.log("Data is saved in " + dir);
		} else {
			return;
		}

	}

	// Replace characters that are not allowed in file and folder names
	private String clean(String s) {
		// Each of \ / : * ? " < > | becomes an underscore, so a/b:c gives a_b_c; a bare . or ..
		// becomes _ or __ so it cannot name the current or parent folder.
		String c = s.replaceAll("[\\\\/:*?\"<>|]", "_");
		return c.equals(".") || c.equals("..") ? c.replace('.', '_') : c;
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
