package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * Singleton that locates R, loads the JRI native library and starts R when it is constructed. The
 * outcome is recorded in state, not thrown.
 */
public final class RRuntime implements RMainLoopCallbacks {

    /**
     * Built eagerly at class load. The RuntimeException thrown on non-Windows systems therefore
     * surfaces as an ExceptionInInitializerError the first time the class is used.
     */
    private static final RRuntime INSTANCE = new RRuntime();

    private File rApplicationFolder;
    private Rengine localEngine;
    private RRuntimeState state;

    public static synchronized RRuntime getInstance() {
        return INSTANCE;
    }

    private RRuntime() {
        // Must run first, because the dependency fix and the jri.dll search both build their paths
        // from the R folder.
        findRHomeFolder();
        if (rApplicationFolder == null) {
            state = RRuntimeState.R_APPLICATION_FOLDER_NOT_FOUND;
            return;
        }
        if (!loadJri()) {
            //Status is already set by the method that returns false.
            return;
        }
        //The runtime takes R's callbacks itself. An engine whose R did not start is not kept.
        final Rengine engine = new Rengine(new String[]{"--vanilla"}, false, this);
        if (engine.waitForR()) {
            this.localEngine = engine;
        }
    }

    /**
     * Each kind of failure gets one remedy: a missing jri gets its folder added to the path, a
     * dependency failure gets the R bin folders added. Once a remedy has been used, the next
     * failure of that kind returns, so loadLibrary is called at most three times.
     */
    private boolean loadJri() {
        boolean jriDllFound = false;
        boolean dependenciesFixed = false;
        while (true) {
            try {
                System.loadLibrary("jri");
                //No exception means the native library is loaded.
                state = RRuntimeState.READY;
                return true;
            } catch (UnsatisfiedLinkError linkError) {
                if (this.dependencyFailure(linkError)) {
                    //If I have already tried to fix the error, exit fail with dependency fix fail
                    if (dependenciesFixed) {
                        state = RRuntimeState.JRI_DEPENDENCY_FIX_FAIL;
                        return false;
                    }
                    //If the dependency fix is successful we have to retry loading jri once more.
                    dependenciesFixed = this.fixDependentLibraries();
                    if (!dependenciesFixed) {
                        state = RRuntimeState.JRI_DEPENDENCY_FIX_FAIL;
                        return false;
                    }
                    //Dependency fixing successful, retry loading native library.
                    continue;
                }
                //This is not a dependency failure, but the jri dll was already found at least once.
                //This must be another error, which we do not know how to handle. 
                if (jriDllFound) {
                    state = RRuntimeState.JRI_WRONG_FOUND_OR_OTHER;
                    return false;
                }
                //Failure to load dll because it was not found (or it is difficult to understand other usages)
                File jriDll = this.findJriDll();
                //Jri was not found anywhere in the R application folder (package not installed?)
                if (jriDll == null) {
                    state = RRuntimeState.JRI_NOT_FOUND;
                    return false;
                }
                // The path is updated before the retry. jriDllFound makes any later non-dependency
                // failure final.
                FileSystem.addFolderToPathForJavaSession(jriDll.getParentFile());
                FileSystem.addFolderToPathPermanent(jriDll.getParentFile());
                jriDllFound = true;
            }
        }
    }

    /**
     * Candidates are tried in this order: bin\x64 (WIN64 only), bin\i386 (both Windows types),
     * then bin. Only the first folder that is successfully added goes on the path.
     */
    private boolean fixDependentLibraries() {
        //Gets the system type. 
        FileSystem.SystemType system = FileSystem.getSystemType();
        //This implies we know the path for R, otherwise we would not arrive here.
        File rBinFolder = new File(rApplicationFolder.getAbsolutePath() + File.separator + "bin");
        if (!rBinFolder.exists()) {
            return false;
        }
        //Tries to find x64 venv in the R bin folder (windows only)
        if (system == FileSystem.SystemType.WIN64) {
            File rBinFolder64 = new File(rBinFolder.getAbsolutePath() + File.separator + "x64");
            if (rBinFolder64.exists()) {
                if (FileSystem.addFolderToPathPermanent(rBinFolder64)) {
                    return true;
                }
            }
        }
        if (system == FileSystem.SystemType.WIN32 || system == FileSystem.SystemType.WIN64) {
            File rBinFolder32 = new File(rBinFolder.getAbsolutePath() + File.separator + "i386");
            if (rBinFolder32.exists()) {
                if (FileSystem.addFolderToPathPermanent(rBinFolder32)) {
                    return true;
                }
            }
        }
        //Tries to add the R bin folder itself to the system PATH
        if (FileSystem.addFolderToPathPermanent(rBinFolder)) {
            return true;
        }
        return false;
    }

