/*
 * Opens a sample image, signs in to an OMERO server with the host, port, user and password given
 * as command parameters, writes the image as a TIFF to ImageJ's temp folder, and imports it into a
 * fixed dataset, logging the new image id. connectToOMERO fills the session, gateway and client
 * fields, and saveImage reads client, so the connection must be made first. main only starts the
 * ImageJ UI and logs where DatasetWrapper is loaded from.
 */
package DorreVia.Omero;

import fr.igred.omero.Client;
import fr.igred.omero.exception.AccessException;
import fr.igred.omero.exception.OMEROServerError;
import fr.igred.omero.exception.ServiceException;
import fr.igred.omero.meta.ExperimenterWrapper;
import fr.igred.omero.repository.DatasetWrapper;

import ij.IJ;
import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import net.imagej.ImageJ;
import net.imagej.omero.DefaultOMEROService;
import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROException;
import net.imagej.omero.OMEROServer;
import net.imagej.omero.OMEROSession;

import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.exception.DSAccessException;
import omero.gateway.exception.DSOutOfServiceException;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleOrg>OMERO>Upload Test")
public class SmallOmeroTest extends ContextCommand {
	@Parameter private String server = "imageserver.example";

	public String getServer() {
		return server;
	}

	@Parameter private int port = 4064;

	public int getPort() {
		return port;
	}

	@Parameter private String user;

	public String getUser() {
		return user;
	}

	/**
	 * Not persisted, so the password is asked for on each run and not stored between runs.
	 */
	@Parameter(style = "password",
		persist = false)
	private String password;

	private String getPassword() {
		return password;
	}
	private OMEROServer Oserver;
	String host;
	private OMEROCredentials credentials;
	private Gateway mygateway;
	private OMEROSession session;
	/**
	 * Takes the text after the last dot: the leading word (the extension) is dropped and an
	 * optional bracketed part is kept, so "tif [series 1]" becomes "series 1" and a plain "gif"
	 * becomes empty.
	 */
	private static final Pattern TITLE_AFTER_EXT = Pattern.compile("\\w+\\s?\\[?([^\\[\\]]*)]?");
	private Client client;

	@Parameter
	private LogService log;

	public static void main(String[] args) {
		// create the ImageJ application context with all available services
		final ImageJ ij1 = new ImageJ();
		ij1.ui().showUI();

		Class dw = DatasetWrapper.class;
		IJ.log(String.valueOf(dw.getResource(dw.getSimpleName() + ".class")));
	}

	@Override
	public void run() {
		ImagePlus imp = IJ.openImage("http://imagej.net/images/blobs.gif");
		IJ.log("loaded");
		IJ.log("converted");
		try {
			Oserver = new OMEROServer(this.getServer(), this.getPort());
			host = Oserver.host;
			credentials = new OMEROCredentials(this.getUser(), this.getPassword());
			mygateway = connectToOMERO(Oserver, credentials);
			IJ.log("connected");

			List<Long> ids = saveImage(imp);
			// After an import error that saveImage shows, the list is empty, and get(0) throws into
			// the generic catch below.
			IJ.log("Image uploaded with id: " + ids.get(0));
			mygateway.close();
		} catch (OMEROException | DSOutOfServiceException | ExecutionException | DSAccessException exc) {
			// Both branches write the message to the ImageJ log window and each stack frame to the
			// LogService at info level.
			IJ.log(exc.toString());
			StackTraceElement[] sts = exc.getStackTrace();
			for (int i = 0; i < sts.length; i++) {
				log.info(sts[i].toString());
			}
		} catch (Exception exc) {
			IJ.log(exc.toString());
			StackTraceElement[] sts = exc.getStackTrace();
			for (int i = 0; i < sts.length; i++) {
				log.info(sts[i].toString());
			}
		} finally {
			// Also ends the connection when a step above failed.
			if (mygateway != null)
				mygateway.disconnect();
		}
	}

	/**
	 * Builds a new session for the given server and credentials, then wraps the same gateway,
	 * security context and experimenter in a Client that saveImage uses for dataset lookup and
	 * import.
	 */
	public Gateway connectToOMERO(OMEROServer server, OMEROCredentials credentials) throws OMEROException {
		DefaultOMEROService service = new DefaultOMEROService();
		session = service.createSession(server, credentials);

		mygateway = session.getGateway();

		SecurityContext ctx = session.getSecurityContext();
		ExperimenterWrapper user = new ExperimenterWrapper(session.getExperimenter());
		client = new Client(mygateway, ctx, user);
		return mygateway;
	}

	private List<Long> saveImage(ImagePlus image) throws DSOutOfServiceException, DSAccessException {
		List<Long> ids = new ArrayList<>(0);

		String title = removeExtension(image.getTitle());

		// save image to temporary folder
		String path = IJ.getDir("temp") + title + ".tif";
		IJ.saveAsTiff(image, path);

		// A failed import is shown and returns the empty list created above; a missing dataset or
		// a gateway error is passed on to run.
		try {
			// Needs client set by connectToOMERO; the dataset id is fixed, so every upload goes to
			// that one dataset.
			DatasetWrapper dataset = client.getDataset(1652L);
			ids = dataset.importImage(client, path);
		} catch (AccessException | ServiceException | OMEROServerError | ExecutionException e) {
			IJ.error("Could not import image: " + e.getMessage());
		} catch (NoSuchElementException e) {
			throw e;
		} catch (DSOutOfServiceException e) {
			throw e;
		} catch (DSAccessException e) {
			throw e;
		}

		return ids;
	}

	/**
	 * Example: "cells.ome.tif [s2]" gives index 9, afterExt "s2", beforeExt "cells.ome" trimmed to
	 * "cells", result "cells_s2"; "blobs.gif" gives an empty afterExt and returns "blobs".
	 */
	private static String removeExtension(final String title) {
		if (title != null) {
			final int index = title.lastIndexOf('.');
			// A title with no dot, or whose only last dot is its first character, is returned
			// unchanged; null returns null.
			if (index != 0 && index != -1) {
				final String afterExt = TITLE_AFTER_EXT.matcher(title.substring(index + 1)).replaceAll("$1");
				String beforeExt = title.substring(0, index);
				// The lastIndexOf check above zero keeps a bare ".ome" from being cut to an empty
				// name.
				if (beforeExt.toLowerCase().endsWith(".ome") && beforeExt.lastIndexOf('.') > 0) {
					beforeExt = beforeExt.substring(0, beforeExt.lastIndexOf('.'));
				}
				return afterExt.isEmpty() ? beforeExt : beforeExt + "_" + afterExt;
			}
			return title;
		}
		return null;
	}

}
