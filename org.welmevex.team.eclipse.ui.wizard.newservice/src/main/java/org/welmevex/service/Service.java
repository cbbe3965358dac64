package org.welmevex.service;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Service</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link org.welmevex.service.Service#getLocation <em>Location</em>}</li>
 *   <li>{@link org.welmevex.service.Service#getPackageName <em>Package Name</em>}</li>
 *   <li>{@link org.welmevex.service.Service#getName <em>Name</em>}</li>
 *   <li>{@link org.welmevex.service.Service#getClassName <em>Class Name</em>}</li>
 * </ul>
 * </p>
 *
 * @see org.welmevex.service.ServicePackage#getService()
 * @model
 * @generated
 */
public interface Service extends EObject {
    /**
     * Returns the value of the '<em><b>Location</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Location</em>' attribute.
     * @see #setLocation(String)
     * @see org.welmevex.service.ServicePackage#getService_Location()
     * @model
     * @generated
     */
    String getLocation();

    /**
     * Sets the value of the '{@link org.welmevex.service.Service#getLocation <em>Location</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Location</em>' attribute.
     * @see #getLocation()
     * @generated
     */
    void setLocation(String value);

    /**
     * Returns the value of the '<em><b>Package Name</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Package Name</em>' attribute.
     * @see #setPackageName(String)
     * @see org.welmevex.service.ServicePackage#getService_PackageName()
     * @model
     * @generated
     */
    String getPackageName();

    /**
     * Sets the value of the '{@link org.welmevex.service.Service#getPackageName <em>Package Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Package Name</em>' attribute.
     * @see #getPackageName()
     * @generated
     */
    void setPackageName(String value);

    /**
     * Returns the value of the '<em><b>Name</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Name</em>' attribute.
     * @see #setName(String)
     * @see org.welmevex.service.ServicePackage#getService_Name()
     * @model
     * @generated
     */
    String getName();

    /**
     * Sets the value of the '{@link org.welmevex.service.Service#getName <em>Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Name</em>' attribute.
     * @see #getName()
     * @generated
     */
    void setName(String value);

    /**
     * Returns the value of the '<em><b>Class Name</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Class Name</em>' attribute.
     * @see #setClassName(String)
     * @see org.welmevex.service.ServicePackage#getService_ClassName()
     * @model
     * @generated
     */
    String getClassName();

    /**
     * Sets the value of the '{@link org.welmevex.service.Service#getClassName <em>Class Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Class Name</em>' attribute.
     * @see #getClassName()
     * @generated
     */
    void setClassName(String value);

} // Service
