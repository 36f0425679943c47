// Stand-in for the OMERO Java gateway's BrowseFacility, browsing the folder store; see README.
package omero.gateway.facility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.exception.DSAccessException;
import omero.gateway.exception.DSOutOfServiceException;
import omero.gateway.model.ImageData;
import omero.gateway.model.ProjectData;

/**
 * Filters Gateway.level folder listings by each folder's or its parent's id; the SecurityContext
 * argument is ignored here, unlike OMERO, where it selects the group queried.
 */
public class BrowseFacility {
	private final Gateway gateway;

	public BrowseFacility(Gateway gateway) {
		this.gateway = gateway;
	}

	public Collection<ProjectData> getProjects(SecurityContext ctx, Collection<Long> ids)
			throws DSOutOfServiceException, DSAccessException {
		List<ProjectData> projects = new ArrayList<>();
		for (File project : gateway.level(Gateway.PROJECT)) {
			if (ids.contains(Gateway.id(project))) {
				projects.add(new ProjectData(project));
			}
		}
		return projects;
	}

	public Collection<ProjectData> getProjects(SecurityContext ctx, long ownerId)
			throws DSOutOfServiceException, DSAccessException {
		List<ProjectData> projects = new ArrayList<>();
		for (File project : gateway.level(Gateway.PROJECT)) {
			if (Gateway.id(project.getParentFile()) == ownerId) {
				projects.add(new ProjectData(project));
			}
		}
		return projects;
	}

	public Collection<ImageData> getImagesForDatasets(SecurityContext ctx, Collection<Long> datasetIds)
			throws DSOutOfServiceException, DSAccessException {
		List<ImageData> images = new ArrayList<>();
		for (File image : gateway.level(Gateway.IMAGE)) {
			if (datasetIds.contains(Gateway.id(image.getParentFile()))) {
				images.add(new ImageData(image));
			}
		}
		return images;
	}
}
