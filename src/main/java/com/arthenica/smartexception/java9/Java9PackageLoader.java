/*
 * Looks up the package already defined in the given class loader, using the package name taken
 * from the class name.
 */
package com.arthenica.smartexception.java9;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.PackageLoader;

public class Java9PackageLoader implements PackageLoader {

    @Override
    public Package getPackage(ClassLoader classLoader, String className) {
        return classLoader.getDefinedPackage(AbstractExceptions.packageName(className));
    }
}
