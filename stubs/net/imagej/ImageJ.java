// Stand-in for Fiji / ImageJ2, the host program; see README. showUI() shows ImageJ 1.x's main
// window. main() does Fiji's part for one SciJava command: it runs the command class named first
// on its command line through CommandService, with the name=value parameters that follow.
package net.imagej;

import java.util.HashMap;
import java.util.Map;

import org.scijava.Context;
import org.scijava.command.CommandService;

public class ImageJ {

	public ImageJ ui() {
		return this;
	}

	public void showUI() {
		new ij.ImageJ();
	}

	public static void main(String[] args) throws Exception {
		Map<String, Object> inputs = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] input = args[i].split("=", 2);
			inputs.put(input[0], input[1]);
		}
		Context context = new Context();
		context.service(CommandService.class).run(args[0], true, inputs).get();
		context.dispose();
		System.exit(0);
	}
}
