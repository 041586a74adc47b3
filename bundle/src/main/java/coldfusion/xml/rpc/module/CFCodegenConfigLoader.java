/*
 * Copies parsed code-generator command-line options into an Axis2 CodeGenConfiguration. Each
 * option is looked up by its long name first and then its short name. Presence-only flags become
 * booleans, and valued options copy their value through. Along the way the method creates the
 * output directory if it is missing, and reads namespace-to-package mappings either from a
 * properties file or from an inline list. It also sets process-wide HTTP proxy system properties,
 * and finally forwards every option whose key starts with "E" as a raw configuration property.
 */
package coldfusion.xml.rpc.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.axis2.util.CommandLineOption;
import org.apache.axis2.util.CommandLineOptionConstants;
import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.apache.axis2.wsdl.i18n.CodegenMessages;

public class CFCodegenConfigLoader implements CommandLineOptionConstants {

    public static void loadConfig(CodeGenConfiguration config, Map<String, CommandLineOption> optionMap) throws CodeGenerationException {
        // load the config with the parameters details
        //the outputlocation option
        String outputLocation = ".";
        // The output location defaults to "."; the source-location flag is set only when an output
        // option was actually given.
        CommandLineOption commandLineOption = loadOption("o", "output", optionMap);
        if (commandLineOption != null) {
            config.setoutputSourceLocation(true);
            outputLocation = commandLineOption.getOptionValue();
        }

        File outputLocationFile = new File(outputLocation);
        config.setOutputLocation(outputLocationFile);
        // An existing regular file is rejected, while a missing directory is created together with
        // its parents; the result of mkdirs is not checked.
        if (outputLocationFile.exists()) {
            if (outputLocationFile.isFile()) {
                throw new RuntimeException(CodegenMessages.getMessage("options.notADirectoryException"));
            }
        } else {
            outputLocationFile.mkdirs();
        }


        // Presence flags like this one are set to false when the option is absent, overwriting any
        // earlier value in the config.
        config.setServerSide(loadOption("ss", "server-side", optionMap) != null);

        config.setGenerateDeployementDescriptor(loadOption("sd", "service-description", optionMap) != null);

        config.setWriteTestCase(loadOption("t", "test-case", optionMap) != null);

        config.setSkipWriteWSDLs(loadOption(null, "noWSDL", optionMap) != null);

        config.setSkipMessageReceiver(loadOption(null, "noMessageReceiver", optionMap) != null);

        config.setSkipBuildXML(loadOption(null, "noBuildXML", optionMap) != null);

        boolean asyncFlagPresent = loadOption("a", "async", optionMap) != null;
        boolean syncFlagPresent = loadOption("s", "sync", optionMap) != null;
        // Only a lone async flag or a lone sync flag changes the config; both flags together, or
        // neither, leave the existing sync/async settings untouched.
        if (asyncFlagPresent && !syncFlagPresent) {
            config.setAsyncOn(true);
            config.setSyncOn(false);
        }
        if (syncFlagPresent && !asyncFlagPresent) {
            config.setAsyncOn(false);
            config.setSyncOn(true);
        }

        //package name option
        commandLineOption = loadOption("p", "package", optionMap);
        if (commandLineOption != null) {
            config.setPackageName(commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("l", "language", optionMap);
        if (commandLineOption != null) {
            config.setOutputLanguage(commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("d", "databinding-method", optionMap);
        if (commandLineOption != null) {
            String optionVal = commandLineOption.getOptionValue();
            config.setDatabindingType(optionVal);
        }

        commandLineOption = loadOption("u", "unpack-classes", optionMap);
        if (commandLineOption != null) {
            config.setPackClasses(false);
        }

        commandLineOption = loadOption("S", "source-folder", optionMap);
        if (commandLineOption != null) {
            config.setSourceLocation(commandLineOption.getOptionValue());
        }

        //resource location
        commandLineOption = loadOption("R", "resource-folder", optionMap);
        if (commandLineOption != null) {
            config.setResourceLocation(commandLineOption.getOptionValue());
        }

        //port name
        commandLineOption = loadOption("pn", "port-name", optionMap);
        // Port name, service name and repository path are always assigned, becoming null when
        // their option is absent.
        config.setPortName(commandLineOption != null ? commandLineOption.getOptionValue() : null);

        commandLineOption = loadOption("sn", "service-name", optionMap);
        config.setServiceName(commandLineOption != null ? commandLineOption.getOptionValue() : null);

        //repository path
        commandLineOption = loadOption("r", "repository-path", optionMap);
        config.setRepositoryPath(commandLineOption != null ? commandLineOption.getOptionValue() : null);

        // generate the interface for the server side
        config.setServerSideInterface(loadOption("ssi", "serverside-interface", optionMap) != null);

        //generate all
        config.setGenerateAll(loadOption("g", "generate-all", optionMap) != null);

        //mapping file
        commandLineOption = loadOption("em", "external-mapping", optionMap);
        if (commandLineOption != null) {
            try {
                // Any exception while setting the mapping file is rethrown as a RuntimeException
                // carrying the no-mapping-file message.
                config.setTypeMappingFile(new File(commandLineOption.getOptionValue()));
            } catch (Exception e) {
                throw new RuntimeException(CodegenMessages.getMessage("options.nomappingFile"), e);
            }
        }

        //namespace package map

        commandLineOption = loadOption("ns2p", "namespace2package", optionMap);
        if (commandLineOption != null) {

            String value = commandLineOption.getOptionValue();
            if (value != null) {
                // A value without '=' is treated as the path of a properties file whose keys are
                // namespaces and whose values are package names.
                if (value.indexOf('=') == -1) {
                    //this is file name
                    try (FileInputStream in = new FileInputStream(value)) {
                        Properties p = new Properties();
                        p.load(in);
                        Map<String, String> map = new HashMap<String, String>();
                        for (Map.Entry<Object, Object> entry : p.entrySet()) {
                            map.put((String) entry.getKey(), (String) entry.getValue());
                        }
                        config.setUri2PackageNameMap(map);

                    } catch (IOException e) {

                        throw new RuntimeException(CodegenMessages.getMessage("options.noFile", value), e);

                    }

                } else {
                    //this is ns=package format
                    // this needs to split with , first ; names value pairs. then first = values
                    String[] valuepairs = value.split(",");
                    if (valuepairs.length > 0) {
                        Map<String, String> map = new HashMap<String, String>(valuepairs.length);
                        for (int i = 0; i < valuepairs.length; i++) {
                            String valuepair = valuepairs[i];
                            String[] values = valuepair.split("=");
                            if (values.length == 2) {
                                map.put(values[0], values[1]);
                            }
                        }
                        config.setUri2PackageNameMap(map);
                    }
                }

            }

        }

        //unwrap
        commandLineOption = loadOption("uw", "unwrap-params", optionMap);
        if (commandLineOption != null) {
            config.setParametersWrapped(false);
        }

        //WSDL version
        commandLineOption = loadOption("wv", "wsdl-version", optionMap);
        if (commandLineOption != null) {
            String optionValue = commandLineOption.getOptionValue();
            // Only "2.0" or "2" switch the WSDL version; any other value leaves the configured
            // default.
            if ("2.0".equals(optionValue) || "2".equals(optionValue)) {
                config.setWSDLVersion("2.0");
            }
        }

        config.setFlattenFiles(loadOption("f", "flatten-files", optionMap) != null);
        //backword compatibility Option
        commandLineOption = loadOption("b", "backword-compatible", optionMap);
        if (commandLineOption != null) {
            config.setBackwordCompatibilityMode(true);
        }
        //suppress prefixes
        commandLineOption = loadOption("sp", "suppress-prefixes", optionMap);
        if (commandLineOption != null) {
            config.setSuppressPrefixesMode(true);
        }

        // xmlbeans config location
        commandLineOption = loadOption("xc", "xsdconfig", optionMap);
        if (commandLineOption != null) {
            config.getProperties().put("xc", commandLineOption.getOptionValue());  // xmlbeans key is "xc"
        }

        // set other properties
        commandLineOption = loadOption(null, "http-proxy-host", optionMap);
        if (commandLineOption != null) {
            // System properties are JVM-wide, so the proxy settings apply to every later HTTP
            // connection in the process, not just this code generation run.
            System.setProperty("http.proxyHost", commandLineOption.getOptionValue());
        }
        commandLineOption = loadOption(null, "http-proxy-port", optionMap);
        if (commandLineOption != null) {
            System.setProperty("http.proxyPort", commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("ep", "exclude-packages", optionMap);
        if (commandLineOption != null) {
            config.setExcludeProperties(commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("sin", "skelton-interface-name", optionMap);
        if (commandLineOption != null) {
            config.setSkeltonInterfaceName(commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("scn", "skelton-class-name", optionMap);
        if (commandLineOption != null) {
            config.setSkeltonClassName(commandLineOption.getOptionValue());
        }

        commandLineOption = loadOption("ebc", "exception-base-class", optionMap);
        if (commandLineOption != null) {
            config.setExceptionBaseClassName(commandLineOption.getOptionValue());
        }

          config.setAllPorts(loadOption("ap", "all-ports", optionMap) != null);

        // override option
          config.setOverride(loadOption("or", "over-ride", optionMap) != null);

        // override the absolute address
        config.setOverrideAbsoluteAddress(loadOption("oaa", "override-absolute-address", optionMap) != null);

        // use operation name
        config.setUseOperationName(loadOption("uon", "use-operation-name", optionMap) != null);

 // last thing is go throught the options with -E option.

        for (Map.Entry<String, CommandLineOption> entry : optionMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("E")) {
                config.getProperties().put(key.replaceFirst("E", ""), entry.getValue().getOptionValue());
            }
        }

    }


    /**
     * Returns the option under the long name if present, else the one under the short name, else
     * null. A null name is skipped, which is how long-only options such as "noWSDL" are looked up.
     */
    private static CommandLineOption loadOption(String shortOption,
                                                String longOption,
                                                Map<String, CommandLineOption> options) {
        CommandLineOption option = null;
        if (longOption != null) {
            option = options.get(longOption);
            if (option != null) {
                return option;
            }
        }
        if (shortOption != null) {
            option = options.get(shortOption);
        }
        return option;
    }
}
