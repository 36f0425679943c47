/*
 * Gathers every .tif or .tiff file in a chosen folder and in all folders below it, then opens each
 * one with ImageJ and resaves it through the Save command. run asks for the folder and lists its
 * TIFFs with getTifs. It then collects all nested folders with getSubDirs and runs getTifs on
 * each, so the image list grows in one shared ArrayList. Paths are built by plain string joining,
 * so each folder path passed to getTifs must end with a separator.
 */
package DorreVia.Omero;

import ij.IJ;
import ij.ImagePlus;
import ij.io.DirectoryChooser;

import java.io.File;
import java.util.ArrayList;

import net.imagej.patcher.LegacyInjector;

import org.scijava.command.Command;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>Convert Evos Tiffs")
public class ConvertEvosTiffs implements Command {

	@Parameter
	private LogService log;

	static {
		// Runs once when the class is loaded, ahead of main and run, so ImageJ 1.x classes are
		// prepared before any ij class is first used.
		LegacyInjector.preinit();
	}

	public static void main(String[] args) {
		ConvertEvosTiffs cet = new ConvertEvosTiffs();
		cet.run();
	}

	public void run() {

		DirectoryChooser dc = new DirectoryChooser(
				"Select the folder that contains you Evos Tiffs, your folder can contain subfolders");
		ArrayList<String> Images = new ArrayList<String>();
		ArrayList<String> Dirs = new ArrayList<String>();
		if (dc.getDirectory() == null) {
			IJ.showMessage("No folder selected");
			return;
		}
		File f = new File(dc.getDirectory());
		System.out.println(dc.getDirectory());
		String[] files = f.list();
		Images = getTifs(Images, files, dc.getDirectory());
		Dirs = getSubDirs(Dirs, dc.getDirectory());
		if (Dirs.size() > 0) {
			for (int i = 0; i < Dirs.size(); i++) {
				File DF = new File(Dirs.get(i));
				String[] subfiles = DF.list();
				// Entries from getSubDirs have no trailing slash, so one is added before the file
				// names are joined on.
				Images = getTifs(Images, subfiles, Dirs.get(i) + "/");
			}
		}
		for (int i = 0; i < Images.size(); i++) {
			ImagePlus imp = IJ.openImage(Images.get(i));
			IJ.log("Resaving file " + (i + 1) + " of " + Images.size());
			// A file that ImageJ cannot open gives no image and is left as it is.
			if (imp != null)
				IJ.run(imp, "Save", "");
		}

	}

	public static ArrayList<String> getTifs(ArrayList<String> imgs, String[] fs, String dir) {
		for (int i = 0; i < fs.length; i++) {
			// The match ignores case: IMG.TIF and a.tiff are taken, a.tif.bak is not.
			if (fs[i].toLowerCase().endsWith(".tif") || fs[i].toLowerCase().endsWith(".tiff")) {
				imgs.add(dir + fs[i]);
				System.out.println(dir + fs[i]);
			}
		}
		return imgs;
	}

	public static ArrayList<String> getSubDirs(ArrayList<String> Dirs, String dir) {

		File f = new File(dir);
		String[] fs = f.list();
		for (String name : fs) {
			File child = new File(dir + name);
			if (child.isDirectory()) {

				Dirs.add(dir + name);
				// A folder is added before its children, so a tree a/b gives a, then a/b; the
				// added slash keeps the next name from running into this one.
				getSubDirs(Dirs, (dir + name + "/"));
				System.out.println(dir + name + "/");
			}
		}
		return Dirs;
	}
}
