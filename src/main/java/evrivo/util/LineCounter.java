package evrivo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class LineCounter {

	public static int countLines(File file, String encoding) throws IOException {
		return countLines(file, encoding, '\n');
	}

	public static int countLines(File file) throws IOException {
		return countLines(file, "UTF-8", '\n');
	}

	/**
	 * Counts occurrences of eolChar, so a last line without a terminator is not counted: "a\nb"
	 * gives 1 and an empty file gives 0. With '\n', "\r\n" endings count once.
	 */
	public static int countLines(File file, String encoding, char eolChar)
			throws IOException {

		// Aloca o contador de linhas
		int lineCount = 0;

		// Abre um leitor da stream para contar as linhas
		FileInputStream stream = new FileInputStream(file);
		try {
			Reader reader = new InputStreamReader(stream, encoding);

			// Obtem um array para os caracteres lidos
			char[] buffer = new char[4096];

			// Contador de caracteres
			int charsRead = 0;

			while ((charsRead = reader.read(buffer)) >= 0) {

				for (int charIndex = 0; charIndex < charsRead; charIndex++) {

					if (buffer[charIndex] == eolChar) {
						lineCount++;
					}
				}

			}

			// Encerra a leitura
			reader.close();
		} finally {
			stream.close();
		}

		return lineCount;
	}

}
