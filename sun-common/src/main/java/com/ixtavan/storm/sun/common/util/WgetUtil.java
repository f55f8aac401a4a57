package com.ixtavan.storm.sun.common.util;

import java.io.IOException;

public class WgetUtil {

	/**
	 * @return true only when wget exited with status 0, so the file was fetched
	 */
	public static boolean getFile(String from, String to) {
		// pass arguments separately so they are never re-tokenized
		String[] cmd = new String[] { "wget", "-nv", from, "-O", to };
		try {
			// wget shares this program's output streams, so there is no pipe for it to fill; -nv
			// leaves out the progress and keeps one line per file and the errors.
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			// Blocks until wget exits.
			return p.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		String cmdString = "/usr/local/bin/wget "
				+ "http://files.example/stormEarth/robotFiles/imgMsg/6143c4ced17557390cc6e822c4f110c2.png -O "
				+ "/Users/user/Desktop/res.png";
		Runtime rt = Runtime.getRuntime();
		try {
			// The single-string form splits on whitespace, unlike the array form in getFile.
			Process p = rt.exec(cmdString);
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
