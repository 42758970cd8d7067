package com.brarero.upgrade.ymodem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * This is a base class for YModem implementation.
 * </p>
 */
class Modem {

	protected static final byte SOH = 0x01; /* start of 128-byte data packet */
	protected static final byte STX = 0x02; /* start of 1024-byte data packet */
	protected static final byte EOT = 0x04; /* end of transmission */
	protected static final byte ACK = 0x06; /* receive OK */
	protected static final byte NAK = 0x15; /* receiver Error, Retry */
	protected static final byte CAN = 0x18; /* two of these in succession aborts transfer */
	protected static final byte CPMEOF = 0x1A; /* fill byte at the end (^Z) */
	protected static final byte ST_C = 0x43; /* 'C' == 0x43, request 16-bit CRC */

	/** Number of sequential errors before aborting */
	protected static final int MAXERRORS = 50;

	/** Time to wait for receiver to request transmission **/
	protected static final int WAIT_FOR_RECEIVER_TIMEOUT = 60000; // 60 seconds

	/** Timeout for requests like file name and end of transmission **/
	protected static final int REQUEST_TIMEOUT = 3000; // 3 seconds

	/** Timeout for blocks transmission **/
	protected static final int BLOCK_TIMEOUT = 1000; // 1 second

	/** Timeout for blocks sending (including waiting for confirmation) **/
	protected static final int SEND_BLOCK_TIMEOUT = 10000; // 10 seconds

	private final InputStream inputStream;

	private final OutputStream outputStream;

	private final byte[] shortBlockBuffer;

	private final byte[] longBlockBuffer;
	
	private YModemUpgradeCallBack upgradeCallBack;

	/**  
	 * <p>
	 * Creates new YModem instance.
	 * </p>
	 * 
	 * @param inputStream
	 *            - stream to read data for transmission from
	 * @param outputStream
	 *            - stream to write transmitting data to
	 */
	public Modem(InputStream inputStream, OutputStream outputStream,YModemUpgradeCallBack upgradeCallBack) {
		this.upgradeCallBack = upgradeCallBack;
		this.inputStream = inputStream;
		this.outputStream = outputStream;

		// Sizes match the SOH (128) and STX (1024) block formats; sendBlock picks the header from
		// the buffer length.
		this.shortBlockBuffer = new byte[128];
		this.longBlockBuffer = new byte[1024];
	}

