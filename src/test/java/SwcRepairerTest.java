/*
 * Tests the SWC repair tool, which rebuilds a ZIP-format SWC by filling its empty entries from
 * same-named entries in the archives of a dependency folder. Archives are built on the fly in a
 * temporary folder. The tool is run both in-process through main and in a separate JVM, then entry
 * contents, the log file, the leftover temp file and exit codes are checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwcRepairerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// writes a ZIP of name, content pairs
	static File zip( File f, String... entries ) throws IOException
	{
		try( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( f ) ) ) {
			// Varargs are read as name, content pairs, so an odd count fails on the missing
			// content.
			for( int i = 0; i < entries.length; i += 2 ) {
				zos.putNextEntry( new ZipEntry( entries[i] ) );
				// An empty content string yields a zero-length entry, the kind the repairer treats
				// as broken.
				zos.write( entries[i + 1].getBytes() );
				zos.closeEntry();
			}
		}
		return f;
	}

	static byte[] read( ZipFile zf, String name ) throws IOException
	{
		return zf.getInputStream( zf.getEntry( name ) ).readAllBytes();
	}

	@Test
	public void repairsEmptyEntriesFromDependencies() throws Exception
	{
		File deps = tmp.newFolder( "deps" );
		zip( new File( deps, "other.swc" ), "z.swf", "zzz" );
		zip( new File( deps, "good.swc" ), "b.swf", "fixed" );
		// The upper-case extension still yields main.log, so the extension match ignores case;
		// c.swf has no donor in deps and is expected to be dropped.
		File swc = zip( tmp.newFile( "main.SWC" ), "a.swf", "keep", "b.swf", "", "c.swf", "" );

		SwcRepairer.main( new String[] { swc.getPath(), deps.getPath() } );

		try( ZipFile zf = new ZipFile( swc ) ) {
			assertArrayEquals( "keep".getBytes(), read( zf, "a.swf" ) );
			assertArrayEquals( "fixed".getBytes(), read( zf, "b.swf" ) );
			assertNull( zf.getEntry( "c.swf" ) );
		}
		String log = Files.readString( new File( tmp.getRoot(), "main.log" ).toPath() );
		assertTrue( log, log.contains( "b.swf: repaired" ) );
		assertFalse( new File( swc.getPath() + ".tmp.zip" ).exists() );

		// an entry that can't be read stops the run and leaves the SWC as it was
		File bad = zip( tmp.newFile( "bad.swc" ), "a.swf", "keepkeep", "b.swf", "" );
		try( RandomAccessFile raf = new RandomAccessFile( bad, "rw" ) ) {
			raf.seek( 35 ); // first byte of a.swf's deflated data, after its 30-byte header and name
			// 0xFF sets the deflate block type to the reserved value, so inflating a.swf must
			// fail.
			raf.write( 0xFF );
		}
		byte[] before = Files.readAllBytes( bad.toPath() );
		assertThrows( IOException.class, () -> SwcRepairer.main( new String[] { bad.getPath(), deps.getPath() } ) );
		assertArrayEquals( before, Files.readAllBytes( bad.toPath() ) );
	}

	static Process run( String... args ) throws IOException, InterruptedException
	{
		// Four fixed slots hold the launcher, -cp, the class path and the main class, and the
		// arguments follow.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty( "java.home" ) + "/bin/java";
		cmd[1] = "-cp";
		// Resolved against the working directory, so the test must run where the compiled classes
		// sit under target/classes.
		cmd[2] = new File( "target/classes" ).getAbsolutePath();
		cmd[3] = "SwcRepairer";
		System.arraycopy( args, 0, cmd, 4, args.length );
		Process p = new ProcessBuilder( cmd ).start();
		// Waiting first keeps exitValue from throwing while the process still runs.
		p.waitFor();
		return p;
	}

	@Test
	public void exitsOneOnBadArguments() throws Exception
	{
		Process p = run();
		assertEquals( 1, p.exitValue() );
		assertTrue( new String( p.getErrorStream().readAllBytes() ).contains( "Usage:" ) );

		// a name without ".swc" gets ".log" appended
		File archive = zip( tmp.newFile( "lib.zip" ), "a.swf", "keep" );
		p = run( archive.getPath(), archive.getPath() );
		assertEquals( 1, p.exitValue() );
		assertTrue( new String( p.getErrorStream().readAllBytes() ).contains( "Second argument must be a directory" ) );
		// The log is written even though the arguments are rejected.
		assertTrue( new File( archive.getPath() + ".log" ).exists() );
	}
}
