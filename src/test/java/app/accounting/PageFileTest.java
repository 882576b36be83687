package app.accounting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageFileTest {

    @TempDir
    Path dir;

    private static byte[] value(int key) {
        return ("valor " + key).getBytes();
    }

    /**
     * Rows written to a B-tree come back after reopening the page file. Changes to committed pages
     * go to PAGES.map: reopening with the map rolls them forward, and dropping the map (as is done
     * before a WAL replay) gives back the page file as it was at the last apply.
     */
    @Test
    void treeSurvivesReopenAndJournalDecidesState() throws Exception {
        File data = dir.resolve("PAGES.dat").toFile();
        File map = dir.resolve("PAGES.map").toFile();
        // 3000 values of about ten bytes each fill far more than one 4096-byte page, so the tree
        // spans several pages.
        int n = 3000;
        FileFactory pages = new FileFactory(data, 4096, map);
        BTree tree = new BTree(pages, 0, new BoundedCache(16), false);
        int root = tree.getRootPage();
        BTreeCursor cursor = tree.openCursor();
        for (int i = 1; i <= n; i++) {
            // insert returns the key it gives the row, and keys are handed out as 1, 2, 3 and so
            // on in insert order.
            assertEquals(i, cursor.insert(value(i)));
        }
        cursor.close();
        pages.sync();

        // Reopening applies the journal, so the next changes hit committed pages.
        pages = new FileFactory(data, 0, map);
        // The journal was applied and removed on reopen, so the removals below start a fresh map.
        assertFalse(map.exists());
        tree = new BTree(pages, root, new BoundedCache(16), false);
        cursor = tree.openCursor();
        for (int i = 1; i <= n; i += 2) {
            cursor.remove(i);
        }
        cursor.close();
        pages.sync();
        // The removals of the odd keys went to the map rather than the page file, so the map now
        // holds more than one page.
        assertTrue(map.length() > 4096);

        Path before = Files.createDirectory(dir.resolve("before"));
        // The copy is taken while the changes sit only in the map, and no map is copied next to
        // it.
        File dataBefore = Files.copy(data.toPath(), before.resolve("PAGES.dat")).toFile();

        // Reopening with the map rolls the removals forward, so only the 1500 even keys remain.
        tree = new BTree(new FileFactory(data, 0, map), root, new BoundedCache(16), false);
        cursor = tree.openCursor();
        int count = 0;
        // nextKey gives 0 past the last key; keys start at 1, so 0 is never a real key.
        for (int k = cursor.firstKey(); k != 0; k = cursor.nextKey(k)) {
            assertEquals(0, k % 2);
            assertArrayEquals(value(k), cursor.get(k));
            count++;
        }
        cursor.close();
        assertEquals(n / 2, count);

        // This file does not exist, because only PAGES.dat was copied into "before".
        File noMap = before.resolve("PAGES.map").toFile();
        tree = new BTree(new FileFactory(dataBefore, 0, noMap), root, new BoundedCache(16), false);
        cursor = tree.openCursor();
        count = 0;
        for (int k = cursor.firstKey(); k != 0; k = cursor.nextKey(k)) {
            count++;
        }
        assertArrayEquals(value(1), cursor.get(1));
        cursor.close();
        assertEquals(n, count);
    }
}
