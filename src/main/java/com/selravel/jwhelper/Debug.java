/*
 * Console logging helpers: printError always writes to standard error, Print writes to standard
 * output only while MainActivity.DebugMode is set, and SaveLog writes text to debug.log under the
 * base path. A null argument prints as "null".
 */
package com.selravel.jwhelper;

import java.io.BufferedWriter;
import java.io.IOException;

public class Debug {
	
	public static void printError(Object Text){
		if (Text != null)
			System.err.println(Text.toString());
		else 
			System.err.println("null");
	}
	public static void Print(Object Text){
		if (MainActivity.DebugMode){
			if (Text != null)
				System.out.println(Text.toString());
			else 
				System.out.println("null");
		}
	}
	
	public static void SaveLog(Object Text){
		String DebugLogFileName = ReaderWriterRoutines.getBasePath() + "debug.log";
        try (BufferedWriter buf = ReaderWriterRoutines.getBufferedWriter(DebugLogFileName, false)) {
			buf.append(Text.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
