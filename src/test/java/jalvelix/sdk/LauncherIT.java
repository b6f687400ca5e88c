/*
 * Integration tests that launch the built install in a child JVM with "java -jar jalvelix.jar" and
 * check its exit code, its console text and the files it writes under a new user.home. The test
 * calls run(), which fills _home, _exit and _console, so those fields only hold results after it
 * returns. Tests that change the install first copy it with copyInstall() into the JUnit temp
 * folder and add manifest-only jars made by bundle(), so the shared install stays as built.
 */
package jalvelix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the built install folder as its users do, "java -jar jalvelix.jar", with user.home in a
 * temporary folder.
 */
@SuppressWarnings( "nls" )
public class LauncherIT {
	/**
	 * The install.dir system property overrides the default, which is resolved against the test
	 * JVM's working directory.
	 */
	private static final File INSTALL = new File( System.getProperty( "install.dir", "target/jalvelix" ) );

	/**
	 * JUnit makes a new folder for each test; every home and install copy is created inside it.
	 */
	@TempDir
	File _temp;

	private File _home;
	private int _exit;
	private String _console;

	private void run( final File dir, final String... flags ) throws Exception {
		// A fresh home for every run, so files under .jalvelix from an earlier run in the same
		// test (failures runs three times) cannot affect the next.
		_home = Files.createTempDirectory( _temp.toPath(), "home" ).toFile();
		// Uses the java binary of the JVM running the tests, not one found on PATH; jalvelix.jar
		// is resolved against the working directory set below.
		final List<String> command = new ArrayList<>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
			"-Duser.home=" + _home, "-jar", "jalvelix.jar" ) );
		command.addAll( Arrays.asList( flags ) );
		final File console = new File( _home, "console.txt" );
		// Stderr is merged into stdout and both go to a file, so the output keeps its order and
		// the child never blocks on an unread pipe.
		final Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).redirectOutput( console ).start();
		// waitFor returns false if the child is still running after 60 seconds, and the test fails
		// here before exitValue, which throws for a live process.
		assertTrue( process.waitFor( 60, TimeUnit.SECONDS ), "timed out" );
		_exit = process.exitValue();
		// Read only after the process has exited, so the file holds the whole output.
		_console = read( console );
	}

	/**
	 * Decodes as UTF-8 whatever the platform default is.
	 */
	private static String read( final File file ) throws IOException {
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}

	/**
	 * Files.walk lists each folder before its contents, so every parent exists before a file is
	 * copied into it.
	 */
	private File copyInstall() throws IOException {
		final Path to = Files.createTempDirectory( _temp.toPath(), "install" );
		try ( Stream<Path> paths = Files.walk( INSTALL.toPath() ) ) {
			for ( final Path from : (Iterable<Path>) paths::iterator ) {
				// Each entry's path relative to INSTALL is re-rooted under the copy; the root
				// gives an empty path, which maps to the copy folder itself, and createDirectories
				// accepts an existing folder.
				final Path target = to.resolve( INSTALL.toPath().relativize( from ).toString() );
				if ( Files.isDirectory( from ) ) {
					Files.createDirectories( target );
				} else {
					Files.copy( from, target );
				}
			}
		}
		return to.toFile();
	}

	/** Writes a bundle that holds only its manifest; headers are name, value pairs. */
	private static void bundle( final File jar, final String... headers ) throws IOException {
		// The jar gets the file name as its symbolic name, so every generated bundle is distinct;
		// headers come in pairs, e.g. ("Fragment-Host", "no.such.host") adds one header, and an
		// odd count fails on headers[i + 1].
		final Manifest manifest = new Manifest();
		final Attributes main = manifest.getMainAttributes();
		main.put( Attributes.Name.MANIFEST_VERSION, "1.0" );
		main.putValue( "Bundle-ManifestVersion", "2" );
		main.putValue( "Bundle-SymbolicName", jar.getName() );
		for ( int i = 0; i < headers.length; i += 2 ) {
			main.putValue( headers[ i ], headers[ i + 1 ] );
		}
		// Opening and closing the stream writes the manifest as the jar's only entry.
		new JarOutputStream( new FileOutputStream( jar ), manifest ).close();
	}

	@Test
	public void start() throws Exception {
		run( INSTALL );

		assertEquals( 0, _exit, _console );
		assertTrue( _console.contains( "JalveLix SDK 1.0.0 for Linux/Unix." ), _console );
		// The count and bundle IDs 1 to 3 match the shipped install; ID 0 is the OSGi system
		// bundle.
		assertTrue( _console.contains( "Installing 3 OSGi bundle(s)." ), _console );
		// Shows the display task ran on the JVM's main thread.
		assertTrue( _console.contains( "Stand-in display on thread 1 - main" ), _console );
		assertTrue( _console.contains( "Bundle 1: system.api is ACTIVE" ), _console );
		assertTrue( _console.contains( "Bundle 2: com.fasterxml.jackson.core.jackson-core is ACTIVE" ), _console );
		assertTrue( _console.contains( "Bundle 3: vsh://gnu.trove-3.0.3.jar is ACTIVE" ), _console );
		assertTrue( _console.contains( "Stopping OSGi framework for SDK." ), _console );
		// Without -v no debug lines reach the console.
		assertFalse( _console.contains( "[DEBUG]" ), _console );
		// The cache under the temporary home shows the child used the user.home passed to it.
		assertTrue( new File( _home, ".jalvelix/SDK/cache" ).isDirectory() );
	}

	@Test
	public void flags() throws Exception {
		// With these flags the console stays empty and the output, debug lines included, goes to
		// log files under .jalvelix/SDK in the home.
		run( INSTALL, "-v", "-l", "-w" );

		assertEquals( 0, _exit, _console );
		assertEquals( "", _console );
		final File data = new File( _home, ".jalvelix/SDK" );
		final String log = read( new File( data, "stderr.log" ) );
		assertTrue( log.contains( "[DEBUG] SDK - Display thread: 1 - main" ), log );
		assertTrue( log.contains( "Stopping OSGi framework for SDK." ), log );
		assertTrue( new File( data, "stdout.log" ).isFile() );
	}

	@Test
	public void selectsBundleJars() throws Exception {
		// Works on a copy because it adds jars to lib.
		final File install = copyInstall();
		final File lib = new File( install, "lib" );
		// Each name covers one selection case; the checks below expect only tool-linux-x86.jar and
		// plain.jar to be installed.
		for ( final String name : Arrays.asList( "org.slf4j.something.jar", "tool-win32-x86.jar", "tool-linux-x86.jar", "plain.jar", "plain.jar.txt" ) ) {
			bundle( new File( lib, name ) );
		}
		// A folder named like a jar must not be taken as a bundle.
		assertTrue( new File( lib, "folder.jar" ).mkdir() );
		// A fragment whose host does not exist must still be installed but never started.
		bundle( new File( lib, "sdk/fragment.jar" ), "Fragment-Host", "no.such.host" );

		run( install, "-v" );

		assertEquals( 0, _exit, _console );
		assertTrue( _console.contains( ": sdk://tool-linux-x86.jar" ), _console );
		// The newline makes sure the match is plain.jar and not plain.jar.txt.
		assertTrue( _console.contains( ": sdk://plain.jar\n" ), _console );
		for ( final String skipped : Arrays.asList( "org.slf4j", "win32", "plain.jar.txt", "folder.jar" ) ) {
			assertFalse( _console.contains( "sdk://" + skipped ), skipped );
		}
		// The fragment's bundle ID depends on install order, so it is captured and reused in the
		// next two checks.
		final Matcher fragment = Pattern.compile( "Installed OSGi bundle (\\d+): sdk://fragment.jar" ).matcher( _console );
		assertTrue( fragment.find(), _console );
		assertTrue( _console.contains( "Skipped OSGi bundle " + fragment.group( 1 ) + " (is fragment)." ), _console );
		assertFalse( _console.contains( "Started OSGi bundle " + fragment.group( 1 ) + "." ), _console );
	}

	@Test
	public void failures() throws Exception {
		File install = copyInstall();
		// File.delete removes only an empty folder, so this needs lib/sdk to ship empty.
		assertTrue( new File( install, "lib/sdk" ).delete() );
		run( install );
		assertEquals( Command.EXIT_RUNTIME_FAULT, _exit, _console );
		assertTrue( _console.contains( "Failed to locate OSGi bundles" ), _console );

		install = copyInstall();
		// The activator class does not exist, so starting this bundle fails.
		bundle( new File( install, "lib/broken.jar" ), "Bundle-Activator", "no.such.Activator" );
		run( install );
		assertEquals( Command.EXIT_STARTUP_FAULT, _exit, _console );
		assertTrue( _console.contains( "Failed to start OSGi bundle \"sdk://broken.jar\"." ), _console );
		assertTrue( _console.contains( "***WARNING: Cannot start workbench." ), _console );

		install = copyInstall();
		// Overwrites the API bundle with one that has no activator, so no display service is
		// registered and the launcher times out waiting for it.
		bundle( new File( install, "API/system.api_1.0.0.jar" ) );
		run( install );
		assertEquals( Command.EXIT_STARTUP_FAULT, _exit, _console );
		assertTrue( _console.contains( "Timed out waiting to start workbench display on main thread." ), _console );
		assertTrue( _console.contains( "Cannot start workbench (nothing to start)." ), _console );
	}
}