    private boolean dependencyFailure(UnsatisfiedLinkError linkError) {
        // The classification relies only on the error text containing "dependent" in any case. Any
        // other message is treated as jri not being found.
        return linkError.getLocalizedMessage().toUpperCase().contains("DEPENDENT");
    }

    /**
     * Depends on the engine, not on state. READY only means the native library loaded.
     */
    public boolean isAvailable() {
        return this.localEngine != null;
    }

    public RRuntimeState getState() {
        return this.state;
    }

    public synchronized void loadPackageDependency(String dependency) {
        this.localEngine.eval("install.packages(\"" + dependency + "\")");
        this.localEngine.eval("library(" + dependency + ")");
    }

    public synchronized void loadFileGraphicsDevice(File outputFile) {
        //Backslashes must be escaped inside an R string literal.
        this.localEngine.eval("png(filename=\"" + outputFile.getAbsolutePath().replace("\\", "\\\\") + "\")");
    }

    public synchronized void loadJavaGraphicsDevice() {
        //TODO: HOW TO DO THIS?
    }

    public synchronized void closeGraphicsDevice() {
        this.localEngine.eval("dev.off()");
    }

    /**
     * Null arguments are dropped and the rest joined as given, so they must already be R
     * expressions. For example, ("f", "1", null, "\"a\"") evaluates f(1, "a").
     */
    public synchronized void executeFunction(String function, String... arguments) {
        StringBuilder execBuilder = new StringBuilder();
        
        execBuilder.append(function).append("(");
        execBuilder.append(String.join(", ", (Arrays.stream(arguments).filter((p) -> {
            return p != null;
        })).collect(Collectors.toList())));
        execBuilder.append(")");
        this.localEngine.eval(execBuilder.toString());
    }

    public synchronized void source(File sourceFile) {
        //The path is passed to R as a string literal with escaped backslashes.
        this.localEngine.eval("source(\"" + sourceFile.getAbsolutePath().replace("\\", "\\\\") + "\")");
    }

    private void doSourcingFailAction(){
    
    }
    
    private void doDependencyLoadFailAction(){
    
    }
    
    public synchronized void execute(String command) {
        this.localEngine.eval(command);
    }

    /**
     * Looks for a folder named R under Program Files. On WIN64 it falls back to Program Files
     * (x86).
     */
    private void findRHomeFolder() {
        //Gets the system type. 
        FileSystem.SystemType system = FileSystem.getSystemType();
        if (system == FileSystem.SystemType.WIN32) {
            rApplicationFolder = FileSystem.findFile("R", new File("C:\\Program Files"), true, true);
        } else if (system == FileSystem.SystemType.WIN64) {
            rApplicationFolder = FileSystem.findFile("R", new File("C:\\Program Files"), true, true);
            if (rApplicationFolder == null) {
                rApplicationFolder = FileSystem.findFile("R", new File("C:\\Program Files (x86)"), true, true);
            }
        } else {
            throw new RuntimeException("Only Windows OS are currently supported.");
        }
        // A folder holding both etc and bin is taken as is. A folder with exactly one child is
        // replaced by that child, which is not rechecked. Anything else gives up. A folder that
        // cannot be listed is kept as found.
        if (rApplicationFolder != null) {
            //If the application folder is a container, try to go one down.
            File[] children = rApplicationFolder.listFiles();
            if (children != null) {
                //Child contents seems to be an R package application folder. 
                if ((Arrays.stream(children).anyMatch((p) -> {
                    return p.getName().equalsIgnoreCase("etc");
                })) && (Arrays.stream(children).anyMatch((p) -> {
                    return p.getName().equalsIgnoreCase("bin");
                }))) {
                    return;
                } else if (children.length == 1) {
                    //This seems to be an R package container: we need to search deeper
                    rApplicationFolder = children[0];
                } else {
                    rApplicationFolder = null;
                }
            }
            // R_HOME is set persistently to whichever folder was finally chosen.
            if (rApplicationFolder != null) {
                //If the R application folder was found, this means we can set it as an Environment variable. 
                FileSystem.setEnvironmentVariablePermanent("R_HOME", rApplicationFolder.getAbsolutePath());
            }
        }
    }

