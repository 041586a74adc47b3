/*
 * Builds Axis 2 service metadata from a WSDL. It assembles WSDL2Java command-line options and
 * validates them. It generates code with CFCodeGenerationEngine, directly or under doPrivileged
 * when a security manager is installed. It then compiles every .java file found under outputdir.
 * Finally it loads each compiled class from outputdir and records the Stub subclasses under the
 * requested port. Errors in the user's switches, code generation and stub discovery each raise
 * their own exception; other failures become ServiceRuntimeException.
 */
package coldfusion.xml.rpc.module;

import coldfusion.jsp.JavaCompiler;
import coldfusion.runtime.ListFunc;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceInfoGeneratorStrategy;
import coldfusion.xml.rpc.ServiceStubGenerationException;

import java.io.File;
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

import org.apache.axis2.client.Stub;
import org.apache.axis2.util.CommandLineOptionParser;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.apache.axis2.wsdl.util.WSDL2JavaOptionsValidator;
import org.w3c.dom.Document;

public class Axis2ServiceInfoGeneratorStrategy extends ServiceInfoGeneratorStrategy {

	public Axis2ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
		super(service, saveJava);
	}

	public ServiceInfo generateServiceInfo(final String name, final String outputdir, String username, String password, final String wsdl,
			final Document wsdlDocument, final String w2jargs, final Map config) {

		List wsdl2JavaArgs = new ArrayList();

		// Fixed WSDL2Java options: source WSDL, output directory, unwrapping (-uw), unpacked
		// classes (-u) and full generation (-g).
		wsdl2JavaArgs.add("-uri");
		wsdl2JavaArgs.add(wsdl);
		wsdl2JavaArgs.add("-o");
		wsdl2JavaArgs.add(outputdir);
		wsdl2JavaArgs.add("-uw");
		wsdl2JavaArgs.add("-u");
		wsdl2JavaArgs.add("-g");
		// config must be non-null. Its "port" entry, when present, limits generation to that port
		// with -pn.
		String port = (String) config.get("port");
		if (null != port) {
			wsdl2JavaArgs.add("-pn");
			wsdl2JavaArgs.add(port);
		}
		// A WSDL location ending in "wsdl2" is treated as WSDL 2.0.
		if (wsdl.endsWith("wsdl2")) {
			wsdl2JavaArgs.add("-wv");
			wsdl2JavaArgs.add("2.0");
		}
		// User switches are split on spaces and appended after the fixed options, then validated
		// together with them below.
		if (w2jargs != null) {
			List wsdl2JavaArgsFromUser = ListFunc.ListToArray(w2jargs, " ");
			try {
				wsdl2JavaArgs.addAll(wsdl2JavaArgsFromUser);
			} catch (Exception e) {
				throw new BadWSDL2JavaSwitchException(e.getMessage(), w2jargs);
			}
		}

		String[] args = new String[wsdl2JavaArgs.size()];
		wsdl2JavaArgs.toArray(args);

		CommandLineOptionParser commandLineOptionParser = new CommandLineOptionParser(args);
		// Any switch the Axis 2 validator rejects stops the process before any code is written.
		// The message lists every rejected switch.
		List invalidOptions = commandLineOptionParser.getInvalidOptions(new WSDL2JavaOptionsValidator());

		if (invalidOptions.size() > 0) {
			throw new BadWSDL2JavaSwitchException("Invalid options specified. " + invalidOptions, w2jargs);
		}

		// With no security manager the engine runs directly; otherwise the same call runs inside a
		// privileged block. In both cases a failure is reported as ServiceStubGenerationException.
		if (null == System.getSecurityManager()) {
			try {
				generateCode(name, wsdl, wsdlDocument, commandLineOptionParser);
			} catch (CodeGenerationException e) {
				throw new ServiceStubGenerationException(name, wsdl, e);
			}
		} else {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						generateCode(name, wsdl, wsdlDocument, commandLineOptionParser);
						return null;
					}
				});
			} catch (PrivilegedActionException pex) {
				throw new ServiceStubGenerationException(name, wsdl, pex.getException());
			}
		}

		List compiledFileList = null;

		try {
			compiledFileList = (List) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					JavaCompiler compiler = new JavaCompiler();
					compiler.setCompilerSpec(null);
					if (service.getClassPath() != null) {
						compiler.setClasspath(service.getClassPath());
					}
					compiler.setOutputDirectory(outputdir);
					compiler.setSaveJava("true");
					// Sources are found by scanning outputdir recursively, so every .java file
					// under it is compiled, not only files from this run.
					List fileList = getGeneratedFilePathList(outputdir, ".java");

					compiler.compileClass(fileList, true);

					if (!saveJava) {
						Iterator it = fileList.iterator();
						while (it.hasNext()) {
							File f = new File((String) it.next());
							f.delete();
						}
					}

					// The .class paths are gathered only after compiling, so the list includes the
					// newly compiled classes.
					return getGeneratedFilePathList(outputdir, ".class");
				}
			});

		} catch (PrivilegedActionException pex) {
			throw new ServiceRuntimeException(pex.getException());
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}

		try {

			URLClassLoader loader = (URLClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					ClassLoader parent = Thread.currentThread().getContextClassLoader();
					if (parent == null) {
						parent = this.getClass().getClassLoader();
					}
					return new URLClassLoader(new URL[] { Utils.getCanonicalFile(outputdir).toURL() }, parent);
				}
			});

			final List finalList = compiledFileList;

			return (ServiceInfo) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					boolean found = false;
					HashMap portMap = new HashMap();
					int size = finalList.size();
					// The class name comes from the path relative to outputdir. For example, with
					// outputdir "/tmp/ws" (length 7), "/tmp/ws/com/acme/FooStub.class" gives
					// "com/acme/FooStub.class" after substring(8). That becomes
					// "com.acme.FooStub.class" and then "com.acme.FooStub".
					int outputDirLength = new File(outputdir).getAbsolutePath().length();
					for (int i = 0; i < size; i++) {
						String absoluteFilePath = (String) finalList.get(i);
						String classname = absoluteFilePath.substring(outputDirLength + 1);
						classname = classname.replaceAll("[/\\\\]+", ".");
						if (classname.endsWith(".class")) {
							classname = classname.substring(0, classname.length() - ".class".length());
						}
						Class stub = loader.loadClass(classname);
						// Every Stub subclass is stored under the same port key, which may be
						// null, so the last one loaded is kept.
						if (Stub.class.isAssignableFrom(stub)) {
							found = true;
							portMap.put(port, stub);
						}
					}

					ServiceInfo serviceInfo = new Axis2ServiceInfo(name, portMap, wsdl);
					if (!found)
						throw new ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException(name, wsdl);
					return serviceInfo;
				}
			});

		} catch (PrivilegedActionException pex) {
			throw new ServiceRuntimeException(pex.getException());
		} catch (ServiceStubGenerationException ex) {
			throw ex;
		} catch (ServiceStubDiscoveryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Stops with ServiceStubDiscoveryException when the parsed WSDL yields no Axis services, so no
	 * empty output is generated.
	 */
	private void generateCode(String name, String wsdl, Document wsdlDocument, CommandLineOptionParser commandLineOptionParser)
			throws CodeGenerationException {
		CFCodeGenerationEngine codeGenerationEngine = new CFCodeGenerationEngine(commandLineOptionParser, wsdlDocument);

		List axisServices = codeGenerationEngine.getConfiguration().getAxisServices();

		if (0 == axisServices.size()) {
			throw new ServiceStubDiscoveryException(name, wsdl);
		}
		codeGenerationEngine.generate();
	}

	/**
	 * Walks the directory depth first and collects absolute paths that end with fileType. A path
	 * that is not a directory gives an empty list.
	 */
	private List getGeneratedFilePathList(String outputdir, String fileType) {
		List fileList = new ArrayList();
		File outputDir = new File(outputdir);
		if (outputDir.isDirectory()) {
			File[] listFiles = outputDir.listFiles();
			for (File file : listFiles) {
				if (file.isFile()) {

					if (file.getAbsolutePath().endsWith(fileType)) {
						fileList.add(file.getAbsolutePath());
					}
				} else { // directory
					fileList.addAll(getGeneratedFilePathList(file.getAbsolutePath(), fileType));
				}
			}
		}
		return fileList;
	}

	/**
	 * Identifies this strategy as the Axis 2 code path.
	 */
	public int getVersion() {
		return 2;
	}
}
