package telraRia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/*
*	Description: Joins files into one.
*
*/

public class IOCopier {

	/**
	 * Writes the sources one after another into dest; a source that does not exist is passed
	 * over.
	 * @param dest - file to write
	 * @param sources - files to join, in order
	 * @throws IOException
	 */
	public static void joinFiles( File dest, File[] sources ) throws IOException {
		try ( OutputStream out = new FileOutputStream( dest ) ) {
			for( File source : sources ) {
				if( source.exists() ) {
					Files.copy( source.toPath(), out );
				}
			}
		}
	}
}
