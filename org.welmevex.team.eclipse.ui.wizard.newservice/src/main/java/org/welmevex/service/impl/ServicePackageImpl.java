package org.welmevex.service.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.welmevex.service.Service;
import org.welmevex.service.ServiceFactory;
import org.welmevex.service.ServicePackage;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class ServicePackageImpl extends EPackageImpl implements ServicePackage {
    /**
     * The cached value of '{@link org.welmevex.service.impl.ServiceImpl <em>Service</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see org.welmevex.service.impl.ServiceImpl
     * @see org.welmevex.service.impl.ServicePackageImpl#getService()
     * @generated
     */
    private EClass serviceEClass = null;

    /**
     * Creates an instance of the model <b>Package</b>, registered with
     * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
     * package URI value.
     * <p>Note: the correct way to create the package is via the static
     * factory method {@link #init init()}, which also performs
     * initialization of the package, or returns the registered package,
     * if one already exists.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @see org.welmevex.service.ServicePackage#eNS_URI
     * @see #init()
     * @generated
     */
    private ServicePackageImpl() {
        super(eNS_URI, ServiceFactory.eINSTANCE);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    private static boolean isInited = false;

    /**
     * Creates, initializes and registers the package, or returns the
     * registered package if it has already been initialized.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see org.welmevex.service.ServicePackage#eNS_URI
     * @see #createPackageContents()
     * @see #initializePackageContents()
     * @see org.eclipse.emf.ecore.EPackage.Registry
     * @generated
     */
    public static ServicePackage init() {
        if (isInited) return (ServicePackage)EPackage.Registry.INSTANCE.getEPackage(ServicePackage.eNS_URI);

        ServicePackageImpl theServicePackage = (ServicePackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ServicePackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new ServicePackageImpl());

        isInited = true;

        theServicePackage.createPackageContents();

        theServicePackage.initializePackageContents();

        theServicePackage.freeze();

        EPackage.Registry.INSTANCE.put(ServicePackage.eNS_URI, theServicePackage);

        return theServicePackage;
    }

    /**
     * Returns the meta object for class '{@link org.welmevex.service.Service <em>Service</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Service</em>'.
     * @see org.welmevex.service.Service
     * @generated
     */
    public EClass getService() {
        return serviceEClass;
    }

    /**
     * Returns the meta object for the attribute '{@link org.welmevex.service.Service#getLocation <em>Location</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Location</em>'.
     * @see org.welmevex.service.Service#getLocation()
     * @see #getService()
     * @generated
     */
    public EAttribute getService_Location() {
        return (EAttribute)serviceEClass.getEStructuralFeatures().get(0);
    }

    /**
     * Returns the meta object for the attribute '{@link org.welmevex.service.Service#getPackageName <em>Package Name</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Package Name</em>'.
     * @see org.welmevex.service.Service#getPackageName()
     * @see #getService()
     * @generated
     */
    public EAttribute getService_PackageName() {
        return (EAttribute)serviceEClass.getEStructuralFeatures().get(1);
    }

    /**
     * Returns the meta object for the attribute '{@link org.welmevex.service.Service#getName <em>Name</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Name</em>'.
     * @see org.welmevex.service.Service#getName()
     * @see #getService()
     * @generated
     */
    public EAttribute getService_Name() {
        return (EAttribute)serviceEClass.getEStructuralFeatures().get(2);
    }

    /**
     * Returns the meta object for the attribute '{@link org.welmevex.service.Service#getClassName <em>Class Name</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Class Name</em>'.
     * @see org.welmevex.service.Service#getClassName()
     * @see #getService()
     * @generated
     */
    public EAttribute getService_ClassName() {
        return (EAttribute)serviceEClass.getEStructuralFeatures().get(3);
    }

    /**
     * Returns the factory that creates the instances of the model.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the factory that creates the instances of the model.
     * @generated
     */
    public ServiceFactory getServiceFactory() {
        return (ServiceFactory)getEFactoryInstance();
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    private boolean isCreated = false;

    /**
     * Creates the meta-model objects for the package.  This method is
     * guarded to have no affect on any invocation but its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void createPackageContents() {
        if (isCreated) return;
        isCreated = true;

        // Create classes and their features
        serviceEClass = createEClass(SERVICE);
        createEAttribute(serviceEClass, SERVICE__LOCATION);
        createEAttribute(serviceEClass, SERVICE__PACKAGE_NAME);
        createEAttribute(serviceEClass, SERVICE__NAME);
        createEAttribute(serviceEClass, SERVICE__CLASS_NAME);
    }

    /**
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    private boolean isInitialized = false;

    /**
     * Complete the initialization of the package and its meta-model.  This
     * method is guarded to have no affect on any invocation but its first.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public void initializePackageContents() {
        if (isInitialized) return;
        isInitialized = true;

        // Initialize package
        setName(eNAME);
        setNsPrefix(eNS_PREFIX);
        setNsURI(eNS_URI);

        // Initialize classes and features
        initEClass(serviceEClass, Service.class, "Service", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
        initEAttribute(getService_Location(), ecorePackage.getEString(), "location", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getService_PackageName(), ecorePackage.getEString(), "packageName", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getService_Name(), ecorePackage.getEString(), "name", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
        initEAttribute(getService_ClassName(), ecorePackage.getEString(), "className", null, 0, 1, Service.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

        // Create resource
        createResource(eNS_URI);
    }

} //ServicePackageImpl
