/*
 * Downloads one database file announced by a multicast message and hands it to
 * DataIO.importAuditDB. It runs as a JavaFX Task so progress and messages reach the UI. The
 * constructor parses the announcement; call() connects, copies exactly the announced byte count
 * into a temp file, then imports it.
 */
package com.valrinia.abaudit.net;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.persistence.DataIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import javafx.concurrent.Task;

public class TCPReceiver extends Task<Boolean>
{
	private final String INPROPER_INPUT = "INPROPER_INPUT";
	
	private final String IP;
	private final int PORT;
	private final int FILE_BYTES;
	
	ByteBuffer FILE_BUFFER;
	byte[] buffer = new byte[8192];
	
	public TCPReceiver(String msg) throws Exception
	{
		// Expects colon-separated fields with host, port and byte count at indexes 1 to 3, as in
		// "absuite:<host>:<port>:<bytes>"; a non-numeric or negative size throws.
		String[] parts = msg.split(":");
		
		try
		{
			IP = parts[1];
			PORT = Integer.parseInt(parts[2]);
			FILE_BYTES = Integer.parseInt(parts[3]);
			
			if(FILE_BYTES < 0)
			{
				updateMessage(INPROPER_INPUT);
				throw new Exception(INPROPER_INPUT);
			}
		}
		
		catch(NumberFormatException ex)
		{
			updateMessage(INPROPER_INPUT);
			throw new Exception(INPROPER_INPUT);
		}
	}
	
	@Override
	protected Boolean call() throws Exception
	{
		//	read timeout of 2 sec
		try(Socket s = new Socket(IP, PORT); InputStream is = s.getInputStream();)
		{
			// Set after the socket connects, so it bounds each read to two seconds but not the
			// connect itself; a read timeout throws and fails the task.
			s.setSoTimeout(2000);
			
			//	create temp file, write all bytes, and import DB
			File fileDB = new File(Constants.DIR_TMP + "/" + System.currentTimeMillis() + ".db");
				fileDB.deleteOnExit();
			
			try(FileOutputStream fos = new FileOutputStream(fileDB))
			{
				long received = 0;
				
				while(received != FILE_BYTES)
				{
					// Never asks for more than remains, so bytes past the announced size are not
					// read; a size of 0 skips the loop and imports an empty file.
					int bytesRead = is.read(buffer, 0, (int)Math.min(buffer.length, FILE_BYTES - received));
					
					// read returns -1 at end of stream, and it is never asked for zero bytes
					// because the loop exits once received equals the size.
					if(bytesRead < 1)
					{
						updateMessage("Connection Closed");
						return false;
					}
					
					fos.write(buffer, 0, bytesRead);
					received += bytesRead;
					updateProgress(received, FILE_BYTES);
				}
			}
			
			DataIO.importAuditDB(fileDB);
		}		
		
		return true;
	}

	
	
}
