// Stand-in for simple-omero-client's ImageWrapper: the stored file, read by ImageJ 1.x; see README.
package fr.igred.omero.repository;

import fr.igred.omero.Client;
import fr.igred.omero.exception.AccessException;
import fr.igred.omero.exception.ServiceException;
import ij.IJ;
import ij.ImagePlus;
import java.util.concurrent.ExecutionException;
import omero.gateway.model.ImageData;

public class ImageWrapper {
	private final ImageData image;

	public ImageWrapper(ImageData image) {
		this.image = image;
	}

	/**
	 * The client argument is ignored; pixels come from the stored file alone.
	 */
	public ImagePlus toImagePlus(Client client) throws ServiceException, AccessException, ExecutionException {
		ImagePlus imp = IJ.openImage(image.object.file.getPath());
		if (imp == null) {
			throw new AccessException("Cannot read the pixels of image " + image.getId(), null);
		}
		imp.setTitle(image.getName());
		return imp;
	}
}
