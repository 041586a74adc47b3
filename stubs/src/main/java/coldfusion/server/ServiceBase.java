// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

// A service whose settings live in a file (Java serialization); start() loads them.
public class ServiceBase {
	protected Map rb;

	public ServiceBase() {
	}

	public void setEnableWatch(boolean enableWatch) {
	}

	public void setWatchFile(File watchFile) {
	}

	public void start() throws ServiceException {
		load();
	}

	public void load() throws ServiceException {
	}

	public Object deserialize(File file) throws ServiceException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public void serialize(Object o, File file, boolean unused, Object key, Object value, Object oldValue) throws ServiceException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(o);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
