package lmf.formula.csp.semantic;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes an info log and an error log, created anew in the working directory. A file that cannot
 * be opened is reported on the standard error and not written.
 */
class Logging {

	private final PrintWriter info;
	private final PrintWriter error;

	Logging(String infoFile, String errorFile) {
		info = open(infoFile);
		error = open(errorFile);
	}

	/** Appends a line to the info log. */
	void logInfo(String line) {
		if (info != null)
			info.println(line);
	}

	/** Flushes and closes both files. */
	void close() {
		if (info != null)
			info.close();
		if (error != null)
			error.close();
	}

	private static PrintWriter open(String file) {
		try {
			return new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("Cannot open log file " + file + ": " + e.getMessage());
			return null;
		}
	}
}
