/*
 * Rebuilds a SWC archive by copying its entries into a temporary zip, replacing each entry whose
 * recorded size is zero with a same-named entry found in the archives of a dependency directory.
 * main opens the SWC, opens the log, lists the directory and walks the entries, calling
 * findGoodVersion for empty ones and copyEntry for the rest. Progress goes to standard error and
 * to the shared static log, which main opens before either helper runs. Finally the original file
 * is deleted and the temporary zip is renamed over it.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SwcRepairer
{
	/**
	 * Default dependency directory, replaced by the second argument when one is given.
	 */
	public static String dirName = "c:\\Program files\\Macromedia\\Flash MX 2004\\en\\First Run\\Components\\Flex Components";
	public static FileWriter log;
	
	
	/**
	 * Reads the whole entry into memory, sized by available(), then writes it under a new entry
	 * with the same name, size and time.
	 */
	public static void copyEntry( ZipFile zf, ZipEntry ze, ZipOutputStream zos )
			throws IOException
	{
		InputStream is = zf.getInputStream( ze );
		int size = is.available();
		byte[] data = new byte[size];
		// read may return fewer bytes than asked for, so it loops until the buffer is full.
		for( int i = 0; i < size; )
			i += is.read( data, i, size - i );
		is.close();
		
		ZipEntry ze2 = new ZipEntry( ze.getName() );
		ze2.setSize( size );
		ze2.setTime( ze.getTime() );
		
		zos.putNextEntry( ze2 );
		
		zos.write( data, 0, size );
		
		zos.closeEntry();
	}
	
	/**
	 * The first file holding an entry of the same name supplies the copy and ends the search, and
	 * false is returned either way.
	 */
	public static boolean findGoodVersion( File[] files, ZipEntry ze,ZipOutputStream zos )
			throws IOException
	{
		for( int fIndex = 0; fIndex < files.length; fIndex++ ) {
			System.err.println( "   looking in " + files[fIndex].getName() );
			log.write( "   looking in "  + files[fIndex].getName() + "\n" );
			
			ZipFile zf = new ZipFile( files[fIndex].getAbsolutePath() );
			ZipEntry ze2 = zf.getEntry( ze.getName() );
			if( ze2 != null ) {
				copyEntry( zf, ze2, zos );
				zf.close();
				System.err.println( ze.getName() + ": repaired" );
				log.write( ze.getName() + ": repaired\n" );
                return false;
			}
			zf.close();
		}

        return false;
	}
	
	public static void main( String[] args )  throws IOException
	{
		if( args.length == 0 )  {
			System.err.println( "Usage: java tools.SwfRepairer main.swc dependency-directory" );
			System.err.println( "       if dependency-directory not specified, assumes:" );
			System.err.println( "       " + dirName );
			System.exit( 1 );
		}
		
		ZipFile zf = new ZipFile( args[0] );
		if( zf == null ) {
			System.err.println( "first argument must be a SWC file" );
			System.exit( 1 );
		}
		
		String logName = args[0];
		// The match ignores case, so "lib.SWC" gives "lib.log", and a name without the suffix just
		// gets ".log" appended.
		int dotLoc = logName.toUpperCase().lastIndexOf( ".SWC" );
		if( dotLoc != -1 )
			logName = logName.substring( 0, dotLoc );
		logName += ".log";
		
		log = new FileWriter( logName );

		if( args.length > 1 )
			dirName = args[1];
		
		// list all dependent SWC files
		File dir = new File( dirName );
		File[] files;
		if( dir.isDirectory() )
			files = dir.listFiles();
		else {
			// Assigned only so that Java sees files as definitely set after this branch.
			files = new File[1];
			System.err.println( "Second argument must be a directory" );
			System.exit( 1 );
		}		
		
		String tempName = args[0] + ".tmp.zip";
		FileOutputStream fos = new FileOutputStream( tempName );
		ZipOutputStream zos = new ZipOutputStream( fos );			
		
		// check the swc
		for( Enumeration e = zf.entries(); e.hasMoreElements(); ) {
			ZipEntry ze = (ZipEntry)e.nextElement();
			
			boolean entryOK = true;
			
			// Zero size marks an entry for repair, while -1 (size unknown) passes as OK.
			if( ze.getSize() == 0 ) {
				// an empty entry needs repair
				System.err.println( ze.getName() + ": needs repair..." );
				log.write( ze.getName() + ": needs repair...\n" );
				
				// A false result skips the copy below, so an empty entry is written only if a
				// dependency supplied it.
				entryOK = findGoodVersion( files, ze, zos );
			}
			
			if( entryOK ) {
				System.err.println( ze.getName() + ": OK" );
				log.write( ze.getName() + ": OK\n" );
				
				copyEntry( zf, ze, zos );
			}
		}

		// Both archives are closed before the delete and the rename, whose results go unchecked.
		zos.close();
		zf.close();
		
		// switch the new in place of the old
		File oldFile = new File( args[0] );
		oldFile.delete();
		File tempFile = new File( tempName );
		tempFile.renameTo( oldFile );

		System.err.println( "SWCRepair completed" );
		log.write( "SWCRepair completed\n" );
		
		log.close();
	}
}
