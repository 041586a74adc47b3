// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.tagext.io;

import java.io.File;

public class FileUtils {
	// Deletes the directory with everything in it.
	public static void deleteDirectory(String path, boolean unused) {
		delete(new File(path));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) delete(c);
		}
		f.delete();
	}
}
