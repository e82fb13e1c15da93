/*
 * Runs the KoSIT validator jar against generated XML in a separate JVM process, when an install is
 * found under data/validator relative to the working directory. validateIfAvailable either returns
 * a skipped Result or writes the XML into a new run folder. It then starts the validator with a
 * 45-second limit and returns its output and report files. A timeout, interruption or nonzero exit
 * becomes an IOException. Nothing is cached, so each call searches the folder again.
 */
package com.syvira.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Optional KoSIT Validator wrapper: invoked only when the standalone jar + scenarios.xml are present. */
public final class KositValidator {
    private static final Path DEFAULT_DIR = Path.of("data", "validator");
    private static final Duration TIMEOUT = Duration.ofSeconds(45);

    private KositValidator() {}

    public static boolean isAvailable() {
        return findInstall().isPresent();
    }

    public static Result validateIfAvailable(byte[] xml, String baseName) throws IOException {
        Optional<Install> install = findInstall();
        if (install.isEmpty()) {
            return Result.skipped("KoSIT validator not installed. Put validator*.jar and scenarios.xml in data/validator.");
        }
        return validate(xml, baseName, install.get());
    }

    private static Result validate(byte[] xml, String baseName, Install install) throws IOException {
        Files.createDirectories(DEFAULT_DIR);
        // Each call gets its own run- folder. The folder is left in place after return so the
        // report paths in the Result stay readable.
        Path workDir = Files.createTempDirectory(DEFAULT_DIR, "run-");
        Path xmlFile = workDir.resolve(safeName(baseName) + ".xml");
        Files.write(xmlFile, xml);

        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable());
        cmd.add("-jar"); cmd.add(install.jar().toAbsolutePath().toString());
        cmd.add("-s"); cmd.add(install.scenarios().toAbsolutePath().toString());
        // The run folder is passed as the report directory, which is where reportFiles later looks
        // for *-report.xml and *-report.html.
        cmd.add("-r"); cmd.add(workDir.toAbsolutePath().toString());
        cmd.add("-h"); cmd.add(xmlFile.toAbsolutePath().toString());

        // Stderr is merged into stdout so that one stream holds all validator output. It goes to a
        // file in the run folder, so a validator that writes more than a pipe holds never blocks.
        Path outputFile = workDir.resolve("validator-output.txt");
        Process process = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(outputFile.toFile()).start();
        boolean finished;
        try {
            // On interruption the thread's interrupt flag is restored before the IOException, so
            // callers further up can still see it.
            finished = process.waitFor(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("KoSIT validation interrupted.", ex);
        }
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("KoSIT validation timed out after " + TIMEOUT.toSeconds() + " seconds.");
        }
        // Read with the platform default charset. exitValue is safe to call here because the
        // process has already finished.
        String output = new String(Files.readAllBytes(outputFile));
        List<Path> reports = reportFiles(workDir);
        int exit = process.exitValue();
        if (exit != 0) {
            throw new IOException("KoSIT validation failed with exit code " + exit + ".\n" + output + reportHint(reports));
        }
        return Result.valid(output, reports);
    }

    /**
     * Walks data/validator recursively. A jar qualifies when its lower-cased name ends in .jar and
     * contains both validator and standalone. Among several, the one whose full path sorts last
     * wins, e.g. validator-b-standalone.jar over validator-a-standalone.jar. scenarios.xml is
     * matched case-insensitively, and the first in walk order is used. Both must be found, and any
     * IOException counts as not installed.
     */
    private static Optional<Install> findInstall() {
        if (!Files.isDirectory(DEFAULT_DIR)) return Optional.empty();
        try (Stream<Path> stream = Files.walk(DEFAULT_DIR)) {
            List<Path> files = stream.filter(Files::isRegularFile).toList();
            List<Path> validatorJars = files.stream()
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .filter(p -> p.getFileName().toString().toLowerCase().contains("validator"))
                    .filter(p -> p.getFileName().toString().toLowerCase().contains("standalone"))
                    .sorted(Comparator.comparing(Path::toString).reversed())
                    .toList();
            Optional<Path> jar = validatorJars.stream().findFirst();
            Optional<Path> scenarios = files.stream().filter(p -> p.getFileName().toString().equalsIgnoreCase("scenarios.xml")).findFirst();
            if (jar.isPresent() && scenarios.isPresent()) {
                return Optional.of(new Install(jar.get(), scenarios.get()));
            }
        } catch (IOException ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static List<Path> reportFiles(Path workDir) throws IOException {
        try (Stream<Path> stream = Files.list(workDir)) {
            return stream.filter(p -> {
                String name = p.getFileName().toString().toLowerCase();
                return name.endsWith("-report.xml") || name.endsWith("-report.html");
            }).sorted().toList();
        }
    }

    private static String reportHint(List<Path> reports) {
        if (reports.isEmpty()) return "";
        return "\nReports:\n- " + String.join("\n- ", reports.stream().map(p -> p.toAbsolutePath().toString()).toList());
    }

    /**
     * Uses the java launcher of the running JVM, falling back to java on the PATH when java.home
     * is unset.
     */
    private static String javaExecutable() {
        String home = System.getProperty("java.home");
        String exe = System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java";
        if (home != null && !home.isBlank()) return Path.of(home, "bin", exe).toString();
        return "java";
    }

    /**
     * Replaces every character other than letters, digits, underscore, dot and hyphen, e.g. INV
     * 7/A becomes INV_7_A. Null or blank gives invoice.
     */
    private static String safeName(String baseName) {
        String name = (baseName == null || baseName.isBlank()) ? "invoice" : baseName;
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private record Install(Path jar, Path scenarios) {}

    /**
     * skipped is true only when no install was found, and then reports is empty.
     */
    public record Result(boolean skipped, String message, List<Path> reports) {
        static Result skipped(String message) { return new Result(true, message, List.of()); }
        static Result valid(String message, List<Path> reports) { return new Result(false, message, reports); }
    }
}
