package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.stream.StreamSupport;

/**
 * Utility class for working with the filesystem. Can look for files and
 * commands.
 *
 */
public final class FileSystem {

    /**
     * Contains a record of previously searched patterns and the results found.
     */
    private static final Map<String, File> PREVIOUS_FIND_COMMAND_RESULTS = new HashMap<>();

    /**
     * Contains a record of previous places of interest for things named as the
     * search key. If the previously found result has a parent directory 'foo',
     * this to-be-searched-for pattern probably is somewhere close by, too.
     */
    private static final Set<File> PREVIOUS_FIND_COMMAND_DIRECTORIES = new HashSet<>();

    /**
     * Caches findFile hits by file name alone, whatever root was searched. A later search for the
     * same name anywhere returns the first hit.
     */
    private static final Map<String, File> PREVIOUS_FIND_FILE_RESULTS = new ConcurrentHashMap<>();

    /**
     * Filled lazily by getSystemType and null until that runs.
     */
    private static SystemType systemType = null;

    /**
     * Probed once at class load by trying to write to the system preferences.
     */
    private static final boolean ADMIN_MODE = FileSystem.isAdmin();

    private FileSystem() {
    }

    /**
     * Recursively delete a directory.
     *
     * @param path
     * @return
     * @throws java.io.FileNotFoundException
     */
    public static boolean deleteRecursive(File path) throws FileNotFoundException {
        // A missing path throws. A plain file has no listing and is deleted directly.
        if (!path.exists()) {
            throw new FileNotFoundException(path.getAbsolutePath());
        }
        final File[] children = path.listFiles();
        if (children == null) {
            return path.delete();
        }
        // Children are deleted in parallel, and the directory itself is removed only if every
        // child succeeded. A symbolic link is deleted itself, never followed. Other entries that
        // are neither files nor directories count as success.
        return Arrays.stream(children).parallel().map(child -> {
            if (child.isFile() || Files.isSymbolicLink(child.toPath())) {
                return child.delete();
            } else if (child.isDirectory()) {
                try {
                    return deleteRecursive(child);
                } catch (FileNotFoundException ex) {
                    return false;
                }
            } else {
                return true;
            }
        })
                .allMatch((Boolean result) -> result) ? path.delete() : false;
    }

    /**
     * Search for an executable by its filename.
     *
     * @param command
     * @return
     */
    public static File findExecutionCommand(String command) {
        return findExecutionCommand(command, Collections.emptyList());
    }

