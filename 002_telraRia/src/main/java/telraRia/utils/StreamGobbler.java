package telraRia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/*
*	Description: Thread that reads a stream to its end into a buffer.
*
*/

public class StreamGobbler extends Thread {

	private InputStream is = null;
	private StringBuffer buf = null;

	/**
	 * Constructor
	 * @param _is - stream to read
	 * @param _buf - buffer that receives everything read
	 */
	public StreamGobbler( InputStream _is, StringBuffer _buf ) {
		this.is = _is;
		this.buf = _buf;
	}

	@Override
	public void run() {
		char[] chunk = new char[8192];
		try ( Reader in = new InputStreamReader( this.is ) ) {
			int n;
			while( ( n = in.read( chunk ) ) != -1 ) {
				this.buf.append( chunk, 0, n );
			}
		} catch( IOException e ) {
			System.err.println( e.getMessage() );
		}
	}
}
