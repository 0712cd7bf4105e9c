/*
 * Finds classpath resources through the class loader of the given class and hands them back as a
 * URL, a File or an absolute path. A resource that cannot be found is reported as
 * FileNotFoundException.
 */
package dk.dortaren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds classpath resources. The path is taken from the classpath root; a leading "/" is ignored.
 */
public final class Resource {
    private Resource() {
    }

    public static URL getURL(Class<?> c, String path) throws FileNotFoundException {
        // Class loader lookups take no leading slash, so "/a/b.xml" is looked up as "a/b.xml".
        URL url = c.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null) {
            throw new FileNotFoundException(path);
        }
        return url;
    }

    public static File getFile(Class<?> c, String path) throws FileNotFoundException {
        URL url = getURL(c, path);
        try {
            // Works only for a file URL; a resource inside a jar makes the File constructor throw
            // IllegalArgumentException.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new FileNotFoundException(path);
        }
    }

    public static String getAbsolutePath(Class<?> c, String path) throws FileNotFoundException {
        return getFile(c, path).getAbsolutePath();
    }
}
