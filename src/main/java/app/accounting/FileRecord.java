/*
 * Holds one stored file together with the prefix, numeric code and name it is filed under. When
 * assertions are enabled for FileDebugger, the constructor checks that the file's path equals the
 * one FileStore.buildPath derives from FileDebugger.baseDir, the prefix, the code and the name.
 */
package app.accounting;

import java.io.File;

class FileRecord {

    private static final boolean assertionsDisabled = !FileDebugger.class.desiredAssertionStatus();
    final File file;
    final String prefix;
    final String name;
    final int code;
    final FileDebugger root;

    private String buildPath() {
        return FileStore.buildPath(
                               FileDebugger.baseDir + File.separator + prefix, code, name);
    }

    FileRecord(FileDebugger tree, File f, String name, int code, String path) {
        super();
        root = tree;
        // The name argument is stored as prefix and the path argument as name, and buildPath reads
        // them under those field names.
        this.prefix = name;
        this.file = f;
        this.code = code;
        this.name = path;
        if (!assertionsDisabled && !file.getPath().equals(buildPath())) {
            throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("  Path: ").append(file.getPath()).append("\n");
        sb.append("Prefix: ").append(prefix).append("\n");
        sb.append("  Code: ").append(code).append("\n");
        sb.append("  Name: ").append(name);
        return sb.toString();
    }
}