    /**
     * Looks under library\rJava for a jri folder. It prefers jri.dll in the architecture subfolder
     * (i386 for WIN32, x64 for WIN64), then searches from the jri folder itself. Returns null for
     * any other system type.
     */
    private File findJriDll() {
        //Gets the system type. 
        FileSystem.SystemType system = FileSystem.getSystemType();
        if (this.rApplicationFolder == null) {
            return null;
        }
        File rJavaFolder = new File(rApplicationFolder.getAbsolutePath() + File.separator + "library" + File.separator + "rJava");
        if (rJavaFolder.exists()) {
            File jriFolder = FileSystem.findFile("jri", rJavaFolder, true, true);
            if (jriFolder == null) {
                return null;
            } else {
                if (system == FileSystem.SystemType.WIN32) {
                    Optional<File> i386 = Arrays.stream(jriFolder.listFiles()).filter((p) -> {
                        return p.getName().equalsIgnoreCase("i386");
                    }).findAny();
                    if (i386.isPresent()) {
                        File jriDll = FileSystem.findFile("jri.dll", i386.get(), true, false);
                        if (jriDll != null) {
                            return jriDll;
                        }
                    }
                    //If we are here, we did not find an i386 subfolder, or we did not find a JRI dll within the i386 folder
                    return FileSystem.findFile("jri.dll", jriFolder, true, false);
                }
                if (system == FileSystem.SystemType.WIN64) {
                    Optional<File> x64 = Arrays.stream(jriFolder.listFiles()).filter((p) -> {
                        return p.getName().equalsIgnoreCase("x64");
                    }).findAny();
                    if (x64.isPresent()) {
                        File jriDll = FileSystem.findFile("jri.dll", x64.get(), true, false);
                        if (jriDll != null) {
                            return jriDll;
                        }
                    }
                    //If we are here, we did not find a x64 subfolder, or we did not find a JRI dll within the x64 folder
                    return FileSystem.findFile("jri.dll", jriFolder, true, false);
                }
            }
        }
        return null;
    }

    @Override
    public void rWriteConsole(Rengine engine, String outText, int outputType) {
        System.out.print(outText);
    }

    @Override
    public void rBusy(Rengine engine, int stateEvent) {
        //Nothing to show: R runs embedded.
    }

    @Override
    public String rReadConsole(Rengine engine, String consolePrompt, int addToHistory) {
        //Embedded R is not interactive: no input is read.
        return null;
    }

    @Override
    public void rShowMessage(Rengine engine, String errorWarning) {
        System.out.println(errorWarning);
    }

    @Override
    public String rChooseFile(Rengine engine, int newFile) {
        //No file is chosen for R.
        return null;
    }

    @Override
    public void rFlushConsole(Rengine engine) {
        System.out.flush();
    }

    @Override
    public void rSaveHistory(Rengine engine, String historyFile) {
        //Embedded R keeps no history.
    }

    @Override
    public void rLoadHistory(Rengine engine, String historyFile) {
        //Embedded R keeps no history.
    }

    //Finer scale states for the runtime. 
    public enum RRuntimeState {

        JRI_FOUND_NOT_IN_PATH, JRI_ERROR_FINDING, JRI_NOT_FOUND, READY, R_APPLICATION_FOLDER_NOT_FOUND, JRI_WRONG_FOUND_OR_OTHER, JRI_DEPENDENCY_FIX_FAIL;
    }
}
