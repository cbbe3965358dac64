/*
 * Checks the exact messages with which NewServiceUtilJavaReflect.checkServiceAnnotations refuses a
 * service interface, and how ManifestManipulator adds a package to Export-Package. Each nested
 * interface breaks one annotation rule and is passed to assertRefused, which expects a
 * WelmeVexServiceException carrying the exact text. Valid satisfies every rule and is accepted.
 * The manifest cases parse a small manifest, add one package and read the header back.
 */
package org.welmevex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.jar.Manifest;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.junit.jupiter.api.Test;
import org.welmevex.core.lib.configuration.WelmeVexServiceException;
import org.welmevex.team.eclipse.ui.wizard.newservice.ManifestManipulator;
import org.welmevex.team.eclipse.ui.wizard.newservice.NewServiceUtilJavaReflect;

/**
 * The rules that service interfaces and the manifest of their project follow.
 */
public class ServiceRulesTest {

	/**
	 * Ends with a slash, as the namespace rule demands; NamespaceWithoutSlash drops it.
	 */
	static final String NS = "http://example.org/";

	interface NoWebService {
	}

	@WebService(name = "S")
	interface NoNamespace {
	}

	@WebService(targetNamespace = NS)
	interface NoName {
	}

	@WebService(name = "S", targetNamespace = "http://example.org")
	interface NamespaceWithoutSlash {
	}

	@WebService(name = "S", targetNamespace = NS)
	interface NoWebMethod {
		@WebResult(name = "r")
		String m();
	}

	@WebService(name = "S", targetNamespace = NS)
	interface NoWebResult {
		@WebMethod(action = NS + "m")
		String m();
	}

	@WebService(name = "S", targetNamespace = NS)
	interface EmptyAction {
		@WebMethod @WebResult(name = "r")
		String m();
	}

	@WebService(name = "S", targetNamespace = NS)
	interface VoidWithEmptyAction {
		@WebMethod @WebResult
		void m();
	}

	@WebService(name = "S", targetNamespace = NS)
	interface ActionOutsideNamespace {
		@WebMethod(action = "http://other.org/m") @WebResult(name = "r")
		String m();
	}

	@WebService(name = "S", targetNamespace = NS)
	interface ParameterNotAnnotated {
		@WebMethod(action = NS + "m") @WebResult(name = "r")
		String m(String p);
	}

	@WebService(name = "S", targetNamespace = NS)
	interface ParameterWithoutWebParam {
		@WebMethod(action = NS + "m") @WebResult(name = "r")
		String m(@WebParam(name = "a") String a, @Deprecated String b);
	}

	@WebService(name = "S", targetNamespace = NS)
	interface ParameterWithoutName {
		@WebMethod(action = NS + "m") @WebResult(name = "r")
		String m(@WebParam String a);
	}

	@WebService(name = "S", targetNamespace = NS)
	interface Valid {
		@WebMethod(action = NS + "m") @WebResult(name = "r")
		String m(@WebParam(name = "a") String a);

		@WebMethod(action = NS + "v") @WebResult
		void v();
	}

	@Test
	public void interfaceAnnotation() throws Exception {
		assertRefused(NoWebService.class, "Annotation javax.jws.WebService not found for service interface: " + NoWebService.class.getName());
		assertRefused(NoNamespace.class, "No target namespace defined for service interface " + NoNamespace.class.getName());
		assertRefused(NoName.class, "No service name defined for service interface " + NoName.class.getName());
		assertRefused(NamespaceWithoutSlash.class, "The service namespace should end with a slash.");
		assertTrue(NewServiceUtilJavaReflect.checkServiceAnnotations(Valid.class));
	}

	@Test
	public void methodAnnotations() {
		assertRefused(NoWebMethod.class, "Annotation javax.jws.WebMethod not found for method: \"m\"");
		assertRefused(NoWebResult.class, "Annotation javax.jws.WebResult not found for method: \"m\"");
		assertRefused(EmptyAction.class, "No action defined for method \"m\"");
		assertRefused(VoidWithEmptyAction.class, "The action of the method \"m\" should be in the namespace of " + VoidWithEmptyAction.class.getName());
		assertRefused(ActionOutsideNamespace.class, "The action of the method \"m\" should be in the namespace of " + ActionOutsideNamespace.class.getName());
	}

	@Test
	public void parameterAnnotations() {
		assertRefused(ParameterNotAnnotated.class, "Parameter 1 of method \"m\" is not annotated.");
		assertRefused(ParameterWithoutWebParam.class, "Missing annotation javax.jws.WebParam for parameter 2 of method \"m\".");
		assertRefused(ParameterWithoutName.class, "Invalid value for attribute \"name\" of annotation javax.jws.WebParam for parameter 1 of method \"m\".");
	}

	@Test
	public void exportPackageHeader() throws Exception {
		// Entries are joined with ",\n ", the manifest continuation form. In the second case the
		// bare x-internal:=true comes back quoted, and "C.D" adds nothing because "c.d" is already
		// present. In the third case "a.b;c.d" stays one entry, since ";" starts attributes.
		// Without the header, one is created holding only the new package.
		assertEquals("a.b,\n c.d", exportAfterAdding("Export-Package: a.b\n", "c.d"));
		assertEquals("a.b;version=\"1.0\";x-internal:=\"true\",\n c.d", exportAfterAdding("Export-Package: a.b;version=\"1.0\";x-internal:=true,c.d\n", "C.D"));
		assertEquals("a.b;c.d,\n e.f", exportAfterAdding("Export-Package: a.b;c.d\n", "e.f"));
		assertEquals("c.d", exportAfterAdding("Bundle-Name: x\n", "c.d"));
	}

	private static String exportAfterAdding(String headers, String packageName) throws Exception {
		// Manifest-Version is prepended, so each case's headers are parsed as the main section
		// after the version header.
		Manifest manifest = new Manifest(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\n" + headers).getBytes()));
		new ManifestManipulator(manifest).addExportPackage(packageName);
		return manifest.getMainAttributes().getValue("Export-Package");
	}

	private static void assertRefused(Class<?> serviceInterface, String message) {
		// The whole message is compared, so any change in the checker's wording breaks these
		// tests.
		assertEquals(message, assertThrows(WelmeVexServiceException.class,
				() -> NewServiceUtilJavaReflect.checkServiceAnnotations(serviceInterface)).getMessage());
	}
}
