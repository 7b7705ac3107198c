/*
 * Checks FileSystem's static helpers on a JVM whose os.name says Windows. These cover the system
 * type, a case-blind recursive file search, command lookup and recursive deletion that keeps
 * linked folders. Permanent variables and PATH entries are read back from the setx.env record, and
 * the session's java.library.path is checked too. The cached system type is shared static state,
 * and the test that clears it puts it back.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs under the Windows stand-in (stubs/windows): where.exe and setx are its scripts in the
 * working folder's c:\Windows\System32.
 */
public class FileSystemTest {

    /**
     * Unless the JVM runs on Windows, this relative path is one folder in the working directory
     * whose name contains backslashes.
     */
    private static final File SYSTEM32 = new File("c:\\Windows\\System32");

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private static List<String> setxStore() throws Exception {
        return Files.readAllLines(new File(SYSTEM32, "setx.env").toPath());
    }

    @Test
    public void findsFilesIgnoringCaseAsOnWindows() throws Exception {
        assertEquals(FileSystem.SystemType.WIN32, FileSystem.getSystemType());
        final File nested = new File(temporary.newFolder("a", "b"), "Nested-Data.TXT");
        assertTrue(nested.createNewFile());
        // The file is two folders down and differs in case from the query, so findFile must search
        // subfolders and compare names ignoring case. A name found nowhere gives null.
        assertEquals(nested, FileSystem.findFile("nested-data.txt", temporary.getRoot()));
        assertNull(FileSystem.findFile("absent-data.txt", temporary.getRoot()));
    }

    @Test
    public void findsTheLinuxTypeOnAnotherHost() throws Exception {
        // getSystemType keeps its first answer in this static field. The test saves the field by
        // reflection and clears it, so os.name is read again.
        final Field cached = FileSystem.class.getDeclaredField("systemType");
        cached.setAccessible(true);
        final Object windowsType = cached.get(null);
        cached.set(null, null);
        System.setProperty("os.name", "Linux");
        try {
            // The expected type hangs on os.arch: amd64 gives LINUX64, and any other value gives
            // LINUX32.
            assertEquals(System.getProperty("os.arch").equals("amd64") ? FileSystem.SystemType.LINUX64 : FileSystem.SystemType.LINUX32,
                    FileSystem.getSystemType());
        } finally {
            // Restoring os.name and the saved WIN32 value keeps the other tests on the Windows
            // path.
            System.setProperty("os.name", "Windows");
            cached.set(null, windowsType);
        }
    }

    @Test
    public void findsACommandThroughWhereExe() throws Exception {
        // findExecutionCommand is expected to return the canonical file that where.exe reports,
        // here the setx script itself.
        assertEquals(new File(SYSTEM32, "setx").getCanonicalFile(), FileSystem.findExecutionCommand("setx"));
    }

    @Test
    public void deletesATreeAndRefusesAMissingPath() throws Exception {
        final File tree = temporary.newFolder("tree", "sub");
        assertTrue(new File(tree, "leaf.txt").createNewFile());
        final File outside = temporary.newFolder("outside");
        assertTrue(new File(outside, "kept.txt").createNewFile());
        // The link points outside the tree. Deletion must remove the link without following it, so
        // kept.txt survives.
        Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
        final File top = tree.getParentFile();
        assertTrue(FileSystem.deleteRecursive(top));
        assertFalse(top.exists());
        assertTrue(new File(outside, "kept.txt").exists());
        try {
            // A path that no longer exists throws FileNotFoundException rather than giving false.
            FileSystem.deleteRecursive(top);
            throw new AssertionError("a missing path must throw");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void setsVariablesAndThePathPermanentlyThroughSetx() throws Exception {
        assertTrue(FileSystem.setEnvironmentVariablePermanent("ANALYTICA_TEST", "first"));
        // A second set of the same name is expected to replace the stored line, not add another.
        assertTrue(FileSystem.setEnvironmentVariablePermanent("ANALYTICA_TEST", "second"));
        assertTrue(setxStore().contains("ANALYTICA_TEST=second"));
        assertFalse(setxStore().contains("ANALYTICA_TEST=first"));

        final File folder = temporary.newFolder("bin");
        assertTrue(FileSystem.addFolderToPathPermanent(folder));
        // The permanent PATH is the session's PATH with a path separator and the folder's absolute
        // path appended.
        assertTrue(setxStore().contains("PATH=" + System.getenv("PATH") + File.pathSeparator + folder.getAbsolutePath()));
    }

    @Test
    public void addsAFolderToTheSessionsLibraryPath() throws Exception {
        // The stand-in's library path ends in "." as on Windows. The JDKs that run here have no
        // ClassLoader.sys_paths to clear, so only the property changes and the result is false.
        final File folder = temporary.newFolder("lib");
        final String before = System.getProperty("java.library.path");
        FileSystem.addFolderToPathForJavaSession(folder);
        // A trailing "." is dropped before the folder is added, which then gets a file separator
        // and a path separator. For example "/x:." becomes "/x:/tmp/lib/:".
        assertEquals(before.substring(0, before.length() - 1) + folder.getAbsolutePath() + File.separator + File.pathSeparator,
                System.getProperty("java.library.path"));

        final String plain = "/a" + File.pathSeparator + "/b";
        System.setProperty("java.library.path", plain);
        FileSystem.addFolderToPathForJavaSession(folder);
        // Without a trailing ".", a path separator comes first, so "/a:/b" becomes "/a:/b:" +
        // folder + "/:".
        assertEquals(plain + File.pathSeparator + folder.getAbsolutePath() + File.separator + File.pathSeparator,
                System.getProperty("java.library.path"));
        // Puts back the starting value so later tests see the original library path.
        System.setProperty("java.library.path", before);
    }
}
