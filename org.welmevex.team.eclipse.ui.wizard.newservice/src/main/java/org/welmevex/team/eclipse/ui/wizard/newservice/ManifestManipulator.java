package org.welmevex.team.eclipse.ui.wizard.newservice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;

/**
 * The Class ManifestManipulator.
 */
public class ManifestManipulator {
    
    /** The manifest. */
    private Manifest manifest;

    /**
     * Instantiates a new manifest manipulator.
     *
     * @param manifest the manifest
     */
    public ManifestManipulator(Manifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Adds the export package.
     *
     * @param packageName the package name
     * @throws BundleException the bundle exception
     */
    public void addExportPackage(String packageName) throws BundleException {
        // find export packages if any
        boolean foundHeader = false;

        StringBuilder strBuilder = new StringBuilder();

        Attributes mainAttrs = this.manifest.getMainAttributes();
        // Manifest keys can be plain Strings or Attributes.Name objects; both are read by header
        // name, and any other key type aborts with a BundleException.
        for (Object entryName : mainAttrs.keySet()) {
            String header;
            String values;

            if (entryName instanceof String) {
                header = (String) entryName;
                values = mainAttrs.getValue(header);
            } else if (entryName instanceof Attributes.Name) {
                header = entryName.toString();
                values = mainAttrs.getValue((Attributes.Name) entryName);
            } else {
                throw new BundleException("Unknown key type: "
                        + entryName.getClass() + " (" + entryName + ")");
            }

            // The header name is matched case-sensitively, while package names below are compared
            // ignoring case.
            if ("Export-Package".equals(header)) {
                foundHeader = true;
                // A present header with a null value counts as found but is left unchanged, and
                // the package is not added.
                if (values != null) {

                    ManifestElement[] elements = ManifestElement.parseHeader(
                            header, values);

                    boolean packageAlreadyExported = false;
                    for (int i = 0; i < elements.length; i++) {
                        ManifestElement manifestElement = elements[i];
                        // Entries are joined with ",\n" and continuation lines start with a space,
                        // which keeps the value in manifest continuation-line layout.
                        boolean lastElement = (i >= elements.length - 1);
                        boolean firstElement = (i == 0);
                        for (int j = 0; j < manifestElement.getValueComponents().length; j++) {
                            String pureValue = manifestElement
                                    .getValueComponents()[j];
                            // A package already listed is compared ignoring case.
                            if (packageName.equalsIgnoreCase(pureValue)) {
                                packageAlreadyExported = true;
                            }
                        }

                        // Each entry is written back once, whole, with its attributes and
                        // directives.
                        strBuilder.append((firstElement ? "" : " ")
                                + manifestElement
                                + (lastElement ? "" : ",\n"));
                    }
                    // Appended after existing entries, e.g. "a.b" plus "c.d" gives "a.b,\n c.d";
                    // with no parsed entries the package becomes the whole value.
                    if (!packageAlreadyExported) {
                        strBuilder.append((elements.length == 0 ? "" : ",\n ")
                                + packageName);
                    }
                    // enrich main attributes with new package to export
                    this.manifest.getMainAttributes().putValue("Export-Package",
                            strBuilder.toString());
                }
            }
        }
        // With no Export-Package header at all, the header is created holding only the new
        // package.
        if (!foundHeader) {
            // no existing export statement, add it
            this.manifest.getMainAttributes().putValue("Export-Package",
                    packageName);
        }
    }

    /**
     * Write manifest.
     *
     * @param stream the stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void writeManifest(FileOutputStream stream) throws IOException {
        // Writes the manifest in its current state, including any header added by
        // addExportPackage.
        this.manifest.write(stream);
    }
}
