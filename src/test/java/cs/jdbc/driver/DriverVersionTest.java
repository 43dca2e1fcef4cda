/*
 * Captures standard output while DriverVersion.main runs and checks the exact banner it prints,
 * line breaks included.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs the version banner program and reads what it prints. */
class DriverVersionTest {
	@Test
	void printsBanner() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		DriverVersion.main(new String[0]);
		// Restored before asserting, so later output reaches the console again.
		System.setOut(out);
		assertEquals("Acme JDBC driver version 8.4.0.001/JDK 11.0.8.0.4 compiled with -source 11 -target 11/2021-03-09 23:16:21 GMT\n\n"
				+ "Confidential property of Acme Widgets Ltd.\nCopyright 2021\nAcme Widgets Ltd. All rights reserved.\n",
				buf.toString());
	}
}
