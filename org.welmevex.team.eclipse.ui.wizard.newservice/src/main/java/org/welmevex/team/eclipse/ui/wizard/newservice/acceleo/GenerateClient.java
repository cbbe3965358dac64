/*
 * Writes the client side of a Service into targetFolder from the model's package, class name, name
 * and location. It overwrites an endpoint description under OSGI-INF and the Activator source,
 * then appends a Bundle-Activator header to META-INF/MANIFEST.MF. Appending keeps the headers the
 * manifest already has. The three writes go through GenerateService.write, which creates any
 * missing folders.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice.acceleo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.ecore.EObject;
import org.welmevex.service.Service;

/**
 * Generates the consumer of a Service into a plug-in project: the description of the remote
 * service at the service's location under OSGI-INF, and an activator that hands out the remote
 * service once the distribution provider has imported it.
 */
public class GenerateClient {

	private final Service service;
	private final File targetFolder;

	public GenerateClient(EObject model, File targetFolder, List<?> arguments) {
		// The model has to be a Service, or this cast throws ClassCastException.
		this.service = (Service) model;
		this.targetFolder = targetFolder;
	}

	public void doGenerate(Monitor monitor) throws IOException {
		String packageName = service.getPackageName();
		String className = service.getClassName();
		// The service location serves as both the endpoint id and the CXF web-service address, and
		// the class name is the objectClass under which the imported service is registered.
		GenerateService.write(targetFolder, "OSGI-INF/remote-service/remote-services.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<endpoint-descriptions xmlns=\"http://www.osgi.org/xmlns/rsa/v1.0.0\">\n"
				+ "  <endpoint-description>\n"
				+ "    <property name=\"objectClass\"><array><value>" + className + "</value></array></property>\n"
				+ "    <property name=\"endpoint.id\">" + service.getLocation() + "</property>\n"
				+ "    <property name=\"service.imported.configs\">org.apache.cxf.ws</property>\n"
				+ "    <property name=\"org.apache.cxf.ws.address\">" + service.getLocation() + "</property>\n"
				+ "  </endpoint-description>\n"
				+ "</endpoint-descriptions>\n", false);
		// The package becomes the source path: package a.b gives src/a/b/Activator.java. The
		// generated start method adds the listener before it looks up an existing reference, so
		// the field gets a service registered before start as well as one registered later; an
		// UNREGISTERING event sets it back to null.
		GenerateService.write(targetFolder, "src/" + packageName.replace('.', '/') + "/Activator.java", "package " + packageName + ";\n\n"
				+ "import org.osgi.framework.BundleActivator;\n"
				+ "import org.osgi.framework.BundleContext;\n"
				+ "import org.osgi.framework.ServiceEvent;\n"
				+ "import org.osgi.framework.ServiceListener;\n"
				+ "import org.osgi.framework.ServiceReference;\n\n"
				+ "/**\n * Reaches the remote service " + className + " at " + service.getLocation() + ".\n */\n"
				+ "public class Activator implements BundleActivator {\n\n"
				+ "\tprivate static " + className + " service;\n\n"
				+ "\tpublic void start(final BundleContext context) throws Exception {\n"
				+ "\t\tcontext.addServiceListener(new ServiceListener() {\n"
				+ "\t\t\tpublic void serviceChanged(ServiceEvent event) {\n"
				+ "\t\t\t\tservice = event.getType() == ServiceEvent.UNREGISTERING ? null\n"
				+ "\t\t\t\t\t\t: (" + className + ") context.getService(event.getServiceReference());\n"
				+ "\t\t\t}\n"
				+ "\t\t}, \"(objectClass=" + className + ")\");\n"
				+ "\t\tServiceReference<" + className + "> reference = context.getServiceReference(" + className + ".class);\n"
				+ "\t\tif (reference != null) {\n"
				+ "\t\t\tservice = context.getService(reference);\n"
				+ "\t\t}\n"
				+ "\t}\n\n"
				+ "\tpublic void stop(BundleContext context) {\n"
				+ "\t}\n\n"
				+ "\t/**\n\t * The remote " + service.getName() + ", null while it is not available.\n\t */\n"
				+ "\tpublic static " + className + " get" + service.getName() + "() {\n"
				+ "\t\treturn service;\n"
				+ "\t}\n}\n", false);
		// Append mode adds this line to the end of the existing manifest instead of replacing it.
		GenerateService.write(targetFolder, "META-INF/MANIFEST.MF", "Bundle-Activator: " + packageName + ".Activator\n", true);
	}
}
