/*
 * File-system helpers. touchDirs creates the log and temp directories. loadProperties and
 * storeProperties round-trip application settings through the JVM system properties. writeTextFile
 * overwrites a text file. The property and text methods log their I/O errors rather than throw
 * them.
 */
package com.valrinia.abaudit.persistence;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.util.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;

public class FileIO
{
	/**
	 * ensure data directories
	 * @throws IOException
	 */
	public static void touchDirs() throws IOException
	{
		Path logDir = Paths.get(Constants.DIR_LOG);
		Path tmpDir = Paths.get(Constants.DIR_TMP);
		
		// createDirectories also creates missing parents and does nothing when the directory
		// already exists.
		Files.createDirectories(logDir);
		Files.createDirectories(tmpDir);
	}
	
	public static void loadProperties()
	{
		Properties prop = new Properties();
		
		// A missing file leaves system properties unchanged; a read error is logged and any
		// entries already loaded are still merged.
		if(new File(Constants.FILE_PROP).exists())
		{
			try (FileInputStream input = new FileInputStream(Constants.FILE_PROP))
			{
				prop.load(input);
			}
			
			catch (IOException ex)
			{
				AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.WARNING);
			}
		}

		// Values from the file replace system properties of the same name.
		System.getProperties().putAll(prop);
	}
	
	public static void storeProperties()
	{
		// Opening the stream empties the file before the properties are collected.
		try (FileOutputStream output = new FileOutputStream(Constants.FILE_PROP))
		{
			Properties prop = new Properties();
			
			// Only names starting with "aba" are saved, so a setting must use that prefix to
			// survive a restart.
			System.getProperties().stringPropertyNames().stream()
									.filter(s -> s.startsWith("aba"))
			                        .forEachOrdered(s -> prop.setProperty(s, System.getProperty(s)));
			
			prop.store(output, "");
		}
		
		catch (Exception ex)
		{
			AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.WARNING);
		}
	}
	
	public static boolean writeTextFile(String payload, File target)
	{
		try
		{
			// Replaces any existing content; the method returns false, after logging, if writing
			// fails.
			Files.writeString(target.toPath(), payload, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			return true;
		}
		
		catch (IOException ex)
		{
			AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.SEVERE);
		}
		
		return false;
	}
}
