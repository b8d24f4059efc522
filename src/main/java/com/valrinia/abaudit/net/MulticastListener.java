/*
 * Listens on a fixed multicast group and port for text announcements. For each one that passes a
 * three-second throttle and a prefix check, it starts a TCPReceiver on the shared executor. run()
 * is a blocking loop meant for its own thread. close() stops it by clearing mRunning and closing
 * the socket, which makes the pending receive throw and leave through the IOException handler.
 * Connection state goes out through MainCntl.connStatus, and receiver progress and running counts
 * through other MainCntl calls.
 */
package com.valrinia.abaudit.net;

import com.valrinia.abaudit.Main;
import com.valrinia.abaudit.MainCntl;
import com.valrinia.abaudit.util.AppLogger;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MulticastListener implements Runnable, Closeable
{
	///	static
	private static final int PORT = 5358;
	private static final String IP = "224.0.0.28";
	
	MulticastSocket mcSocket;
	boolean mRunning = true;
	private long lastBroadcast;
	private static final long TIME_DIFF = 3000;
	
	public MulticastListener()
	{
		MainCntl.connStatus("Scale-ON");
	}
	
	@Override
	public void run()
	{
		try
		{
			InetAddress		mcGroup 	= InetAddress.getByName(IP);
			InetSocketAddress mcSockAddr 	= new InetSocketAddress(mcGroup, PORT);
				mcSocket	= new MulticastSocket(PORT);
				NetworkInterface netIface = getNetworkInterface();
				
				// Without a suitable interface, the socket is closed and the status set off before
				// returning, so no group is joined.
				if(netIface == null)
				{
					AppLogger.getInstance().log("no network interface detected", getClass().getName(), Level.WARNING);
					mcSocket.close();
					MainCntl.connStatus("Scale-OFF");
					return;
				}
				mcSocket.joinGroup(mcSockAddr, netIface);
				
				//	just on connection
				MainCntl.connStatus("Scale-ON");
				
				byte[] msg = new byte[128];
				DatagramPacket in = new DatagramPacket(msg, msg.length);
				
				while(mRunning)
				{
					// receive() shrinks the packet length to each datagram's size, so resetting it
					// keeps a short datagram from truncating the next one; bytes beyond 128 are
					// dropped.
					in.setLength(msg.length);
					mcSocket.receive(in);
					// Only the received bytes are decoded, and trim strips surrounding whitespace
					// before the prefix test.
					launchTCPReceiver(new String(msg, 0, in.getLength()).trim());
				}

				// Reached only when the loop sees mRunning false after a receive has returned
				// normally.
				mcSocket.leaveGroup(mcSockAddr, netIface);				
		}
		
		catch(UnknownHostException ex)
		{
			//	on connection just in case we get this
			MainCntl.connStatus("Scale-ON");
			AppLogger.getInstance().log(ex.getMessage(), getClass().getName(), Level.SEVERE);
		}
		
		catch(IOException ex)
		{
			MainCntl.connStatus("Scale-OFF");
			AppLogger.getInstance().log(ex.getMessage(), getClass().getName(), Level.SEVERE);
		}
				
	}
	

	@Override
	public void close() throws IOException
	{
		mRunning = false;
		if(mcSocket != null) mcSocket.close();
	}

	private NetworkInterface getNetworkInterface()
	{
		try
		{
			// Returns the first interface, in enumeration order, that holds an address which is
			// neither loopback nor link-local and whose text form contains a dot (an IPv4-style
			// address). Returns null if there is none or if enumeration fails.
			for (Iterator<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces().asIterator(); interfaces.hasNext();) 
			{
				NetworkInterface networkInterface = interfaces.next();
			    for (Iterator<InetAddress> iAddresses = networkInterface.getInetAddresses().asIterator(); iAddresses.hasNext();) 
			    {
					InetAddress inetAddress = iAddresses.next();
					if(!inetAddress.isLoopbackAddress())
						if(!inetAddress.isLinkLocalAddress())
							if(inetAddress.getHostAddress().contains("."))
								return networkInterface;
				}
			}
		}
		
		catch (SocketException ex) 
		{
			Logger.getLogger(MulticastListener.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return null;
	}

	private void launchTCPReceiver(String msg)
	{
		//	do not react unless 3 sec apart
		long curr = System.currentTimeMillis();
		
		// The throttle is checked before the prefix, but only an accepted message moves
		// lastBroadcast: with lastBroadcast at 10000 ms, a message at 12500 is dropped and one at
		// 13000 is handled.
		if(curr - lastBroadcast < TIME_DIFF) return;
		
		//	do not respond unless correct broadcast
		if(!msg.startsWith("absuite")) return;
		
		// Set before parsing, so a malformed announcement still blocks new ones for three seconds.
		lastBroadcast = curr;
				
		try
		{
			TCPReceiver rxTask = new TCPReceiver(msg);
			
			// A progress of 0.423 is shown as "42%".
			rxTask.progressProperty().addListener(pl -> MainCntl.searchFeedback(String.format("%.0f%%", rxTask.getProgress() * 100)));
			rxTask.setOnCancelled(cl -> {MainCntl.runningDown();MainCntl.searchFeedback("");});
			rxTask.setOnFailed(fl -> {MainCntl.runningDown();MainCntl.searchFeedback("");});
			rxTask.setOnSucceeded(sl -> {MainCntl.runningDown();MainCntl.searchFeedback("");});
			
			// Paired with the runningDown calls in the cancelled, failed and succeeded handlers.
			MainCntl.runningUp();
			
			Main.EXECUTOR_SERVICE.execute(rxTask);
		}
		
		catch (Exception ex)
		{
			Logger.getLogger(MulticastListener.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
}
