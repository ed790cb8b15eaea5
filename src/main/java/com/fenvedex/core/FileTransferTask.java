package com.fenvedex.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A tool task that reports its progress and result to a connected client.
 */
public final class FileTransferTask extends ToolTask
{
	// The connection handler of the client:
	final StoreHandler holder;

	/**
	 * Creates the task for the specified connection handler.
	 */
	FileTransferTask(final StoreHandler holder)
	{
		this.holder = holder;
	}

	/**
	 * Returns the file of the user store.
	 */
	@Override
	public FilePath getFile()
	{
		return this.holder.getFile();
	}

	/**
	 * Runs the task and sends its result to the client, if connected.
	 */
	@Override
	public void run()
	{
		// The finally block always reports to a connected client and calls finishTask, even if the
		// task throws.
		try {
			super.run();
		}
		finally {
			if (this.holder.getConnection() != null) {
				// Only the listed statuses send anything. Any other status sends nothing.
				switch (getStatus()) {
					case -1:
						synchronized (this.holder) { this.holder.handleError(34, getError()); }
						break;
					case 2:
						this.holder.sendMessage(0, 0);
						break;
					case 3:
						this.holder.sendMessage(1, 0);
						break;

					default:
				}
			}

			this.holder.finishTask();
		}
	}
	
	/**
	 * Reports the specified message to the client socket.
	 */
	@Override
	public void report(final String message)
	{
		synchronized (this.holder) { // one message at a time on the connection
		this.holder.beginMessage(2, 0);
		
		final RQW writer = this.holder.getWriter();
		writer.writeString(message);

		this.holder.endMessage();
		}
	}
	
	/**
	 * Reports the specified message to the client socket and moves to the next line.
	 */
	@Override
	public void reportLine(final String message)
	{
		report(message + StringUtil.NEWLINE);
	}
	
	/**
	 * Transfers the specified file to the remote client and reports 
	 * on each 20 MB using a '.' label.
	 */
	@Override
	public void transferFile(final Tool tool, final String destinationPath, final String folderName, final FilePath file) throws IOException
	{	
		// Each 64 KB read becomes one message carrying the destination path, the folder name and
		// only the r bytes actually read.
		final byte[] data = new byte[64 * 1024];
		long downloaded = 0;
		long lastStep = 0;
		final long fileSize = file.length();	

		final InputStream in = new FileInputStream(file.getPath());

		try {
			int r;
			
			while ((r = in.read(data)) != -1) {
				synchronized (this.holder) {
				this.holder.beginMessage(6, 0);
				
				final RQW writer = this.holder.getWriter();
				writer.writeString(destinationPath);			
				writer.writeString(folderName);
				writer.writeBytes(java.util.Arrays.copyOf(data, r));
				
				this.holder.endMessage();
				}
				
				downloaded += r;

				tool.reportProgress();

				// one step per 20 MB
				final long step = downloaded / 20971520L;
				
				if (step > lastStep) {
					report(".");
					
					// Every 50 dots, which is 1000 MB, the running total is printed on its own
					// line.
					if (step % 50 == 0) {
						reportLine(" " + StringUtil.formatNumber(downloaded));
					}
					
					lastStep = step;
				}
			}

			// The summary uses the size read before the transfer, not the bytes actually sent.
			reportLine(" " + StringUtil.formatNumber(fileSize) + " transfered.");
		}
		finally {
			in.close();
		}
	}
}
