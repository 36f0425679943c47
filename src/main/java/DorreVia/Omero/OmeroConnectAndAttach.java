package DorreVia.Omero;

import fr.igred.omero.Client;
import fr.igred.omero.meta.ExperimenterWrapper;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.imagej.omero.DefaultOMEROService;
import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imagej.omero.OMEROSession;
import net.imglib2.type.numeric.RealType;

import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.facility.BrowseFacility;
import omero.gateway.model.DatasetData;
import omero.gateway.model.ImageData;
import omero.gateway.model.ProjectData;

/**
 * Logs in to OMERO and lets the user pick the logged-in user's dataset or project. The gateway and
 * security context of the last login serve the download commands.
 */
public class OmeroConnectAndAttach<T extends RealType<T>> {

	private Gateway gateway;
	private SecurityContext ctx;
	private Client client;

	/** Asks for server, port, user and password, then opens the chosen dataset's images. */
	public static void main(String[] args) {
		GenericDialog gd = new GenericDialog("Open OMERO dataset");
		gd.addStringField("Server", "image-server.example");
		gd.addNumericField("Port", 4064, 0);
		gd.addStringField("User", "");
		gd.setEchoChar('*');
		gd.addStringField("Password", "");
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		OMEROServer server = new OMEROServer(gd.getNextString(), (int) gd.getNextNumber());
		OMEROCredentials credentials = new OMEROCredentials(gd.getNextString(), gd.getNextString());
		OmeroConnectAndAttach<?> ocad = new OmeroConnectAndAttach<>();
		try {
			Collection<ImageData> images = ocad.getImages(credentials, server.host, server);
			if (images != null) {
				for (ImageData data : images) {
					ocad.openImagePlus(data.getId(), data).show();
				}
			}
		} catch (Exception e) {
			IJ.log("Problem loading the data");
			IJ.log(e.getMessage());
			e.printStackTrace();
		}
		ocad.disconnect();
	}

	/** The images of the dataset the user picks, or null when the choice is cancelled. */
	public Collection<ImageData> getImages(OMEROCredentials credentials, String host, OMEROServer server)
			throws Exception {
		List<DatasetData> datasets = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (ProjectData project : getProjects(credentials, server)) {
			for (DatasetData dataset : project.getDatasets()) {
				datasets.add(dataset);
				names.add(dataset.getId() + " " + project.getName() + "/" + dataset.getName());
			}
		}
		int chosen = choose("Dataset", names);
		if (chosen < 0) {
			return null;
		}
		return browse().getImagesForDatasets(ctx, Collections.singletonList(datasets.get(chosen).getId()));
	}

	/** The id of the project the user picks, or -1 when the choice is cancelled. */
	public long getProjectID(OMEROCredentials credentials, String host, OMEROServer server) throws Exception {
		List<ProjectData> projects = new ArrayList<>(getProjects(credentials, server));
		List<String> names = new ArrayList<>();
		for (ProjectData project : projects) {
			names.add(project.getId() + " " + project.getName());
		}
		int chosen = choose("Project", names);
		return chosen < 0 ? -1 : projects.get(chosen).getId();
	}

	/** Logs in and returns the logged-in user's id. */
	public long getUserID(OMEROCredentials credentials, String host, OMEROServer server) throws Exception {
		OMEROSession session = new DefaultOMEROService().createSession(server, credentials);
		gateway = session.getGateway();
		ctx = session.getSecurityContext();
		client = new Client(gateway, ctx, new ExperimenterWrapper(session.getExperimenter()));
		return session.getExperimenter().getId();
	}

	/** Ends the session of the last login, if there was one. */
	public void disconnect() {
		if (gateway != null) {
			gateway.disconnect();
		}
	}

	public Gateway getGateway() {
		return gateway;
	}

	public SecurityContext getCTX() {
		return ctx;
	}

	/** The image's pixels, titled with its name. */
	public ImagePlus openImagePlus(long id, ImageData data) throws Exception {
		return client.getImage(id).toImagePlus(client);
	}

	private Collection<ProjectData> getProjects(OMEROCredentials credentials, OMEROServer server) throws Exception {
		long userId = getUserID(credentials, server.host, server);
		return browse().getProjects(ctx, userId);
	}

	private BrowseFacility browse() throws Exception {
		return gateway.getFacility(BrowseFacility.class);
	}

	/** Index of the name the user picks; -1 when the dialog is cancelled. */
	private int choose(String label, List<String> names) {
		GenericDialog gd = new GenericDialog("Choose a " + label.toLowerCase());
		gd.addChoice(label, names.toArray(new String[0]), names.isEmpty() ? "" : names.get(0));
		gd.showDialog();
		return gd.wasCanceled() ? -1 : gd.getNextChoiceIndex();
	}
}
