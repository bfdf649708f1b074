/*
 * Builds run folders under the working directory, copying in the jar, the library and named
 * example files, and runs a main of the jar there as a child process whose merged output is
 * returned; keff then parses that output.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a main of NE421.jar as the README does: in a folder holding NE421.jar, NE421.lib and the
 * input. Tests run in target/, beside the jar.
 */
class Run {

	/** A new folder target/runs/name with the jar, the library and the named example files. */
	static Path folder(String name, String... examples) throws Exception {
		// Relative to the working directory; an existing folder is reused and its files replaced.
		Path dir = Paths.get("runs", name);
		Files.createDirectories(dir);
		copy(Paths.get("NE421.jar"), dir);
		copy(Paths.get("../stubs/NE421.lib"), dir);
		for (String e : examples) copy(Paths.get("../examples", e), dir);
		return dir;
	}

	static void copy(Path file, Path dir) throws Exception {
		// REPLACE_EXISTING lets a folder left from an earlier run be refilled.
		Files.copy(file, dir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs java -cp NE421.jar args in dir and returns what it printed. */
	static String java(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", "NE421.jar"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child; the exit code
		// is not checked.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** k-eff and its sigma from the results Oktoc printed. */
	static double[] keff(String out) {
		// Takes the first match: a line "k-effective 1.0012 +/- 0.0008" gives {1.0012, 0.0008}.
		Matcher m = Pattern.compile("k-effective +([0-9.]+) +\\+/- +([0-9.]+)").matcher(out);
		if (!m.find()) throw new AssertionError("No k-effective in:\n" + out);
		return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
	}
}
