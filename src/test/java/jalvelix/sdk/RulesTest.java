/*
 * Unit tests for two input rules: LibrarySource refuses a non-jar file and a stream source opens
 * only once, and SDK.toHomeSubfolderPath rejects an empty name or one with a separator.
 */
package jalvelix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvelix.sdk.io.LibrarySource;

@SuppressWarnings( "nls" )
public class RulesTest {
	@TempDir
	File _temp;

	@Test
	public void librarySourceOpensOnlyJarsAndOnlyOnce() throws IOException {
		final File text = new File( _temp, "bundle.txt" );
		assertTrue( text.createNewFile() );
		// The file exists, but a .txt name is refused at construction.
		assertThrows( FileNotFoundException.class, () -> new LibrarySource( text ) );

		// The first open consumes the stream; a second open fails with "No more data.".
		final LibrarySource source = new LibrarySource( new ByteArrayInputStream( new byte[] { 1 } ) );
		source.open().close();
		assertEquals( "No more data.", assertThrows( IOException.class, source::open ).getMessage() );
	}

	@Test
	public void homeSubfolderNameIsOneNonEmptyName() throws IOException {
		// Set before SDK is constructed; the property stays set for the rest of the test JVM.
		System.setProperty( "user.home", _temp.getPath() );
		final SDK sdk = new SDK();

		assertThrows( IllegalArgumentException.class, () -> sdk.toHomeSubfolderPath( "" ) );
		// "a" + separator + "b" spans two path elements, so it is rejected.
		assertThrows( IllegalArgumentException.class, () -> sdk.toHomeSubfolderPath( "a" + File.separator + "b" ) );
	}
}
