package com.evlarix.kdsmart.db;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.collections15.Transformer;

public class FileUtility {

	/**
	 * Create a file containing msg, throwing a FileNotFoundException if it cannot be created.
	 * @throws FileNotFoundException 
	 */
	public static void touchFile(File file, String msg) throws FileNotFoundException {
		// PrintStream creates the file or truncates an existing one.
		PrintStream ps = new PrintStream(file);
		ps.println(msg);
		ps.close();
	}
	
	/**
	 * Returns file unchanged if it does not exist. Otherwise returns the first free name counting
	 * from 2, e.g. "data.csv" gives "data(2).csv", then "data(3).csv".
	 */
	public static File constructOutputFileWithoutOverwriting(File file) {
		File outfile = file;
		
		if (outfile.exists()) {
			File dir = outfile.getParentFile();
			String filename = outfile.getName();
			
			String basename = filename;
			String sfx = "";
			int pos = filename.lastIndexOf('.');
			// pos > 0 keeps a leading-dot name like ".profile" whole, with no suffix split off.
			if (pos > 0) {
				basename = filename.substring(0,pos);
				sfx      = filename.substring(pos);
			}

			int unique = 1;
			while (outfile.exists()) {
				outfile = new File(dir, basename + "(" + (++unique) + ")" + sfx);
			}
		}
		return outfile;
	}
	
	/**
	 * Read each line of file passing it to the lineConsumer.  The lineConsumer returns true to continue reading.
	 * @return negative value means the lineConsumer requested the cancelling of the reading;
	 * its magnitude is the number of lines read, including the line on which the lineConsumer returned false.
	 * Zero means the file was empty.
	 * Otherwise the value is the number of lines read.
	 * @throws IOException
	 */
	public static int readLines(File file,
			Transformer<String,Boolean> lineConsumer) throws IOException {
		int[] count = new int[1];
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while (null != (line = br.readLine())) {
				++count[0];
				Boolean cont = lineConsumer.transform(line);
				// A null answer from lineConsumer stops reading, just like false.
				if (cont == null || ! cont.booleanValue()) {
					return -count[0];
				}
			}
		}
		finally {
			// Runs on early return and on exceptions, so the reader is always closed.
			closeQuietly(br,null);
		}
		return count[0];
	}
	
	/**
	 * Get just the first line of the File (or null if empty)
	 * @throws IOException
	 */
	public static String readFirstLine(File file) throws IOException {
		final String[] lines = new String[1];
		Transformer<String,Boolean> lineConsumer = new Transformer<String,Boolean>() {
			@Override
			public Boolean transform(String line) {
				lines[0] = line;
				// Stopping at once means readLines returns -1 for a non-empty file. That is
				// ignored here.
				return Boolean.FALSE;
			}};
			
		readLines(file, lineConsumer);
		
		return lines[0]; // possibly null
	}
	

	/**
	 * Close with no Exception.
	 */
	public static void closeQuietly(Reader r, Writer w) {
		if (r != null) {
			try { r.close(); } 
			catch (IOException e) { }
		}
		if (w != null) {
			try { w.close(); } 
			catch (IOException e) { }
		}
	}

	/**
	 * Close with no exceptions.
	 */
	public static void closeQuietly(InputStream is, OutputStream os) {
		if (is!=null) {
			try { is.close(); } 
			catch (IOException e) {  }
		}
		if (os!=null) {
			try { os.close(); } 
			catch (IOException e) { }
		}
	}

	public static void copyFile(File fromFile, File toFile) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;
	   
	    try{
	        inStream = new FileInputStream(fromFile);
	        outStream = new FileOutputStream(toFile);
	        
	    	byte[] buffer = new byte[1024];
	    	         
	        int len;

	        while ((len = inStream.read(buffer)) > 0){
	        	outStream.write(buffer, 0, len);
	        }
	    }
	    finally {
			// Close failures are swallowed. Read and write errors still propagate.
			closeQuietly(inStream,outStream);
	    }

	}
	
	/**
	 * Parse a CSV line. Manages commas in quoted items correctly
	 * 
	 * @return the fields of the line, or an empty array if none could be read
	 */
	public static String[] splitCommaSeparatedLine(String csvLine) {
		String[] result = null;

		// Only the first CSV record is returned. A quoted field may span several physical lines.
		CSVReader rdr = new CSVReader(new StringReader(csvLine));
		try {
			result = rdr.readNext();
		} 
		catch (IOException e) {
			/* ignore */
		}
		finally {
			try {
				rdr.close();
			} catch (IOException e) { }
		}
		
		// Empty input or a read error gives an empty array, never null.
		return result != null ? result : new String[0];
	}
	
	/**
	 * Counts CSV records, not physical lines: a quoted field holding newlines counts once. Closing
	 * the reader also closes input.
	 */
	public static int getCsvLineCount(InputStream input)
	throws IOException {
	    int result = 0;
	    CSVReader reader = new CSVReader(new InputStreamReader(input));
	    try {
	        while (null != reader.readNext()) {
	            ++result;
	        }
	    }
	    finally {
	    	try {
		        reader.close();
	    	} catch (IOException e) { }
	    }
	    
	    return result;
	}
	
	public static void copy(File file, OutputStream os, boolean closeOutput) 
	throws IOException {
		InputStream is = new FileInputStream(file);
		byte[] buf = new byte[4096];
		try {
			int nb;
			while (-1 != (nb = is.read(buf))) {
				os.write(buf, 0, nb);
			}
		} finally {
			// The input file is always closed. os is left open unless closeOutput, so the caller
			// can keep writing.
			closeQuietly(is, closeOutput ? os : null);
		}
		
	}
}
