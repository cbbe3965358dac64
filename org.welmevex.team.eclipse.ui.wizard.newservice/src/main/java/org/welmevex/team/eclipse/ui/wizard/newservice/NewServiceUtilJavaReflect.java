/*
 * Validates a JAX-WS service interface by reflection, failing with a WelmeVexServiceException
 * whose message names the first broken rule. The interface's own @WebService must give a non-empty
 * name and a target namespace ending in "/". Then each public method from getMethods, inherited
 * ones included, is checked against the @WebService of the class that declares it. The method
 * needs @WebMethod and @WebResult, an action inside that namespace, and a named @WebParam on every
 * parameter. The result is true or an exception, never false.
 */
package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.welmevex.core.lib.configuration.WelmeVexServiceException;

/**
 * Checks that a JAX-WS service interface carries the annotations the service wizard relies on, and
 * reports the first missing or invalid one as a WelmeVexServiceException.
 */
public class NewServiceUtilJavaReflect {

	/**
	 * Interface rules come first, so a bad namespace is reported before any method error. The
	 * method loop then stops at the first failing method.
	 */
	public static boolean checkServiceAnnotations(Class<?> svcInterface) throws WelmeVexServiceException {

		checkInterfaceAnnotations(svcInterface);

		for (Method method : svcInterface.getMethods()) {
			checkMethodAnnotations(method);
		}

		return true;
	}

	private static void checkInterfaceAnnotations(Class<?> svcInterface) throws WelmeVexServiceException {

		// getServiceAnnotation throws rather than returning null, so the attribute reads below
		// always have an annotation.
		WebService wsAnnotation = (WebService) getServiceAnnotation(svcInterface, WebService.class);

		String targetNamespace = wsAnnotation.targetNamespace();
		String name = wsAnnotation.name();

		if (targetNamespace == null || targetNamespace.isEmpty())
			throw new WelmeVexServiceException("No target namespace defined for service interface " + svcInterface.getName());

		if (name == null || name.isEmpty())
			throw new WelmeVexServiceException("No service name defined for service interface " + svcInterface.getName());

		// The slash is needed because method actions are matched by prefix. With "ns/" as the
		// namespace, an action "ns/op" passes and "nsx/op" fails.
		if (!targetNamespace.endsWith("/"))
			throw new WelmeVexServiceException("The service namespace should end with a slash.");

	}

	private static Annotation getServiceAnnotation(Class<?> annotationOwner, @SuppressWarnings("rawtypes") Class annotationClass) throws WelmeVexServiceException {

		for (Annotation annotation : annotationOwner.getAnnotations()) {
			if (annotationClass.isAssignableFrom(annotation.getClass()))
				return annotation;
		}

		throw new WelmeVexServiceException("Annotation "+annotationClass.getName()+" not found for service interface: " + annotationOwner.getName());
	}

	/**
	 * Unlike the class lookup, this searches only the annotations written directly on the method.
	 */
	private static Annotation getMethodAnnotation(Method method, @SuppressWarnings("rawtypes") Class annotationClass) throws WelmeVexServiceException {

		for (Annotation annotation : method.getDeclaredAnnotations()) {
			if (annotationClass.isAssignableFrom(annotation.getClass()))
				return annotation;
		}

		throw new WelmeVexServiceException("Annotation "+annotationClass.getName()+" not found for method: \"" + method.getName()+"\"");
	}

	private static void checkMethodAnnotations(Method method) throws WelmeVexServiceException {

		WebMethod webMethodAnnotation = (WebMethod) getMethodAnnotation(method, WebMethod.class);
		// An empty action is allowed only for void methods. A non-void method with action "" fails
		// just below.
		String methodAction = webMethodAnnotation.action();

		// @WebResult is required even on void methods. A missing one throws here, before the void
		// check further down.
		WebResult webResultAnnotation = (WebResult) getMethodAnnotation(method, WebResult.class);
		String methodResult = webResultAnnotation.name();

		boolean isVoidMethod = void.class.equals(method.getReturnType());

		if (methodAction == null || (!isVoidMethod && methodAction.isEmpty()))
			throw new WelmeVexServiceException("No action defined for method \"" + method.getName() + "\"");

		// The namespace comes from the method's declaring class, so a method inherited from a
		// super-interface is checked against that interface's @WebService. That class must carry
		// its own @WebService.
		WebService webServiceAnnotation = (WebService) getServiceAnnotation(method.getDeclaringClass(), WebService.class);

		if (!methodAction.startsWith(webServiceAnnotation.targetNamespace()))
			throw new WelmeVexServiceException("The action of the method \"" + method.getName() + "\" should be in the namespace of "
					+ method.getDeclaringClass().getName());

		// A named @WebResult on a void method only prints a warning and does not fail the check.
		if(isVoidMethod && methodResult != null && !methodResult.isEmpty()) {
			System.out.println("WARNING: annotation @WebResult for void method \"" + method.getName()+"\" found.");
		}

		// Parameter numbers in messages start at 1, so a method's second parameter is reported as
		// "Parameter 2".
		int paramNumber = 1;

		for (Annotation[] paramAnnotations : method.getParameterAnnotations()) {

			// A bare parameter gets its own message, distinct from one that has other annotations
			// but no @WebParam.
			if (paramAnnotations.length == 0)
				throw new WelmeVexServiceException("Parameter " + paramNumber + " of method \"" + method.getName() + "\" is not annotated.");

			boolean webParamAnnotationFound = false;

			for(Annotation paramAnnotation : paramAnnotations) {

				// Every @WebParam on the parameter is checked, and any one with an empty name
				// fails.
				if(paramAnnotation instanceof WebParam) {

					webParamAnnotationFound = true;

					WebParam webParamAnnotation = (WebParam) paramAnnotation;
					String webParamName = webParamAnnotation.name();
					if (webParamName == null || webParamName.isEmpty())
						throw new WelmeVexServiceException("Invalid value for attribute \"name\" of annotation " + WebParam.class.getName() +" for parameter " + paramNumber + " of method \"" + method.getName()
								+ "\".");

				}

			}

			if(!webParamAnnotationFound) {
				throw new WelmeVexServiceException("Missing annotation " + WebParam.class.getName() + " for parameter " + paramNumber + " of method \"" +
						method.getName() + "\".");
			}

			++paramNumber;
		}

	}

}
