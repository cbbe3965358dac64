/*
 * Writes the provider side of a Service into targetFolder: an empty implementation class named
 * after the service, an Activator that registers it as an exported remote service, and a
 * Bundle-Activator line appended to META-INF/MANIFEST.MF. The static write method also serves
 * GenerateClient, so both generators share its folder-creation and append behaviour.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice.acceleo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.ecore.EObject;
import org.welmevex.service.Service;

/**
 * Generates the provider of a Service into a plug-in project: an implementation of the service
 * interface to be completed, and an activator that publishes it as a remote service at the
 * service's location.
 */
public class GenerateService {

	private final Service service;
	private final File targetFolder;

	public GenerateService(EObject model, File targetFolder, List<?> arguments) {
		this.service = (Service) model;
		this.targetFolder = targetFolder;
	}

	public void doGenerate(Monitor monitor) throws IOException {
		String packageName = service.getPackageName();
		// A service named Weather gives the class WeatherImpl in the service's package.
		String implementation = service.getName() + "Impl";
		write(targetFolder, "src/" + packageName.replace('.', '/') + "/" + implementation + ".java", "package " + packageName + ";\n\n"
				+ "/**\n * The " + service.getName() + " service: implement its operations here.\n */\n"
				+ "public class " + implementation + " implements " + service.getClassName() + " {\n}\n", false);
		// The generated start method registers the implementation with "*" as its exported
		// interfaces, the CXF web-service config and the service location as address; these match
		// the config and address that GenerateClient writes into the endpoint description.
		write(targetFolder, "src/" + packageName.replace('.', '/') + "/Activator.java", "package " + packageName + ";\n\n"
				+ "import java.util.Hashtable;\n\n"
				+ "import org.osgi.framework.BundleActivator;\n"
				+ "import org.osgi.framework.BundleContext;\n\n"
				+ "/**\n * Publishes " + implementation + " as the remote service " + service.getClassName() + " at " + service.getLocation() + ".\n */\n"
				+ "public class Activator implements BundleActivator {\n\n"
				+ "\tpublic void start(BundleContext context) {\n"
				+ "\t\tHashtable<String, Object> properties = new Hashtable<String, Object>();\n"
				+ "\t\tproperties.put(\"service.exported.interfaces\", \"*\");\n"
				+ "\t\tproperties.put(\"service.exported.configs\", \"org.apache.cxf.ws\");\n"
				+ "\t\tproperties.put(\"org.apache.cxf.ws.address\", \"" + service.getLocation() + "\");\n"
				+ "\t\tcontext.registerService(" + service.getClassName() + ".class, new " + implementation + "(), properties);\n"
				+ "\t}\n\n"
				+ "\tpublic void stop(BundleContext context) {\n"
				+ "\t}\n}\n", false);
		// Append mode adds this line to the end of the existing manifest instead of replacing it.
		write(targetFolder, "META-INF/MANIFEST.MF", "Bundle-Activator: " + packageName + ".Activator\n", true);
	}

	/**
	 * Writes (or appends) content to the file at path under folder, creating its folders.
	 */
	static void write(File folder, String path, String content, boolean append) throws IOException {
		File file = new File(folder, path);
		// mkdirs creates every missing parent folder; its result is not checked, so a folder that
		// cannot be created shows up as an IOException when the writer opens.
		file.getParentFile().mkdirs();
		// With append false the file is truncated and rewritten. FileWriter encodes with the
		// platform default charset.
		Writer writer = new FileWriter(file, append);
		try {
			writer.write(content);
		} finally {
			// Closing in finally releases the file even when write fails.
			writer.close();
		}
	}
}
