// Stand-in for Bio-Formats' ImageReader, for TIFF files only: reads the file's header through
// ImageJ 1.x's TiffDecoder. One series; pixel types in Bio-Formats' codes; the first IFDs' tags
// and an ImageJ description's entries as global metadata. See README.
package loci.formats;

import ij.io.FileInfo;
import ij.io.TiffDecoder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loci.formats.meta.IMetadata;

public class ImageReader {
	private static final Pattern TAG = Pattern.compile("\\s*(\\d+), \"(.*)\", value=(.*)");

	private FileInfo[] info;
	private final Properties description = new Properties();
	private final Hashtable<String, Object> global = new Hashtable<>();

	/**
	 * Empty: the given store stays untouched, while Bio-Formats fills it with the file's metadata
	 * during setId.
	 */
	public void setMetadataStore(IMetadata store) {
	}

	public void setMetadataFiltered(boolean filter) {
	}

	public void setOriginalMetadataPopulated(boolean populate) {
	}

	public void setId(String id) throws IOException {
		File file = new File(id);
		TiffDecoder decoder = new TiffDecoder(file.getAbsoluteFile().getParent() + File.separator, file.getName());
		decoder.enableDebugging();
		info = decoder.getTiffInfo();
		if (info == null) {
			throw new IOException("Not a TIFF file: " + id);
		}
		for (String line : info[0].debugInfo.split("\n")) {
			Matcher tag = TAG.matcher(line);
			if (tag.matches()) {
				global.put(tag.group(2).equals("???") ? tag.group(1) : tag.group(2), tag.group(3));
			}
		}
		if (info[0].description != null) {
			description.load(new StringReader(info[0].description));
			for (String key : description.stringPropertyNames()) {
				global.put(key, description.getProperty(key));
			}
		}
	}

	private FileInfo first() {
		if (info == null) {
			throw new IllegalStateException("Current file should not be null; call setId(String) first");
		}
		return info[0];
	}

	public int getSeriesCount() {
		first();
		return 1;
	}

	/**
	 * Ignored, so any index is accepted; Bio-Formats throws IllegalArgumentException for a series
	 * outside the reader's series count.
	 */
	public void setSeries(int series) {
	}

	public int getSizeX() {
		return first().width;
	}

	public int getSizeY() {
		return first().height;
	}

	private int size(String key, int otherwise) {
		return Integer.parseInt(description.getProperty(key, String.valueOf(otherwise)));
	}

	public int getSizeC() {
		return size("channels", Math.max(1, first().samplesPerPixel));
	}

	public int getSizeZ() {
		return size("slices", getImageCount() / (getSizeT() * size("channels", 1)));
	}

	public int getSizeT() {
		return size("frames", 1);
	}

	/** Bio-Formats' codes: 1 uint8, 2 int16, 3 uint16, 4 int32, 5 uint32, 6 float, 7 double. */
	public int getPixelType() {
		switch (first().fileType) {
		case FileInfo.GRAY16_SIGNED:
			return 2;
		case FileInfo.GRAY16_UNSIGNED:
		case FileInfo.GRAY12_UNSIGNED:
		case FileInfo.RGB48:
		case FileInfo.RGB48_PLANAR:
			return 3;
		case FileInfo.GRAY32_INT:
			return 4;
		case FileInfo.GRAY32_UNSIGNED:
		case FileInfo.GRAY24_UNSIGNED:
			return 5;
		case FileInfo.GRAY32_FLOAT:
			return 6;
		case FileInfo.GRAY64_FLOAT:
			return 7;
		default:
			return 1;
		}
	}

	/** Planes: an ImageJ stack's image count, else one plane an IFD. */
	public int getImageCount() {
		return first().nImages > 1 ? first().nImages : info.length;
	}

	public Hashtable<String, Object> getGlobalMetadata() {
		return global;
	}

	public void close() throws IOException {
		info = null;
	}
}
