// Stand-in for simple-omero-client's Client, on the folder store's gateway; see README.
package fr.igred.omero;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import fr.igred.omero.exception.AccessException;
import fr.igred.omero.exception.ServiceException;
import fr.igred.omero.meta.ExperimenterWrapper;
import fr.igred.omero.repository.DatasetWrapper;
import fr.igred.omero.repository.ImageWrapper;
import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.model.DatasetData;
import omero.gateway.model.ImageData;

public class Client {
	private final Gateway gateway;

	/**
	 * ctx and user are ignored here, while simple-omero-client's Client keeps them for its later
	 * calls.
	 */
	public Client(Gateway gateway, SecurityContext ctx, ExperimenterWrapper user) {
		this.gateway = gateway;
	}

	public Gateway getGateway() {
		return gateway;
	}

	public DatasetWrapper getDataset(Long id) throws ServiceException, AccessException, ExecutionException {
		return new DatasetWrapper(new DatasetData(get(id, Gateway.DATASET)));
	}

	public ImageWrapper getImage(Long id) throws ServiceException, AccessException, ExecutionException {
		return new ImageWrapper(new ImageData(get(id, Gateway.IMAGE)));
	}

	private File get(long id, int depth) {
		File entry = gateway.find(id, depth);
		if (entry == null) {
			throw new NoSuchElementException("No object with id " + id);
		}
		return entry;
	}
}
