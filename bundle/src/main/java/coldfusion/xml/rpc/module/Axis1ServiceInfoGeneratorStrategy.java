/*
 * Builds Axis 1 service metadata from a WSDL in three stages, each run inside
 * AccessController.doPrivileged. First the Axis emitter writes Java sources into outputdir. Then
 * those sources are compiled in place. Finally a class loader over outputdir loads the generated
 * service classes and maps each port name to its Locator class. Argument errors, generation
 * failures and a WSDL with no usable Locator each surface as their own exception type; other
 * failures are wrapped in ServiceRuntimeException.
 */
package coldfusion.xml.rpc.module;

import coldfusion.jsp.JavaCompiler;
import coldfusion.runtime.ListFunc;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.Constants;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceInfoGeneratorStrategy;
import coldfusion.xml.rpc.ServiceStubGenerationException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.GeneratedFileInfo;
import org.w3c.dom.Document;

public class Axis1ServiceInfoGeneratorStrategy extends ServiceInfoGeneratorStrategy {

	public Axis1ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
		super(service, saveJava);
	}

	public ServiceInfo generateServiceInfo(final String name, final String outputdir, String username, String password, final String wsdl,
			final Document wsdlDocument, final String w2jargs, final Map config) {
		ServiceInfo serviceInfo = null;
		CFEmitter cfe = new CFEmitter();
		final Emitter emitter = cfe.getEmitter();

		// Extra WSDL2Java switches arrive as one space-separated string and are passed to
		// CFEmitter. Any failure while parsing them is reported with the raw string, so the user
		// sees which switches they gave.
		if (w2jargs != null) {
			List l = ListFunc.ListToArray(w2jargs, " ");
			try {
				String[] args = new String[l.size()];
				l.toArray(args);
				cfe.processArgs(args);
			} catch (Exception e) {
				throw new BadWSDL2JavaSwitchException(e.getMessage(), w2jargs);
			}
		}

		emitter.setOutputDir(outputdir);

		// Credentials go to the emitter only when a username is non-empty. The password is passed
		// as given, even if it is null.
		if (username != null && username.length() > 0) {
			emitter.setUsername(username);
			emitter.setPassword(password);
		}

		try {
			// Emitter failures of any kind are wrapped with the service name and WSDL so the
			// caller can report which stub failed.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					emitter.run(wsdl, wsdlDocument);
					return null;
				}
			});
		} catch (Exception e) {
			throw new ServiceStubGenerationException(name, wsdl, e);
		}

		final GeneratedFileInfo fileinfo = emitter.getGeneratedFileInfo();

		// Compiles exactly the files the emitter reports, not a directory scan, so unrelated
		// sources in outputdir are not rebuilt.
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					JavaCompiler compiler = new JavaCompiler();
					if (service.getClassPath() != null) {
						compiler.setClasspath(service.getClassPath());
					}
					compiler.setOutputDirectory(outputdir);
					compiler.setSaveJava("true");
					List list = fileinfo.getList();
					Iterator it = list.iterator();
					List fileList = new ArrayList();
					while (it.hasNext()) {
						GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) it.next();
						fileList.add(entry.fileName);
					}

					compiler.compileClass(fileList, true);

					// The saveJava field from the constructor decides whether sources are removed.
					// This is separate from the compiler's own setSaveJava("true") above.
					if (!saveJava) {
						it = list.iterator();
						while (it.hasNext()) {

							GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) it.next();
							File f = new File(entry.fileName);
							f.delete();
						}
					}

					return null;
				}
			});

		} catch (PrivilegedActionException pex) {
			throw new ServiceRuntimeException(pex.getException());
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}

		try {

			// The loader's parent is the thread context loader, or this class's loader when there
			// is none. That parent lets the generated classes resolve Axis and server types.
			URLClassLoader loader = (URLClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					ClassLoader parent = Thread.currentThread().getContextClassLoader();
					if (parent == null) {
						parent = this.getClass().getClassLoader();
					}
					return new URLClassLoader(new URL[] { Utils.getCanonicalFile(outputdir).toURL() }, parent);
				}
			});

			List service_list = fileinfo.findType("service");

			// With no "service" entries, no Locator can exist, so discovery fails at once.
			if (service_list == null)
				throw new ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException(name, wsdl);

			boolean found = false;
			HashMap portMap = new HashMap();

			int size = service_list.size();
			for (int i = 0; i < size; i++) {
				GeneratedFileInfo.Entry entry = (GeneratedFileInfo.Entry) service_list.get(i);
				String classname = entry.className;

				final Class locator = loader.loadClass(classname);
				// Only generated classes whose names end in "Locator" are inspected. The emitter's
				// other service-type classes are loaded but skipped.
				if (classname.endsWith("Locator")) {
					Method getPorts = locator.getMethod("getPorts", Constants.EMPTY_CLASS_ARRAY);
					if (getPorts != null) {
						found = true;

						Object serviceObj = null;

						// The locator is instantiated directly unless a security manager is
						// installed; in that case it is created inside a privileged block.
						if (System.getSecurityManager() == null) {
							serviceObj = locator.getDeclaredConstructor().newInstance();
						} else {
							serviceObj = AccessController.doPrivileged(new PrivilegedExceptionAction() {
								@Override
								public Object run() throws Exception {
									return locator.getDeclaredConstructor().newInstance();
								}
							});
						}

						// getPorts yields QNames, and only the local part is the key. Two ports
						// with the same local name keep the later locator.
						Iterator portIt = (Iterator) getPorts.invoke(serviceObj, Constants.EMPTY_OBJECT_ARRAY);
						while (portIt.hasNext()) {
							QName qName = (QName) portIt.next();
							String portName = qName.getLocalPart();
							portMap.put(portName, locator);
						}

					}
				}
			}

			serviceInfo = new Axis1ServiceInfo(name, portMap);

			// The ServiceInfo is built first but is never returned when no Locator was found.
			if (!found)
				throw new ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException(name, wsdl);

		} catch (PrivilegedActionException pex) {
			throw new ServiceRuntimeException(pex.getException());
		} catch (ServiceStubGenerationException ex) {
			throw ex;
		} catch (ServiceStubDiscoveryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}

		return serviceInfo;
	}

	/**
	 * Identifies this strategy as the Axis 1 code path.
	 */
	public int getVersion() {
		return 1;
	}
}
