/*
 * Walks a directory tree breadth-first and returns its regular files one by one, skipping any path
 * ending in ".part". Siblings are sorted by leading number, then by name. Directories are expanded
 * lazily in prepare(). Files that root.isValidPath rejects are logged through root.logFile, as are
 * directories left with no queued entries.
 */
package app.accounting;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.ArrayDeque;

class FileTreeWalker {

    private final ArrayDeque pending;
    final FileDebugger root;

    FileTreeWalker(FileDebugger tree, File startDir) {
        root = tree;
        pending = new ArrayDeque();
        pending.enqueue(startDir);
    }

    final File next() throws SQLException {
        return prepare() ? (File)pending.removeFirst() : null;
    }

    /**
     * Returns true once the head of the queue is a non-directory and leaves it there for next() to
     * remove. Each directory at the head is replaced by its sorted children, added to the end of
     * the queue.
     */
    final boolean prepare() throws SQLException {
        while (!pending.isEmpty()) {
            File f = (File)pending.getFirst();
            if (!f.isDirectory()) {
                return true;
            }
            pending.removeFirst();
            File[] content = f.listFiles(this::isNotPartFile);
            int pendingFiles = content.length;
            if (pendingFiles != 0) {
                Arrays.sort(content, this::compareFiles);
                for (File c : content) {
                    if (c.isDirectory() || root.isValidPath(c)) {
                        pending.enqueue(c);
                    } else {
                        root.logFile(c);
                        --pendingFiles;
                    }
                }
            }
            // pendingFiles ends as the number of children actually queued. A directory that is
            // empty, or whose files were all rejected, is therefore logged itself.
            if (pendingFiles == 0) {
                root.logFile(f);
            }
        }
        return false;
    }

    private boolean isNotPartFile(File f) {
        return !f.getPath().endsWith(".part");
    }

    /**
     * For "10_a" against "9_b", the prefixes "10" and "9" parse to 10 and 9, so "9_b" sorts first.
     * If the numbers are equal, or either name lacks a numeric prefix, plain string order decides.
     */
    private int compareFiles(File fa, File fb) {
        String a = fa.getName();
        String b = fb.getName();
        int i = numericPrefixLength(a);
        int j = numericPrefixLength(b);
        if (i > 0 && j > 0) {
            int it = root.parseNumber(a, 0, i);
            int jt = root.parseNumber(b, 0, j);
            if (it != jt) {
                return Integer.compare(it, jt);
            }
        }
        return a.compareTo(b);
    }

    /**
     * Returns the length of the digit run before the first '_' or the end of the name, or 0 if a
     * non-digit comes first. For example, "12_x" gives 2, "123" gives 3, and "1a_x" or "_x" gives
     * 0.
     */
    private int numericPrefixLength(String s) {
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c == '_') {
                return i;
            }
            if (Character.isDigit(c)) {
                ++i;
            } else {
                return 0;
            }
        }
        return len;
    }

}
