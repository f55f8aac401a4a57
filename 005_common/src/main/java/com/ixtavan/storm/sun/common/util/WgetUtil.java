package com.ixtavan.storm.sun.common.util;

import java.io.IOException;

public class WgetUtil {

	public static void getFile(String from, String to) {
		// pass arguments separately so they are never re-tokenized
		String[] cmd = new String[] { "wget", from, "-O", to };
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec(cmd);
			// Blocks until wget exits; its exit status is ignored and errors are only printed, so
			// this returns normally either way.
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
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
