// Stand-in for the OMERO Java gateway. It serves the folder store that stands in for the OMERO
// server (see README): <root>/<id>-<user>/<id>-<project>/<id>-<dataset>/<id>-<file>, one file an
// image, which is also the image's one original file.
package omero.gateway;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import omero.ServerError;
import omero.api.IAdminPrx;
import omero.api.IQueryPrx;
import omero.api.RawFileStorePrx;
import omero.gateway.exception.DSOutOfServiceException;
import omero.gateway.facility.BrowseFacility;
import omero.model.Experimenter;
import omero.model.IObject;
import omero.model.OriginalFile;

public class Gateway implements AutoCloseable {

	/** Depths of the store's levels below its root. */
	public static final int USER = 1, PROJECT = 2, DATASET = 3, IMAGE = 4;

	public final File root;

	public Gateway(File root) {
		this.root = root;
	}

	public static long id(File entry) {
		return Long.parseLong(entry.getName().substring(0, entry.getName().indexOf('-')));
	}

	public static String name(File entry) {
		return entry.getName().substring(entry.getName().indexOf('-') + 1);
	}

	/** The store's entries at one depth, each folder's in id order. */
	public List<File> level(int depth) {
		List<File> entries = Collections.singletonList(root);
		for (int d = 0; d < depth; d++) {
			List<File> next = new ArrayList<>();
			for (File dir : entries) {
				File[] children = dir.listFiles((parent, n) -> n.matches("\\d+-.*"));
				if (children != null) {
					Arrays.sort(children, Comparator.comparingLong(Gateway::id));
					next.addAll(Arrays.asList(children));
				}
			}
			entries = next;
		}
		return entries;
	}

	/** The entry with this id at this depth, or null. */
	public File find(long id, int depth) {
		for (File entry : level(depth)) {
			if (id(entry) == id) {
				return entry;
			}
		}
		return null;
	}

	/** The largest id in the store + 1. */
	public long nextId() {
		long max = 0;
		for (int depth = USER; depth <= IMAGE; depth++) {
			for (File entry : level(depth)) {
				max = Math.max(max, id(entry));
			}
		}
		return max + 1;
	}

	public <T> T getFacility(Class<T> type) throws ExecutionException {
		return type.cast(new BrowseFacility(this));
	}

	/** Answers the fileset query of the download commands: the image's one original file. */
	public IQueryPrx getQueryService(SecurityContext ctx) throws DSOutOfServiceException {
		return (query, params) -> {
			if (!query.startsWith("select fe.originalFile") || !query.endsWith("where img.id = :id")) {
				throw new ServerError("Query not served by the stand-in: " + query, null);
			}
			List<IObject> files = new ArrayList<>();
			File image = find((Long) params.map.get("id"), IMAGE);
			if (image != null) {
				files.add(new OriginalFile(image));
			}
			return files;
		};
	}

	public RawFileStorePrx getRawFileService(SecurityContext ctx) throws DSOutOfServiceException {
		return new RawFileStorePrx() {
			private byte[] bytes;

			public void setFileId(long fileId) throws ServerError {
				File file = find(fileId, IMAGE);
				if (file == null) {
					throw new ServerError("No original file " + fileId, null);
				}
				try {
					bytes = Files.readAllBytes(file.toPath());
				} catch (IOException e) {
					throw new ServerError("Cannot read original file " + fileId, e);
				}
			}

			public long size() {
				return bytes.length;
			}

			public byte[] read(long position, int length) {
				return Arrays.copyOfRange(bytes, (int) position, (int) position + length);
			}

			public void close() {
				bytes = null;
			}
		};
	}

	public IAdminPrx getAdminService(SecurityContext ctx) throws DSOutOfServiceException {
		return id -> {
			File user = find(id, USER);
			if (user == null) {
				throw new ServerError("No experimenter " + id, null);
			}
			return new Experimenter(user);
		};
	}

	public void disconnect() {
		// The folder store holds no connection.
	}

	@Override
	public void close() throws Exception {
		disconnect();
	}
}
