package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * File Utilities class.
 * 
 *
 */
public class FileUtil2 {
	
	/** type of OS **/
	private static boolean isWindows = false;
	private static boolean isLinux = false;
	private static boolean isMac = false;
	//keeps track of the system environment variables
	private static HashMap<String, String> envVariables = new HashMap<String, String>();
	
	static {
		// Read once at class load; an OS that is not Windows, Mac or Linux leaves all flags false
		// and the environment map empty.
		String os = System.getProperty("os.name");
		if(os.startsWith("Windows")) {
			isWindows = true;
		} else if(os.startsWith("Mac")) {
			isMac = true;
		} else 	if(os.startsWith("Linux")) {
			isLinux = true;
		}
		
		//read the OS environment variables
		try {
			// A failure only prints; the class still loads, with whatever variables were read.
			loadEnvironment();
		} catch (Exception e) {
			e.printStackTrace();
            System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Read the OS environment variables
	 * @throws IOException
	 */
	private static void loadEnvironment()
	throws IOException {
        String command = "";
		if(isLinux) {
			command = "sh -c env";
		} else 	if(isMac) {
			command = "sh -c env";
		} else 	if(isWindows) {
			command = "cmd.exe /c set";
		} else {
            return;
		}
		
		// Starts a child process; the loop below reads its output to the end.
		Process process = Runtime.getRuntime().exec(command);
		
        InputStreamReader isr       = new InputStreamReader(process.getInputStream());
		BufferedReader br           = new BufferedReader(isr);
        
        String line;
		do {
		    line = br.readLine();

            if(line != null) {
                // Only the text between the first and second '=' becomes the value, so "A=b=c"
                // stores "b"; a line like "A=" has no value token and is dropped.
                StringTokenizer st = new StringTokenizer(line, "=");
                if(st.hasMoreTokens()) {
                    String k = st.nextToken();
                    if(st.hasMoreTokens()) {
                        String v = st.nextToken();
						if(isWindows) {
							// Windows variable names are case-insensitive, so keys are stored
							// upper-cased.
							envVariables.put(k.toUpperCase(), v);
						} else {
							envVariables.put(k, v);
						}
                    }
                }
            }
        } while(line != null);
        br.close();
        // The output has been read to its end; this also closes the process's other streams.
        process.destroy();
	}
	
	/**
	 * Returns true if the path is relative; false if absolute
	 * @param path
	 * @return boolean
	 */
    public static boolean isRelativePath(String path) {
    	if(path == null) {
    		// null counts as not relative.
    		return false;
    	}
    	return !new File(path).isAbsolute();
    }
    
    /**
     * Returns the file extension if it exists. An extension is characters 
     * preceded by a period '.'
     * @param path
     * @return String 
     */
    public static String getFileExtension(String path) {
    	if(path == null) {
    		return null;
    	}
    	
    	//get the last index which will be a position of '.'
    	int lastIndex = path.length()-1;
    	// Scans back over letters and digits; the first other character must be '.', e.g.
    	// "a/b.txt" gives ".txt", "a.tar.gz" gives ".gz", "a.b-c" and "file" give null, and
    	// "file." gives ".".
    	while(lastIndex >= 0) {
    		char c = path.charAt(lastIndex);
    		// check if it is a valid file extension sequence and if they match
    		if(Character.isLetter(c) || Character.isDigit(c)) {
    			lastIndex--;
    		} else {
    			if(path.charAt(lastIndex) == '.') {
    				return path.substring(lastIndex);
        		} else {
                    return null;
                }
    		}
    	}
		return null;
    }
    
    
    /**
     * Returns to truncated filename without the extension
     * @param path
     * @return String or null
     */
    public static String stripFileExtension(String path) {
    	if(path == null) {
    		return null;
    	}
    	
    	String ext = getFileExtension(path);
    	if(ext == null) {
    		return path;
    	}
    	
    	// The extension was taken from the end of the path, so its last occurrence is that one.
    	int lastIndex = path.lastIndexOf(ext);
    	
        /**
         * If the path is similar to ".ext" there is nothing to strip
         */
        if(lastIndex == 0) {
    		return path;
    	}
    	// A name that is only an extension after a separator, e.g. "dir/.profile", is kept whole.
    	if(path.charAt(lastIndex-1) == '/') {
    		return path;
    	}
    	if(path.charAt(lastIndex-1) == '\\') {
    		return path;
    	}
        return path.substring(0, lastIndex);
    }
    
    /**
     * Check if the path contains any invalid characters (only on Windows). 
     *
     * Returns 'true' if none of these invalid characters are found.
     * No parsing of the actual path string is done.
     * @param path
     * @param invalidChar receives the invalid characters that were found
     * @return boolean
     */
    public static boolean isValidPathCharacters(String path, StringBuilder invalidChar) {
    	// Without a buffer the found characters are collected locally and only the result is
    	// returned. A buffer passed in must be empty, since any content in it makes the result
    	// false.
    	if(invalidChar == null) {
    		invalidChar = new StringBuilder();
    	}
    	boolean result = true;
    	String os = System.getProperty("os.name");
    	// Only Windows is checked; every other OS returns true.
    	if(os.startsWith("Windows")) {
            if(path.indexOf("<") != -1) {
            	invalidChar.append("< ");
            }
    		if(path.indexOf(">") != -1) {
            	invalidChar.append("> ");
            }
    		if(path.indexOf("?") != -1) {
            	invalidChar.append("? ");
            }
    		if(path.indexOf("\"") != -1) {
            	invalidChar.append("\" ");
            }
    		/**
    		 * A drive is indicated with a colon ":". It is illegal
    		 * to have a colon ":" elsewhere in a Windows file path.
    		 */
            
    		if(isRelativePath(path)) {
    			if(path.indexOf(":") > -1) {
            		invalidChar.append(": ");
            	}
    		} else if(path.lastIndexOf(":") > 2) {
        		invalidChar.append(": ");
        	}
    		if(path.indexOf("|") != -1) {
            	invalidChar.append("| ");
            }
    		if(path.indexOf("*") != -1) {
            	invalidChar.append("* ");
            }
    		if(path.indexOf("\u0080") != -1) {
            	invalidChar.append("\u0080 ");
            }
    		if(path.indexOf("&") != -1) {
            	invalidChar.append("& ");
            }
    		if(path.indexOf("@") != -1) {
            	invalidChar.append("@ ");
            }
    		
    		if(invalidChar.length() > 0) result = false;
    	}
        return result;
    }
    
    /**
     * Check if the length of the name of the file is within legal
     * lengths - less than 255. It does not check if the path length
     * is more than 255.
     * Assume null path is invalid.
     * @param path
     * @return boolean
     */
    public static boolean isFileNameLengthOk(String path) {
    	if(path == null) {
    		return false;
    	}
    	
    	String fileName = new File(path).getName();
    	// Only the last path component is measured, and it must be under 255 characters, so 254 is
    	// the most allowed.
    	return fileName.length() < 255;
    }
    
    /**
     * Checks if the extension is a signature file
     * @param fileName
     * @return boolean
     */
    public static boolean isSignatureFile(String fileName) {
    	String file = null;
    	if(StringUtil.isEmpty(fileName)) {
    		return false;
    	}
    	// Lower-cased first, so e.g. "DOC.P7S" also counts.
    	file = fileName.toLowerCase();
    	return 	file.endsWith(".pkcs7")||
    			file.endsWith(".p7")||
    			file.endsWith(".p7s")||
    			file.endsWith(".p7m")||
    			file.endsWith(".pk7")||
    			file.endsWith(".cms")||
    			file.endsWith(".ads");
    }
    
    /**
     * Writes the bytes to the file, replacing what it held
     * @param file
     * @param data
     * @throws IOException
     */
    public static void writeFile(File file, byte[] data) throws IOException {
    	write(file, data, false);
    }
    
    /**
     * Appends the bytes to the file
     * @param file
     * @param data
     * @throws IOException
     */
    public static void writeDebugFile(File file, byte[] data) throws IOException {
    	write(file, data, true);
    }
    
    private static void write(File file, byte[] data, boolean append) throws IOException {
    	FileOutputStream out = new FileOutputStream(file, append);
    	try {
    		out.write(data);
    	} finally {
    		out.close();
    	}
    }
}