    /**
     * Search for an executable by its filename. Can be provided with additional
     * paths to search in.
     *
     * @param command
     * @param locationHints
     * @return
     */
    public static File findExecutionCommand(String command, Iterable<File> locationHints) {
        // Check to see if we have already solved this path issue before
        if (PREVIOUS_FIND_COMMAND_RESULTS.containsKey(command)) {
            // Results are kept per command name for the life of the JVM.
            return PREVIOUS_FIND_COMMAND_RESULTS.get(command);
        }
        CommandExecutor exec = null;
        final SystemType type = getSystemType();
        // The lookup tool is where.exe on Windows and which on Linux. Any other type goes straight
        // to the directory search.
        switch (type) {
            case WIN32:
            case WIN64:
                exec = new CommandExecutor(findFile("where.exe", Arrays.asList(File.listRoots())));
                break;
            case LINUX32:
            case LINUX64:
                exec = new CommandExecutor(findFile("which", Arrays.asList(File.listRoots())));
                break;
            default:
                break;
        }
        if (exec != null) {
            try {
                // An interrupt is ignored, and whatever output was read is still used.
                exec.execute(Collections.singletonList(command));
            } catch (InterruptedException ex) {
            }
            List<String> output = exec.getOutput();
            if (output != null) {
                for (String outputLine : output) {
                    if (outputLine.startsWith("INFO") || outputLine.startsWith("JINKIES")) {
                        // Line elsewhere is likely to be informational.
                        continue;
                    }
                    // The first remaining line wins. Its raw path is cached, but the canonical
                    // form is returned. If canonicalising fails, the next line is tried.
                    File file = new File(outputLine.trim());
                    PREVIOUS_FIND_COMMAND_RESULTS.put(command, file);
                    PREVIOUS_FIND_COMMAND_DIRECTORIES.add(file.getParentFile());
                    try {
                        return file.getCanonicalFile();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        // Fallback order: the caller's hints, then directories of earlier finds, then every
        // file-system root, which is the slowest.
        File foundFile = findFile(command, locationHints);
        if (foundFile != null) {
            PREVIOUS_FIND_COMMAND_RESULTS.put(command, foundFile);
            PREVIOUS_FIND_COMMAND_DIRECTORIES.add(foundFile.getParentFile());
            return foundFile;
        }
        foundFile = findFile(command, PREVIOUS_FIND_COMMAND_DIRECTORIES);
        if (foundFile != null) {
            PREVIOUS_FIND_COMMAND_RESULTS.put(command, foundFile);
            PREVIOUS_FIND_COMMAND_DIRECTORIES.add(foundFile.getParentFile());
            return foundFile;
        }
        System.out.println("Warning: searching file systems for '" + command + "'");
        foundFile = findFile(command, Arrays.asList(File.listRoots()));
        if (foundFile != null) {
            PREVIOUS_FIND_COMMAND_RESULTS.put(command, foundFile);
            PREVIOUS_FIND_COMMAND_DIRECTORIES.add(foundFile.getParentFile());
            return foundFile;
        }
        return null;
    }

    private static File findFile(String fileName, Iterable<File> directories) {
        return findFile(fileName, directories, false);
    }

    /**
     * Searches the directories in parallel and returns any hit, not necessarily one from the first
     * directory.
     */
    private static File findFile(String fileName, Iterable<File> directories, boolean skipSystemLocationCheck) {
        Optional<File> foundFileOptional = StreamSupport.stream(directories.spliterator(), true)
                .filter(File::isDirectory)
                .map((File directory) -> {
                    return findFile(fileName, directory, skipSystemLocationCheck, false);
                })
                .filter((File found) -> found != null)
                .findAny();
        return (foundFileOptional.isPresent()) ? foundFileOptional.get() : null;
    }

    /**
     * Finds a file by its name within a given directory tree.
     *
     * This method will be greedy in its search, calls to this or subroutines
     * may take a long time.
     *
     * @param fileName
     * @param rootDirectory
     * @return
     */
    public static File findFile(String fileName, File rootDirectory) {
        return findFile(fileName, rootDirectory, false, false);
    }

    public static File findFile(String fileName, File rootDirectory, boolean skipSystemLocationCheck, boolean isDirectory) {
        // Check to see if this file has been previously searched and found for
        if (PREVIOUS_FIND_FILE_RESULTS.containsKey(fileName)) {
            return PREVIOUS_FIND_FILE_RESULTS.get(fileName);
        }
        // System32 and /usr/bin are checked first. Nested calls pass true, so this check happens
        // once per top-level search.
        if (!skipSystemLocationCheck) {
            // First check in System locations where the item is most likely to be.
            File systemLocationsFile = findFile(fileName,
                    Arrays.asList(
                            new File("c:\\Windows\\System32"),
                            new File("//usr/bin")
                    ), true);
            if (systemLocationsFile != null) {
                return systemLocationsFile;
            }
        }
        // A null, missing or non-directory root yields null, as does a directory that cannot be
        // listed.
        if (rootDirectory == null || !rootDirectory.exists() || !rootDirectory.isDirectory()) {
            return null;
        }
        final File[] children = rootDirectory.listFiles();
        if (children == null) {
            return null;
        }
        // Try to find the item as the first child of the root directory.
        Optional<File> topDirectoryOptional = Arrays.stream(children)
                .filter(child -> {
                    if ((child.isDirectory() && isDirectory)
                            || (child.isFile() && !isDirectory)) {
                        // The same test as getSystemType's, which can't be called here: it searches
                        // with this method.
                        if (!System.getProperty("os.name").startsWith("Windows")) {
                            if (child.getName().equals(fileName)) {
                                PREVIOUS_FIND_FILE_RESULTS.put(fileName, child);
                                return true;
                            }
                        } else {
                            if (child.getName().toUpperCase().equals(fileName.toUpperCase())) {
                                PREVIOUS_FIND_FILE_RESULTS.put(fileName, child);
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .findAny();
        if (topDirectoryOptional.isPresent()) {
            return topDirectoryOptional.get();
        }
        // Subdirectories are searched only after the direct children, in parallel, so the returned
        // hit need not be the shallowest one.
        Optional<File> subDirectoryOptional = Arrays.stream(children).parallel()
                .filter((File directory) -> {
                    return directory.isDirectory();
                })
                .map((File child) -> {
                    return findFile(fileName, child, true, isDirectory);
                })
                .filter((File found) -> found != null)
                .findAny();
        return (subDirectoryOptional.isPresent()) ? subDirectoryOptional.get() : null;
    }

    /**
     * Appends the folder to this process's PATH and stores the result as the persistent PATH.
     */
    public static boolean addFolderToPathPermanent(File folder) {
        final String path = System.getenv("PATH");
        return setEnvironmentVariablePermanent("PATH",
                (path == null || path.isEmpty() ? "" : path + File.pathSeparator) + folder.getAbsolutePath());
    }

    public static boolean addFolderToPathForJavaSession(File folder) {
        String existingPath = System.getProperty("java.library.path");
        // A trailing '.' is removed so the folder follows the last separator, and a path that
        // ends in no separator gets one. For example, "C:\a;." or "C:\a" with folder C:\r becomes
        // "C:\a;C:\r\;".
        if (existingPath.endsWith(".")) {
            // Drop a trailing '.' from the existing path.
            existingPath = existingPath.substring(0, existingPath.length() - 1);
        }
        if (!existingPath.isEmpty() && !existingPath.endsWith(File.pathSeparator)) {
            existingPath += File.pathSeparator;
        }
        System.setProperty("java.library.path", existingPath + folder.getAbsolutePath() + File.separator + File.pathSeparator);
        // Clear the class loader's cached library paths so the new value is read again.
        try {
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            return false;
        }
        try {
            // Also appends ";" and the folder to PATH in the JVM's cached environment maps, not in
            // the operating system. If either field cannot be reached, the method returns false.
            Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
            Field environmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
            environmentField.setAccessible(true);
            Map<String, String> theEnvironment = (Map<String, String>) environmentField.get(null);
            Field caseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
            caseInsensitiveEnvironmentField.setAccessible(true);
            Map<String, String> caseInsensitiveEnvironment = (Map<String, String>) caseInsensitiveEnvironmentField.get(null);
            final Optional<Map.Entry<String, String>> environmentPath = theEnvironment.entrySet()
                    .stream()
                    .filter((Map.Entry<String, String> entry) -> entry.getKey().equalsIgnoreCase("PATH"))
                    .findFirst();
            if (environmentPath.isPresent()) {
                environmentPath.get().setValue(environmentPath.get().getValue() + ";" + folder.getAbsolutePath());
            }
            final Optional<Map.Entry<String, String>> caseInsensitiveEnvironmentPath = caseInsensitiveEnvironment.entrySet()
                    .stream()
                    .filter((entry) -> entry.getKey().equalsIgnoreCase("PATH"))
                    .findFirst();
            if (caseInsensitiveEnvironmentPath.isPresent()) {
                caseInsensitiveEnvironmentPath.get().setValue(caseInsensitiveEnvironmentPath.get().getValue() + ";" + folder.getAbsolutePath());
            }
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            return false;
        }
    }

    public static boolean setEnvironmentVariablePermanent(String name, String value) {
        final SystemType type = getSystemType();
        if (type == SystemType.WIN32 || type == SystemType.WIN64) {
            File setxCommand = findExecutionCommand("setx");
            if (setxCommand == null) {
                return false;
            }
            CommandExecutor executor = new CommandExecutor(setxCommand);
            final List<String> arguments = new LinkedList<>();
            arguments.add(name);
            arguments.add(value);
            // With administrator rights, /M makes setx write the machine-wide variable rather than
            // the user's.
            if (ADMIN_MODE) {
                arguments.add("/M");
            }
            try {
                executor.execute(arguments);
            } catch (InterruptedException ex) {
                return false;
            }
        } else if (type == SystemType.LINUX32 || type == SystemType.LINUX64) {
            if (FileSystem.ADMIN_MODE) {
                File profileD = new File("/etc/profile.d");
                if (profileD.exists() && profileD.isDirectory()) {
                    throw new UnsupportedOperationException("Not yet implemented.");
                }
                File profile = new File("/etc/profile");
                if (profile.exists() && profile.isFile()) {
                    throw new UnsupportedOperationException("Not yet implemented.");
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Changes only the JVM's cached environment maps. The first map is updated before the second
     * field is looked up, so a false result may still leave the first map changed.
     */
    public static boolean setEnvironmentVariableForJavaSession(String name, String value) {
        try {
            Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
            Field environmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
            environmentField.setAccessible(true);
            Map<String, String> theEnvironment = (Map<String, String>) environmentField.get(null);
            theEnvironment.put(name, value);
            Field caseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
            caseInsensitiveEnvironmentField.setAccessible(true);
            Map<String, String> caseInsensitiveEnvironment = (Map<String, String>) caseInsensitiveEnvironmentField.get(null);
            caseInsensitiveEnvironment.put(name, value);
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            return false;
        }
    }

    /**
     * Tests whether the current process is running as administrator/root.
     *
     * @return True if administrator/root.
     */
    private static boolean isAdmin() {
        // Writing to the system preferences only succeeds with elevated rights.
        Preferences prefs = Preferences.systemRoot();
        // Standard error is swapped for a stream that discards everything during the probe. It is
        // restored in finally, on success or failure.
        PrintStream systemErr = System.err;
        synchronized (systemErr) {
            System.setErr(new PrintStream(new OutputStream() {
                @Override
                public void write(int i) throws IOException {
                }
            }));
            try {
                // The test key is removed again, and flush forces the write so that missing rights
                // surface as an exception here.
                prefs.put("foo", "bar");
                prefs.remove("foo");
                prefs.flush();
                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                System.setErr(systemErr);
            }
        }
    }

    public enum SystemType {

        WIN32,
        WIN64,
        LINUX32,
        LINUX64,;
    }

    /**
     * Finds the operating system type utilising the host environment. On a
     * non-Windows system without a 64-bit marker in the uname output, it
     * assumes Linux 32-bit.
     *
     * @return
     */
    public static SystemType getSystemType() {
        if (systemType != null) {
            return systemType;
        }
        // Every later call returns the cached systemType.
        final String operatingSystemType = System.getProperty("os.name");
        if (!operatingSystemType.startsWith("Windows")) {
            // The uname command is searched for across all roots, and the constructor throws if
            // none is found. Output containing x86_64 or ia64 means LINUX64; anything else,
            // including no output, gives LINUX32.
            CommandExecutor exec = new CommandExecutor(FileSystem.findFile("uname", Arrays.asList(File.listRoots())));
            try {
                exec.execute(Collections.singletonList("-a"));
            } catch (InterruptedException ex) {
            }
            systemType = SystemType.LINUX32;
            final List<String> output = exec.getOutput();
            for (String outputLine : output) {
                if (outputLine.contains("x86_64") || outputLine.contains("ia64")) {
                    systemType = SystemType.LINUX64;
                    break;
                }
            }
        } else {
            // A ProgramFiles(x86) environment variable indicates 64-bit Windows.
            if (System.getenv("ProgramFiles(x86)") != null) {
                systemType = SystemType.WIN64;
            } else {
                systemType = SystemType.WIN32;
            }
        }

        return systemType;
    }

}
