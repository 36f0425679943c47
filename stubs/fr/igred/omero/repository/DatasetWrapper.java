// Stand-in for simple-omero-client's DatasetWrapper. Import copies the file into the dataset's
// folder of the store under the next free id; see README.
package fr.igred.omero.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import fr.igred.omero.Client;
import fr.igred.omero.exception.AccessException;
import fr.igred.omero.exception.OMEROServerError;
import fr.igred.omero.exception.ServiceException;
import omero.gateway.model.DatasetData;

public class DatasetWrapper {
	private final DatasetData dataset;

	public DatasetWrapper(DatasetData dataset) {
		this.dataset = dataset;
	}

	public List<Long> importImage(Client client, String path)
			throws ServiceException, AccessException, OMEROServerError, ExecutionException {
		File source = new File(path);
		long id = client.getGateway().nextId();
		try {
			Files.copy(source.toPath(), new File(dataset.object.file, id + "-" + source.getName()).toPath());
		} catch (IOException e) {
			throw new OMEROServerError(e);
		}
		return Collections.singletonList(id);
	}
}
