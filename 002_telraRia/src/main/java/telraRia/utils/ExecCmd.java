package telraRia.utils;

/*
*	Description: Class to execute the shell commands and returns output. 
*
*/

public class ExecCmd {

	private String command = null;

	/**
	 * Constructor
	 * @param _command - shell command to execute
	 */
	public ExecCmd( String _command ) {
		// Runtime.exec splits this on whitespace and runs it without a shell, so pipes,
		// redirection and quoting are not interpreted.
		this.command = _command;
	}

	/**
	 * This method executes the given unix command
	 * @return output buffer as a string
	 * @throws Exception 
	 */
	public String executeCommand() throws Exception{

		// each of these StringBuffer will store the output from the different streams
		StringBuffer outBuf = new StringBuffer();
		// Both streams are read before waitFor, since a child blocked on a full pipe never exits;
		// only standard output is returned.
		StringBuffer errBuf = new StringBuffer();

		// execute the command given
		try {
			// execute command
			Process p = Runtime.getRuntime().exec( this.command );

			// create Streams for the Standard Error and Output
			StreamGobbler errorGobbler = 
						new StreamGobbler( p.getErrorStream(), errBuf);
			StreamGobbler outputGobbler = 
						new StreamGobbler( p.getInputStream(), outBuf);

			// start processing the Error Stream
			errorGobbler.start();

			// start processing the Output Stream
			outputGobbler.start();

			// Wait for the process p to finish, and for both streams to be read to their end.
			p.waitFor();
			errorGobbler.join();
			outputGobbler.join();
			
		} catch( Exception e ) {
			throw e;
		}
		
		// return the output buffer
		return outBuf.toString();

	}
}
