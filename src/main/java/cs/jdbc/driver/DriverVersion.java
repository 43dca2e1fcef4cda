/*
 * Prints a fixed banner to standard output, naming the driver build and an ownership notice, when
 * the class is run on its own.
 */
package cs.jdbc.driver;

/**
 * Class to display version of the JDBC Driver.
 */
public class DriverVersion {
	public static void main(String args[]) {
		System.out.println( "Acme JDBC driver version 8.4.0.001/JDK 11.0.8.0.4 compiled with -source 11 -target 11/2021-03-09 23:16:21 GMT" );
		System.out.println( "" );
		System.out.println( "Confidential property of Acme Widgets Ltd." );
		System.out.println( "Copyright 2021" );
		System.out.println( "Acme Widgets Ltd. All rights reserved." );

	}
}