	/**
	 * Start YModem bootload mode on receiving device
	 * 
	 * @param timer
	 *            - timer to measure timeout
	 * @return true - if successfully entered bootload mode, false otherwise
	 * @throws IOException
	 *             - if I/O error occurs
	 */
	protected boolean startBootload(Timer timer) throws IOException {
		upgradeCallBack.startConnect();
		// A second '1' follows about 100 ms later from a separate thread; this method does not
		// wait for it.
		outputStream.write('1');
		
		// send the '1' once more after a short delay
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					
					e1.printStackTrace();
					
				}
				try {
					outputStream.write('1');
				} catch (IOException e) {
					
					e.printStackTrace();
				}
				
			}
		});
		thread.start();

		while (true) {
			try {
				// Each chunk holds at most one read of up to 200 bytes, so a prompt split across
				// two reads matches none of the checks below. The same timer runs across every
				// prompt, so the whole exchange must finish within one timeout.
				String str = this.readString(timer);
				
				System.out.println("1111>>>>>>" + str);
				
				if (str.contains("Enter 9 to upgrade")) {
					outputStream.write('9');
					continue;
				}
				if (str.contains("enter 1")) {
					outputStream.write('1');
					timer.stop();
					return true;
				}
				
				if (str.contains("Waiting for the file to be sent")) {
					outputStream.write('a');
					continue;
				}
				// A reply starting with 'C' means the receiver is already asking for CRC blocks.
				if (str.indexOf("C") == 0) {
					System.out.println("1111>>>>>>true");
					timer.stop();
					return true;
				}
			} catch (TimeoutException e) {
				upgradeCallBack.onFail("Timeout waiting for bootload");	
				return false;
			}
		}
	}

	/**
	 * Wait while target device is evaluating file to transmit
	 * 
	 * @param timer
	 * @return true - if the receiver requested transmission, false if it answered NAK
	 * @throws IOException
	 *             - if I/O error occurs
	 */
	protected boolean waitReceiverRequest(Timer timer) throws IOException {
		try {
			byte c;
			// Bytes other than 'C' and NAK are skipped until the timer runs out.
			while ((c = readByte(timer)) != ST_C) {
				if (c == NAK) {
					return false;
				}
			}
			return true;
		} catch (TimeoutException e) {
			upgradeCallBack.onFail("Timeout waiting for receiver");		
			throw new IOException("Timeout waiting for receiver");
		}
	}

	/**
	 * Sends file data
	 * 
	 * @param inputStream
	 * @param blockNumber
	 *            - number of the first block
	 * @param crc
	 * @param buf
	 * @param totalBlocks
	 *            - number of blocks, used to report progress
	 * @throws IOException
	 *             - if I/O error occurs
	 */
	protected void sendDataBlocks(DataInputStream inputStream, int blockNumber,
			CRC crc, byte[] buf, int totalBlocks) throws IOException {
		upgradeCallBack.startSend();

		int sentBlocks = 0;
		while (true) {
			// read may return fewer bytes than buf holds before the end; each read still goes out
			// as one full-length block.
			int bytesRead = inputStream.read(buf);
			if (bytesRead == -1) {
				return;
			}
			
			// Progress is reported before each block is sent, so it never reaches 100: with 4
			// blocks it reports 0, 25, 50, 75. If totalBlocks is 0 and data is read, this throws
			// ArithmeticException.
			int progress = sentBlocks * 100 / totalBlocks;
			
			upgradeCallBack.sendProgress(progress);
			
			sendBlock(blockNumber, buf, bytesRead, crc);
			sentBlocks++;
			blockNumber++;
		}

	}

	/**
	 * Sends file termination sequence:
	 * <p>
	 * TX: <EOT>
	 * </p>
	 * <p>
	 * RX: <ACK>
	 * </p>
	 * 
	 * @throws IOException
	 *             - if I/O error occurs
	 */
	protected void sendEOT() throws IOException {

		Timer timer = new Timer(BLOCK_TIMEOUT);
		// send EOT up to 10 times until it is acknowledged
		for (int i = 0; i < 10; i++) {
			sendByte(EOT);
			try {
				byte ans = readByte(timer.start());
				if (ans == ACK) {
					return;
				} else if (ans == CAN) {
					upgradeCallBack.onFail("Transmission terminated");
					throw new IOException("Transmission terminated");
				}
			} catch (TimeoutException e) {
			}
		}
	}

	/**
	 * Sends file data block in YModem block format
	 * 
	 * @param blockNumber
	 * @param inputBuffer
	 * @param bytesRead
	 * @param crc
	 * @throws IOException
	 *             - if I/O error occurs
	 */
	protected void sendBlock(int blockNumber, byte[] inputBuffer, int bytesRead,
			CRC crc) throws IOException {

		Timer timer = new Timer(SEND_BLOCK_TIMEOUT);

		// Padding bytes
		if (bytesRead < inputBuffer.length) {
			// Only the byte right after the data is set; the whole buffer is still sent.
			inputBuffer[bytesRead] = CPMEOF;
		}

		int errors = 0;
		while (errors < MAXERRORS) {
			// Each attempt gets a fresh 10-second window, for up to MAXERRORS attempts.
			timer.start();

			if (inputBuffer.length == 1024) {
				outputStream.write(STX);
			} else {
				try {
					outputStream.write(SOH);
				} catch (IOException e) {
					break;
				}
			}

			outputStream.write(blockNumber);
			// write(int) keeps the low 8 bits, so block 1 goes out as 0x01, 0xFE, and numbers wrap
			// after 255.
			outputStream.write(~blockNumber);
			outputStream.write(inputBuffer);

			writeCRC(inputBuffer, crc);
			outputStream.flush();

			try {
				while (true) {
					byte response = readByte(timer);
					if (response == ACK) {
						return;
					}
					if (response == NAK) {
						errors++;

						System.out.println("errorCount>>>>>>" + "NAK:" + errors);

						break;
					}
					if (response == CAN) {
						upgradeCallBack.onFail("Transmission terminated");
						throw new IOException("Transmission terminated");
					} else if (response == ST_C) {
						// 'C' is taken as success, just like ACK.
						return; // target device ignored block and is ready
								// for new one
					}
				}
			} catch (TimeoutException e) {
				errors++;

				System.out.println("errorCount>>>>>>" + "Timeout:" + errors);
			}
		}
		upgradeCallBack.onFail("Too many errors caught, abandoning transfer");		
		outputStream.write(50);
		
		throw new IOException(
				"Too many errors caught, abandoning transfer");
	}

	/**
	 * Adds specified CRC to the end of the specified data byte array
	 * 
	 * @param buf
	 * @param crc
	 * @throws IOException
	 */
	private void writeCRC(byte[] buf, CRC crc) throws IOException {
		byte[] crcRes = new byte[crc.getCRCLength()];
		long crcVal = crc.calcCRC(buf);
		for (int i = 0; i < crc.getCRCLength(); i++) {
			// The most significant byte goes first: with a 2-byte CRC, 0x1234 is written as 0x12,
			// 0x34.
			crcRes[crc.getCRCLength() - i - 1] = (byte) ((crcVal >> (i * 8)) & 0xFF);
		}

		outputStream.write(crcRes);
	}

	protected void sendByte(byte b) throws IOException {
		outputStream.write(b);
		outputStream.flush();

	}

	private void shortSleep() {
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
			try {
				interruptTransmission();
			} catch (IOException ee) {
			}
			upgradeCallBack.onFail("Transmission was interrupted");
			// Unchecked, so it passes through the TimeoutException handlers of the callers.
			throw new RuntimeException("Transmission was interrupted", e);
		}
	}

	/**
	 * Interrupts transmission
	 * 
	 * @throws IOException
	 */
	protected void interruptTransmission() throws IOException {
		// two of these in succession aborts transfer
		sendByte(CAN);
		sendByte(CAN);
	}

	private byte readByte(Timer timer) throws IOException, TimeoutException {
		while (true) {
			try {
				// Polling available() instead of a blocking read lets the timer be checked every
				// 10 ms; stream errors count as no data.
				if (inputStream.available() > 0) {
					return (byte) inputStream.read();
				}
			} catch (Exception e) {
			}
			if (timer.isExpired()) {
				throw new TimeoutException();
			}

			shortSleep();

		}
	}

	/**
	 * <p>
	 * Reads response string
	 * </p>
	 * 
	 * @param timer
	 * @return response string
	 * @throws IOException
	 *             - if I/O error occurs
	 * @throws TimeoutException
	 *             - if operation times out
	 */
	public String readString(Timer timer) throws IOException, TimeoutException {
		while (true) {
			
			try {
				
				if (inputStream.available() > 0) {
					
					byte[] buf = new byte[200];
					
					if (inputStream.read(buf) > 0) {
						
						// All 200 bytes are decoded, including unfilled ones; only the start of
						// the string is reliable for indexOf.
						return new String(buf);
					}
				}
					
			} catch (Exception e) {
			}
			
			if (timer.isExpired()) {
				
				throw new TimeoutException();
			}
			
			shortSleep();
		}
	}

}
