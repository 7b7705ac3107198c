/*
 * Runs an external program with arguments and collects its standard output and standard error as
 * lists of lines. Each execute call starts the process, drains both pipes and waits for it to
 * exit. It reports success only for exit code 0, and callers read the collected lines through the
 * getters. Lines from repeated calls on one instance add up, because the lists are never cleared.
 */
package uk.ac.pelvovel.pgb.analytica.lib.wrappedr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class CommandExecutor {

    private final File executable;
    private String errorMessage;
    private List<String> standardOutput = new ArrayList<>();
    private List<String> standardError = new ArrayList<>();

    public CommandExecutor(File executable) {
        this.executable = executable;
        // A null executable is rejected here, so execute can rely on it.
        if (this.executable == null) {
            throw new RuntimeException("No executable command provided.");
        }
    }

    /**
     * Executes the linked command.
     *
     * @param arguments
     * @return
     * @throws java.lang.InterruptedException
     */
    public boolean execute(List<String> arguments) throws InterruptedException {
        // Copy so that immutable argument lists can be passed in.
        final List<String> command = new ArrayList<>(arguments);
        command.add(0, executable.getAbsolutePath());
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        Process process = null;
        try {
            process = processBuilder.start();
            final InputStream outputStream = process.getInputStream();
            // Standard error is read on its own thread while standard output is read here, so a
            // full pipe never blocks the program. Both are decoded as UTF-8.
            final InputStream errorStream = process.getErrorStream();
            final FutureTask<Void> errorReader = new FutureTask<>(() -> {
                readStream(errorStream, standardError);
                return null;
            });
            new Thread(errorReader).start();
            readStream(outputStream, standardOutput);
            // Waiting on the error reader before waitFor means both streams are fully read. An
            // IOException inside that reader comes back as an ExecutionException.
            errorReader.get();
            process.waitFor();
        } catch (IOException | ExecutionException e) {
            // A failure to start or read kills any started process and returns false.
            // InterruptedException is not caught and reaches the caller.
            if (process != null) {
                process.destroy();
            }
            return false;
        }
        return process.exitValue() == 0;
    }

    /**
     * Appends each line until end of stream, and the try-with-resources closes the stream when
     * done.
     */
    private static void readStream(InputStream stream, List<String> streamOutput) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                streamOutput.add(line);
            }
        }
    }

    /**
     * Executes the linked command, expecting no arguments.
     *
     * @return
     * @throws java.lang.InterruptedException
     */
    @Deprecated
    public boolean callExe() throws InterruptedException {
        // Same as execute with no arguments.
        return this.execute(Collections.emptyList());
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getError() {
        return this.standardError;
    }

    public List<String> getOutput() {
        return this.standardOutput;
    }
}
