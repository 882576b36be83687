/*
 * Declares a callback that receives a File, returns a boolean and may throw IOException.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;

public interface FileVisitor {

  boolean run(File file) throws IOException;
}
