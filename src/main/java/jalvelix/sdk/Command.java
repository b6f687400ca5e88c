/*
 * Entry point: reads the command-line flags, builds the SDK and its logger, logs platform and
 * data-directory details, then hands control to a Workbench whose display call runs the
 * application. A failure while building the SDK or Workbench ends the process with
 * EXIT_STARTUP_FAULT, and any Throwable escaping display ends it with EXIT_RUNTIME_FAULT.
 */
package jalvelix.sdk;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;

public final class Command {
	/**
	 * Process exit codes, also used by Workbench when startup cannot complete or the framework
	 * fails to stop.
	 */
	public static final int EXIT_STARTUP_FAULT = 1;
	public static final int EXIT_RUNTIME_FAULT = 2;

	private Command() {
	}

	@SuppressWarnings( "nls" )
	public static void main( final String[] args ) {
		boolean optionVerbose = false;
		boolean optionRedirectOutput = false;
		// Flags may come in any order; unrecognised arguments are ignored, and each "-w" adds
		// another one-second pause.
		if ( args.length > 0 ) {
			for ( final String arg : args ) {
				switch ( arg ) {
				case "-v": // Enable verbose logging
					optionVerbose = true;
					break;
				case "-l": // Enable logging to file
					optionRedirectOutput = true;
					break;
				case "-w": // Wait one second for startup
					try {
						Thread.sleep( 1000 );
					} catch ( final InterruptedException interrupted ) {
						Thread.interrupted();
					}
					break;
				}
			}
		}

		final Workbench workbench;
		try {
			final SDK sdk = new SDK();

			// Must come after new SDK(), because the redirected output files are placed in the
			// SDK's home path.
			final Logger log = createLogger( sdk, optionVerbose, optionRedirectOutput );
			if ( log.isInfoEnabled() ) {
				if ( SDK.isWindows() ) {
					log.info( sdk + " for Windows." );
				} else if ( SDK.isMacOSX() ) {
					log.info( sdk + " for MacOS X." );
				} else if ( SDK.isUnix() ) {
					log.info( sdk + " for Linux/Unix." );
				} else {
					log.warn( sdk + ": unrecognized operating system: " + System.getProperty( "os.name" ) );
				}
				log.info( "Data directory is " + sdk.getHomePath() );

				if ( log.isDebugEnabled() ) {
					final Thread t = Thread.currentThread();
					log.debug( "Current thread: {} - {}", t.getId(), t.getName() );
				}
			}

			workbench = new Workbench( sdk );
		} catch ( final Throwable t ) {
			System.err.println( "***WARNING: Failed to initialize SDK." );
			t.printStackTrace();

			System.exit( EXIT_STARTUP_FAULT );
			// The return after System.exit lets the compiler treat the final workbench as
			// definitely assigned in the code that follows.
			return;
		}

		try {
			workbench.display();
		} catch ( final Throwable t ) {
			System.err.println( "***WARNING: An unhandled runtime fault occurred, exiting application." );
			t.printStackTrace();

			System.exit( EXIT_RUNTIME_FAULT );
		}
	}

	@SuppressWarnings( "nls" )
	private static Logger createLogger( final SDK sdk, final boolean optionVerbose, final boolean optionLogFile ) throws IOException {
		final String homePath = sdk.getHomePath();

		// The simpleLogger properties are set before sdk.getLogger() is first called, since
		// SimpleLogger reads its configuration when it first initialises.
		if ( optionVerbose ) {
			System.setProperty( "org.slf4j.simpleLogger.defaultLogLevel", "debug" );
		}
		if ( optionLogFile ) {
			// Each run overwrites stdout.log and stderr.log, as a PrintStream opened on a File
			// truncates it.
			System.setOut( new PrintStream( new File( homePath, "stdout.log" ) ) );
			System.setErr( new PrintStream( new File( homePath, "stderr.log" ) ) );
		}

		System.setProperty( "org.slf4j.simpleLogger.levelInBrackets", "true" );
		System.setProperty( "org.slf4j.simpleLogger.showThreadName", "false" );
		System.setProperty( "org.slf4j.simpleLogger.showShortLogName", "true" );
		System.setProperty( "org.slf4j.simpleLogger.showDateTime", "true" );
		System.setProperty( "org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss:SSS" );

		return sdk.getLogger();
	}
}
