package com.quatelin.log;

import com.quatelin.net.NetworkManager;
import com.quatelin.utils.SimpleQueue;
import com.quatelin.zip.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A simple logging class.  Supports simple time/date stamping as a prefix to each line
 * and header.  Additionally there is a logging level which is used to filter messages.
 * The lowest level is DEBUG followed by INFO then WARNING and then CRITICAL.
 * 
 * A log file name format is used.  The format can contain a number designator, which is specified
 * by the attribute {@link #NUMBER_DESIGNATOR}.  If a format is passed, the file written to by the
 * Log will be the replaced with the # character with the current log count.  Suppose then format (passed to
 * the {@link #setLogFileFormat(String)} method or through its constructor call) is <b>'LogFile-'dd-MMM-yyyy-#'.log'</b>
 * then the file name would be <b>LogFile-23-Apr-2003-2.log</b>.   For encrypted logs, see notes in their respective methods
 * 
 * Also this Log implements a web of static methods for managing a statically held global Log 
 * 
 */
public class Log {
	/**
	 * Charset for every byte written to the file, the copy stream and the remote host. It is read
	 * on each write, so a change affects later entries.
	 */
	public static String ENCODING = "UTF-8";
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Frames from Log and LogElement are skipped by getCallerInfo, so the reported caller is the
	 * first frame outside logging.
	 */
	private static final String logClass = Log.class.getName();
	private static final String logElementClass = LogElement.class.getName();
	
	/**
	 * Static environment constant used to specifying the initial logging level (e.g. INFO, DEBUG, WARNING, CRITICAL)
	 * to be used for the Log.  NOTE: this can be changed dynamically after a Log is instantiated with the
	 * {@link #setLevel(com.quatelin.log.Log.LogLevel)} method
	 */
	public static final String			ENV_LOGLEVEL                       = "logLevel";
	/**
	 * Static environment constant used to specify a URL to which log statements may also be transmitted through a socket connection
	 * NOTE: this can be changed dynamically after a Log is instantiated with the
	 * {@link #logToRemoteHost(URL)} method
	 */
	public static final String			ENV_REMOTE_LOG                     = "remotelog";
	/** The default log file format if no format is specified at the construction time */
	public static final String			DEFAULT_FORMAT                     = "'LogFile-'dd-MMM-yyyy-#'.log'";
	/** The default tail is the portion of the format after the number designator */
	public static final String 			DEFAULT_TAIL                       = "dd-MMM-yyyy-#'.log'";
	/** The number designator within the log file format */
	public static final String			NUMBER_DESIGNATOR                  = "#";
	/** The default interval between file size checks in minutes */
	public static final int				DEFAULT_LOG_SIZE_CHECK_INTERVAL    = 15;
	/** The default log file size limit in megabytes*/
	public static final int				DEFAULT_LOG_SIZE_LIMIT             = 50;
	
	//ZIP FILE EXTENSION
	private static final String ZIP_EXTENSION = ".zip";

	/** Global Log */
	private static Log	globalLog	= null;

	/**
	 * @param format
	 *            - the log file naming format using the # for a number
	 *            designator
	 * @return a {@link Log}.  Note that you must call the {@link #start()} method before
	 * use.
	 */
	public static Log createLog(String format) {
		return new Log(format);
	}

	/**
	 * @param format
	 *            - the log file format.  See {@link #setLogFileFormat(String)} 
	 * for details on the format which can be used
	 * @param level
	 *            - the {@link com.quatelin.log.Log.LogLevel}
	 * @return a {@link Log}.  Note that you must call the {@link #start()} method before
	 * use.
	 */
	public static Log createLog(String format, Log.LogLevel level) {
		return new Log(format, level);
	}

	/**
	 * @param format
	 *            - the log file format.  See {@link #setLogFileFormat(String)} 
	 * for details on the format which can be used
	 * @return a started {@link Log}
	 * @throws Exception
	 */
	public static Log createStartedLog(String format) throws Exception {
		Log log = new Log(format);
		log.start();
		return log;
	}

	/**
	 * @param format
	 *            - the log file format.  See {@link #setLogFileFormat(String)} 
	 * for details on the format which can be used
	 * @param level
	 *            - the {@link com.quatelin.log.Log.LogLevel}
	 * @return a started {@link Log}
	 * @throws Exception
	 */
	public static Log createStartedLog(String format, LogLevel level)
			throws Exception {
		Log log = new Log(format, level);
		log.start();
		return log;
	}

	/**
	 * @param format
	 *            - the log file format.  See {@link #setLogFileFormat(String)} 
	 * for details on the format which can be used.  
	 * @throws Exception if the log could not be started
	 * <p>
	 * Calling this method sets the static Log with a started Log.
	 */
	public static void setGlobalLogFileFormat(String format) throws Exception {
		// The new Log is started at once. If start throws, globalLog still refers to the unstarted
		// instance. The Log it replaces is stopped, which closes its file.
		if (globalLog != null) globalLog.stop();
		globalLog = new Log(format);
		globalLog.start();
	}

	/**
	 * @param log
	 *            - the global {@link Log}
	 * @throws Exception
	 */
	public static void setGlobalLog(Log log) throws Exception {
		// Passing null fails with a NullPointerException from start, and globalLog is left null.
		globalLog = log;
		globalLog.start();
	}

	/**
	 * @return the global static {@link Log}
	 */
	public static Log getGlobalLog() {
		return globalLog;
	}

	/**
	 * @return the log file associated with the global Log which this is statically
	 * held and maintained.  If the the global Log is not set, null is returned.
	 */
	public static File getGlobalLogFile() {
		return globalLog == null ? null : globalLog.getLogFile();
	}

	/**
	 * @param msg
	 *            - the message to log to the global {@link Log}
	 */
	public static void globalLog(String msg) {
		if (globalLog != null) {
			// The cast selects log(LogLevel, String) over log(Throwable, String). A null level is
			// never filtered by the worker.
			globalLog.log((LogLevel) null, msg);
		}
	}

	/**
	 * @param msgLevel
	 *            - the {@link com.quatelin.log.Log.LogLevel} associated with the
	 *            message
	 * @param originalMsg
	 *            - the message to log
	 */
	public static void globalLog(LogLevel msgLevel, String originalMsg) {
		if (globalLog != null) {
			globalLog.log(msgLevel, originalMsg);
		}
	}

	/**
	 * @param level
	 *            - the {@link com.quatelin.log.Log.LogLevel} associated with the
	 *            message
	 * @param e
	 *            - a {@link Throwable}
	 */
	public static void globalLog(LogLevel level, Throwable e) {
		if (globalLog != null) {
			globalLog.log(level, e, null);
		}
	}

	/**
	 * @param e
	 *            - a {@link Throwable}
	 * @param originalMsg
	 *            - the message to log
	 */
	public static void globalLog(Throwable e, String originalMsg) {
		if (globalLog != null) {
			globalLog.log(null, e, originalMsg);
		}
	}

	/**
	 * @param e a Throwable
	 */
	public static void globalLog(Throwable e) {
		if (globalLog != null) {
			globalLog.log(null, e, null);
		}
	}
	/**
	 * @param msgLevel
	 *            - the {@link com.quatelin.log.Log.LogLevel} associated with the
	 *            message
	 * @param e
	 *            - a {@link Throwable}
	 * @param originalMsg
	 *            - the message to log
	 */
	public static void globalLog(LogLevel msgLevel, Throwable e,
			String originalMsg) {
		if (globalLog != null) {
			globalLog.log(msgLevel, e, originalMsg);
		}
	}
	//Value indicating whether or not this Log is turned on/running
	private volatile boolean		on	                = false;
	//The level used by this Log to filter messages
	private LogLevel			level	            = LogLevel.INFO;
	//The old log file (that is the last log file)
	private File                    oldLogFile          = null;
	//The current log file
	private File					logFile	            = null;
	//The log file format/template
	private String					logFormat	        = DEFAULT_FORMAT;
	//The stream to which information is written.  This is the log file stream.
	private OutputStream			out				  = null;
	//The encryption key if this Log is set to encrypt all messages
	private String                  key               = null;
	//The timestamp format 
	private SimpleDateFormat 		timeStampFormat   = new SimpleDateFormat("[yyyy-MM-dd-E hh:mm:ss:a:z]");
	//To stream
	private OutputStream			toStream          = null;
	//The header to insert into log file
	private String					header	          = null;

	//============================================
	//REMOTE HOST ENTRIES
	//============================================
	//The content header of the message if we are sending entries to a remote host
	private String                  remoteHostHeader = null;
	//The remote host to which entries are also sent
	private URL					    remoteHost 	      = null;
	//The remote socket
	private Socket					remoteSocket      = null;
	//The stream to which information is written if we are sending entries to a remote host
	private OutputStream			remoteHostOut     = null;
	//Remote host establish connection monitor => We do this on seperate threads so as not
	//pause the custom application process
	private volatile boolean establishingConnection = false;

	//The current log file count
	private int						currentCount      = 0;
	//The last log date
	private Calendar 				lastLogDate       = null;
	
	//Value which indicates that the log file should be cycled on the next pass
	private volatile boolean        cycleLogFile      = false;
	//Indicates whether or not old log files should be zipped
	private boolean                 zipOldLogs        = true;
	//This log's worker thread
	private Thread				    workerThread      = null;
	//Our log file size check thread
	private Thread                  logSizeCheckThread = null;
	//The interval between log size checks in minutes
	private int                     logSizeCheckInterval = DEFAULT_LOG_SIZE_CHECK_INTERVAL;
	//The log file size limit in megabytes
	private int                     sizeLimit = DEFAULT_LOG_SIZE_LIMIT;
	//Our log listeners.  Allows other objects to listen to what is being sent to this log
	private Vector<LogListener>     logListeners = new Vector<LogListener>();

	//================================================
	//================================================
	/** The {@link SimpleQueue} holding the pending log elements */
	private SimpleQueue<LogElement> logQueue          = new SimpleQueue<LogElement>();

	//================================================
	//================================================
	/**
	 * 
	 * @param format -
	 *            the log file format
	 */
	protected Log(String format) {
		this.setLogFileFormat(format);
	}

	/**
	 * @param format -
	 *            the log file format
	 * @param level -
	 *            the logging level
	 */
	protected Log(String format, LogLevel level) {
		this.setLogFileFormat(format);
		this.setLevel(level);
	}



    /**
     * Starts this Log. NOTE: you must call this method after instantiation
     * 
     * @throws Exception
     */
	public void start() throws Exception {

		//Grab the logLevel environment variable
		String loglevel = System.getenv(ENV_LOGLEVEL);
		//Grab the log to remote host environment variable
		String remotelog = System.getenv(ENV_REMOTE_LOG);
		//We have a log level => try to set it
		if (loglevel != null) {
			// valueOf is case-sensitive, so the variable must read e.g. "DEBUG". Any other text
			// keeps the current level. A valid value overrides the level given to the constructor.
			try { level = LogLevel.valueOf(loglevel); } catch (Exception e) {}
		}

		//We have a remote host => log to it
		if (remotelog != null && remotelog.length() != 0) {
			try {
				this.logToRemoteHost(new URL(remotelog));
				this.establishRemoteLogging();
				//=================================================================
				//Log the information that this Log is now started.
				//=================================================================
				remoteHostOut.write(("-CONNECTED: " + System.getProperty("user.name") + NL).getBytes("UTF-8"));
			}
			catch (Exception e) {}
		}

		//Start our worker thread
		this.startWorkerThread();
		
		//Start our log file size check thread
		this.startLogFileSizeCheckThread();
	}

    /**
     * Stops this Log
     */
	public void stop() {
		on = false;
		// interrupt is overridden on the worker to push a null element, so the loop wakes, sees on
		// == false and closes the file. The size-check thread is not interrupted; it ends after
		// its current sleep.
		if (workerThread != null) workerThread.interrupt();
	}
	
	/**
	 * This method will indicate whether or not we should send old log files to a 
	 * ZIP file explicitly or not
	 * @param val true to zip, false not to
	 */
	public void zipOldLogs(boolean val) {
		this.zipOldLogs = val;
	}
	
	/**
	 * This method determines whether of not we are explicitly sending old log files
	 * to a ZIP file
	 * @return true if we are sending old log files to a ZIP file, false if not
	 */
	public boolean isZippingOldLogs() {
		return this.zipOldLogs;
	}
	
	/**
	 * Sets this Log file size limit.  A value less than 1 disables the size check
	 * when the Log is started.
	 * @param megabytes the size limit of this log file in megabytes
	 */
	public void setLogFileSizeLimit(int megabytes) {
		this.sizeLimit = megabytes;
	}
	
	/**
	 * @return this Log's file size limit in megabytes
	 */
	public int getLogFileSizeLimit() {
		return this.sizeLimit;
	}
	
	/**
	 * Sets this Log's size check interval.  A value of less than 1 disables the
	 * size check when the Log is started.
	 * @param interval the interval between log file size checks in minutes
	 */
	public void setLogSizeCheckInterval(int interval) {
		this.logSizeCheckInterval = interval;
	}
	
	/**
	 * @return the log file size check interval in minutes
	 */
	public int getLogSizeCheckInterval() {
		return this.logSizeCheckInterval;
	}

	/**
	 * Sets the logging level of this Log.
	 * @param level - the {@link LogLevel}
	 */
	public void setLevel(LogLevel level) {
		this.level = level;
	}

	/**
	 * Gets the {@link LogLevel} of this Log.
	 * @return the {@link LogLevel}
	 */
	public LogLevel getLevel() {
		return level;
	}

	/**
	 * Log a message.
	 * @param msg - the message to log
	 */
	public void log(String msg) {
		this.log((LogLevel) null, msg);
	}

	/**
	 * Log a message.
	 * @param msgLevel - the {@link LogLevel} associated with the
	 *            message
	 * @param originalMsg - the message to log
	 */
	public void log(LogLevel msgLevel, String originalMsg) {
		// Only enqueues the element. Formatting, filtering and all I/O happen on the worker
		// thread, so a caller never blocks on the file or the socket.
		logQueue.push(new LogElement(msgLevel, null, originalMsg));
	}

	/**
	 * Log a message.
	 * @param level - the {@link LogLevel} associated with the
	 *            message
	 * @param e a throwable
	 */
	public void log(LogLevel level, Throwable e) {
		this.log(level, e, null);
	}

	/**
	 * Log a message.
	 * @param e - a {@link Throwable}
	 * @param originalMsg - the message to log
	 */
	public void log(Throwable e, String originalMsg) {
		this.log(null, e, originalMsg);
	}
	
	/**
	 * Log a message.
	 * @param e - a {@link Throwable}
	 */
	public void log(Throwable e) {
		this.log(null, e, null);
	}

	/**
	 * Log a message.
	 * @param msgLevel - the {@link LogLevel} associated with the
	 *            message
	 * @param e - a {@link Throwable}
	 * @param originalMsg - the message to log
	 */
	public void log(LogLevel msgLevel, Throwable e, String originalMsg) {
		logQueue.push(new LogElement(msgLevel, e, originalMsg));
	}

	/**
	 * Set the header.
	 * @param header - a header
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Indicate that this Log should also log to a remote host.
	 * @param url - the URL of the remote log server
	 */
	public void logToRemoteHost(URL url) {
		remoteHost = url;
	}

	/**
	 * Set to encrypt this Log.
	 * NOTE:  Encrypted logging is not enabled, so this Log will throw an
	 * exception upon start (its start() method)
	 * @param key - the encryption key
	 */
	public void setEncrypted(String key) {
		this.key = key;
	}

	/**
	 * Indicates whether or not this Log is encrypted
	 * @return true if this Log is encrypted, false otherwise
	 */
	public boolean isEncrypted() {
		return key != null;
	}

	/**
	 * Sets the log file format for this Log.  For example if the format is as follows:
	 * <p>
	 * 'LogFile-'yyyy-MMM-dd-#'.log' this would output files such as:
	 * <p>
	 * LogFile-2013-Apr-04-1.log
	 * <p>
	 * LogFile-2013-Apr-04-2.log
	 * <p>
	 * <p>
	 * 'logfile-'yyyy-MMM-dd'.log' has no '#', so "." and the number are appended:
	 * <p>
	 * logfile-2013-Apr-04.log.1
	 * <p>
	 * THE '#' can be used anywhere and indicates a file number. It will always be at least 1.
	 * @param format
	 *            - the log file format
	 */
	public void setLogFileFormat(String format) {
		logFormat = format;
	}

	/**
	 * The log file format used by this Log.  
	 */
	public String getLogFileFormat() {
		return logFormat;
	}

	/**
	 * @return the log file of this Log if there is any.  If this Log has not been
	 * started, null is returned.  NOTE: this could return a log file
	 * which does not exist yet as well depending on when this method is called.
	 * The log file may not exist until this Log is told to trace and write to a
	 * log
	 */
	public File getLogFile() {
		return logFile;
	}

	/**
	 * Any outputstream to which data written into this Log should be copied.  
	 */
	public void setToStream(OutputStream out) {
		toStream = out;
	}

	/**
	 * Sets the timestamp format associated with this Log.  The format must be a valid format
	 * as described in the documentation for {@link SimpleDateFormat}
	 *
	 */
	public void setTimeStampFormat(String format) {
		this.timeStampFormat = new SimpleDateFormat(format);
	}

	/**
	 * @return the timestamp format being used by this Log
	 */
	public String getTimeStampFormat() {
		return this.timeStampFormat.toPattern();
	}

	/**
	 * Get the outputstream set through {@link #setToStream(OutputStream)} method
	 * @return the copy-to outputstream, or null if none is set
	 */
	public OutputStream getToStream() {
		return toStream;
	}

	/**
	 * Attach a {@link LogListener} to this Log.
	 * @param listener - the {@link LogListener}
	 */
	public void attachLogListener(LogListener listener) {
		logListeners.add(listener);
	}

	/**
	 * Detach a {@link LogListener} from this Log.
	 * @param listener - the {@link LogListener}
	 */
	public void detachLogListener(LogListener listener) {
		logListeners.remove(listener);
	}

	/**
	 * NOTIFY LISTENERS
	 * @param element the new log message
	 */
	private void notifyListeners(final LogElement element) {
		// A new thread per element means deliveries for successive messages can overlap or arrive
		// out of order.
		new Thread() {
			public void run() {

				for (LogListener listener : logListeners) {
					listener.newMessage(element);
				}

			}
		}.start();
	}
	

	/**
	 * Starts the thread that periodically checks the log file size and cycles
	 * the log file once it reaches the size limit
	 */
	private void startLogFileSizeCheckThread() {
		// A limit or interval of 0 or less means no size thread is started, and the file only
		// changes on restart.
		if (this.sizeLimit <= 0 || this.logSizeCheckInterval <= 0) return;
		// Prevents a second checker when start is called again while the first is still polling.
		if (this.logSizeCheckThread != null && this.logSizeCheckThread.isAlive()) return;	
		
		//Now set and start our log check thread
		logSizeCheckThread = new Thread() {
			
			public void run() {
				
				while (on) {
					
					//Get the log file size of our current log
					if (logFile != null && logFile.exists()) {
					  // A megabyte here is 1,000,000 bytes; the default 50 gives 50,000,000. This
					  // only picks the next file and raises the flag. The worker does the switch.
					  if (logFile.length() >= sizeLimit*1000000) cycleLogFile();
					}
					
					//Wait for next poll
					try {
						// Minutes to milliseconds: the default 15 gives 900,000 ms.
						Thread.sleep(logSizeCheckInterval*60*1000);
					} catch (Exception ie) { }
					
				}
				
				
			}
			
		};
		
		//Now start our thread
		logSizeCheckThread.start();

	}
	
	/**
	 * Starts this Log's worker thread
	 * @throws Exception 
	 */
	private synchronized void startWorkerThread() throws Exception {
		
		//=======================================================
		//We are already on => stop our worker thread
		//=======================================================
		if (workerThread != null) {
			// On restart the running worker is told to stop, and is waited for (it closes its file)
			// before a new one is made, so two workers never consume the queue.
			if (on) {
				on = false;
				workerThread.interrupt();
			}
			workerThread.join();
		}

		//=======================================================
		//Set the log file to log to
		//=======================================================
		cycleLogFile();
		//We no longer need to cycle
		cycleLogFile = false;
		//A restart leaves the previous file behind: archive it
		zipOldLogFile();

		// A set key means no stream is opened and start always throws.
		if (key == null) {

			//============================================
			// => Create the OutputStream (this is the log file stream)
			//============================================
			out = new FileOutputStream(logFile, true);
			// Must be true before the thread starts, or run() would skip its loop and exit at
			// once.
			on = true;
			//=======================================================
			//Now start our private thread
			//=======================================================

			workerThread = new Thread() {
				
				// The null push plus notifyAll wake a worker waiting on logQueue's monitor. The
				// null element is skipped, and the loop then re-tests on.
				public void interrupt() {
					super.interrupt();
					logQueue.push(null);
					synchronized (logQueue) {
						logQueue.notifyAll();
					}
				}

				public void run() {

					//=======================================================
					//=======================================================
					LogElement element = null;
                                        String msg = null;
					while (on) {
						// Each pass: pop one element, switch files if flagged, then drop it if it
						// is null or below the Log's level (a null level always passes; at
						// WARNING, DEBUG and INFO are dropped). What remains goes to the copy
						// stream, the remote host and the file.
						try {
							//Grab our next element (waiting for it) before checking for a cycle,
							//so an element that arrives after a cycle goes to the new file
							element = logQueue.pop();

							//====================================================
							// If we are cycling the log file, we close our current and open a new
							//====================================================
							if (cycleLogFile) {
								// The marker goes to the outgoing file, without a line separator,
								// before that stream is closed.
								out.write("Cycling log file...".getBytes(ENCODING));
								cycleLogFile = false;
								
								if (out != null) {
									try {
										out.flush();
										out.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								//=====================================================
								//Archive our old log file into a ZIP
								//=====================================================
								zipOldLogFile();

								// logFile was already replaced by cycleLogFile(), so this opens
								// the new file.
								out = new FileOutputStream(logFile, true);
							}

							//Check to make sure our element is good to go before we write with 
							//the Log's LogLevel
							if (element != null && (element.getLevel() == null || element.getLevel().getValue() >= level.getValue())) {
							
								//store log output
								msg = element.getMessage();

								//Make sure we have a message
								if (msg == null || msg.length() == 0) msg = "...";

								//If we have a level associate it with the message
								if (element.getLevel() != null) {
									// Prefixes are added inside-out, so the final line reads:
									// timestamp, caller, header, level, message, e.g. "[ts]
									// <Caller.run(Caller.java:10)> <hdr> (WARNING) text". A null
									// or empty message is written as "...".
									msg = "(" + element.getLevel().toString() + ") " + msg;
								}
								
								//If we have been configured with a header attach it with the message
								if (header != null) {
									msg = "<" + header + "> " + msg;
								}

								//Prefix the entry with the caller information
								msg = getCallerInfo(element.getTraceableComponent()) + " " + msg;
								
								//We will be using this format string to indent exception statements
								String padding = "";

								//Prefix the timestamp if we have a timestamp format
								if (timeStampFormat != null) {
									String d = timeStampFormat.format(new Date()) + " ";
									msg = d + msg;
									// Padding reaches past the timestamp, the caller info and the
									// space after it, so throwable lines start under the
									// header/level/message text. E.g. a 30-character timestamp
									// plus a 40-character caller gives 71 spaces. With no
									// timestamp format the padding stays empty.
									int count = getCallerInfo(element.getTraceableComponent()).length() + d.length();
									
									//Generate a string of spaces for padding
									for (int i = 0;i < count + 1;i++) {
										padding += " ";
									}
								}


								//Log to our To (print) stream
								if (toStream != null) {
									// Copy-stream failures are printed and do not stop the file
									// write below.
									try { 
										toStream.write((msg + NL).getBytes(ENCODING));
										//Write out our Throwable
										if (element.getThrowable() != null) {
											toStream.write((padding + element.getThrowable().getMessage() + NL).getBytes(ENCODING));
											//Log out each element of the stack trace
											for (StackTraceElement el : element.getThrowable().getStackTrace()) {
												toStream.write((padding + el + NL).getBytes(ENCODING));
											}
											toStream.flush();
										}
									} catch (Exception e) { e.printStackTrace(); } 
								}
								
								
								/***********************************************************************
								 * Write to our remote host if we are set to do so
								 **********************************************************************/
								if (remoteHost != null) {
									//Try to write to our remote host
									try {
										//Add padding to a copy of our current String; the file write below keeps the original
										String remotePadding = padding;
										for (int i = 0;i < getRemoteHostHeader().length();i++) {
											// Remote lines carry the host header in front, so the
											// padding is widened by its length to keep throwable
											// lines aligned there.
											remotePadding += " ";
										}
										
										
										//Log to the remote host...
										remoteHostOut.write((getRemoteHostHeader() + msg + NL).getBytes(ENCODING));
										//Write out our Throwable
										if (element.getThrowable() != null) {
											remoteHostOut.write((remotePadding + element.getThrowable().getMessage() + NL).getBytes(ENCODING));
											//Log out each element of the stack trace
											for (StackTraceElement el : element.getThrowable().getStackTrace()) {
												remoteHostOut.write((remotePadding + el + NL).getBytes(ENCODING));
											}
										}
										remoteHostOut.flush();
									} catch (Exception exp) {
										// The failed entry is not resent. A reconnect is started
										// in the background, and later entries go out once it
										// succeeds.
										establishRemoteLogging();
									} 
								}
								
								/***********************************************************************
								 * Always log to a file
								 **********************************************************************/	
								out.write((msg + NL).getBytes(ENCODING));
								//Write out our Throwable
								if (element.getThrowable() != null) {
									out.write((padding + element.getThrowable().getMessage() + NL).getBytes(ENCODING));
									//Log out each element of the stack trace
									for (StackTraceElement el : element.getThrowable().getStackTrace()) {
										out.write((padding + el + NL).getBytes(ENCODING));
									}
								}
								out.flush();	
								
									

							} else {
								//No element or filtered out => listeners are not notified
								continue;
							}

						} catch (Exception exp) {
							// A failed write is printed and the loop goes on. The element is still
							// passed to listeners below.
							exp.printStackTrace();
						}

						//Update our listeners
						if (element != null) notifyListeners(element);

					}

					//=============================================
					//Flush our streams
					//=============================================
					if (out != null) {
						// Runs once the loop ends after stop or restart, closing whichever file
						// was current.
						try {
							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					
				}
				

			};

			workerThread.start();

		} else { //THE LOG FILE HAS ENCRYPTION

			//=================================================
			// If the file already exists and there is data
			// in it, then we throw an exception since
			// we do not support encrypted log files with
			// appending flag
			//=================================================
			if (logFile.exists() && logFile.length() > 0) {
				// The message depends on whether the chosen file already holds data. Either way no
				// worker is started and on stays false.
				throw new Exception("Encrypted logging is turned on and the file " + logFile + " already exists.  Encrypted logging does not support appending to existing log files");
			} else {
				throw new Exception("Encrypted logging is not yet enabled");
			}

		}

	}
	
	/**
	 * Archives the old log file into a ZIP, if there is one and old logs are zipped
	 */
	private void zipOldLogFile() {
		final File oldLogFile = this.oldLogFile;
		if (oldLogFile != null && oldLogFile.exists() && zipOldLogs) {

			// Zipping runs on its own thread so the worker can open the
			// new file without waiting.
			new Thread() {
				
				public void run() {
					try {
						//==============================================
						//Zip the old log file and rename it
						//==============================================
						ZipUtil.zip(oldLogFile);
						// The old name gains ".zip", e.g. LogFile-1.log
						// becomes LogFile-1.log.zip.
						oldLogFile.renameTo(new File(oldLogFile + ZIP_EXTENSION));
					} catch (Exception e) {
						//Nothing to do here => just stack trace
						e.printStackTrace();
					}
				}
				
			}.start();
			

		}
	}

	/**
	 * Determines the calling class of the log method
	 * @param t a Throwable
	 * @return the calling class of this log method
	 */
	private static String getCallerInfo(Throwable t) {
		
		try {
			// t is the trace captured with the element. A null t or any failure during the walk
			// yields "" instead of breaking the entry.
			StackTraceElement[] elements = t.getStackTrace();
				if (elements != null && elements.length >= 1) {
					for (int i = 0;i < elements.length;i++) {
						//skip these
						if (elements[i].getClassName().equals(logClass) ||
								elements[i].getClassName().equals(logElementClass)) continue;
						return "<" + elements[i] + ">";
					}
				} else {
					return "";
				}
		} catch (Throwable e) {}
		
		// Also reached when every frame belongs to Log or LogElement.
		return "";
	}
	
	/**
	 * Determines the remote host header to be pre-pended to each remote entry
	 * @return remote host header
	 */
	private String getRemoteHostHeader() {
		// The header is built once and cached. After a failure the cached value is "", so the
		// lookup is not retried.
		if (remoteHostHeader != null) return remoteHostHeader;
		try {
			remoteHostHeader = "[" + System.getProperty("user.name") + " on " +
		    		System.getProperty("os.name") + " @ " + NetworkManager.getInstance().getHostName() + "] ";
		} catch (Exception e) {
			remoteHostHeader = "";
		}
		return remoteHostHeader;
	}
	
	/**
	 * Attempts to establish this Log to the remote host
	 */
	public void establishRemoteLogging() throws Exception {
		//No remote host or we are already establishing connection
		if (remoteHost == null || establishingConnection) return;
				
		// Set before the thread starts, so calls made while a connect is pending return at once.
		establishingConnection = true;
		//Start the connection thread
		new Thread() {
			
			public void run() {
				// The socket this connection replaces (e.g. one whose write failed) is closed first
				try { if (remoteSocket != null) remoteSocket.close(); } catch (Exception e) {}
				try {
					remoteSocket = new Socket(remoteHost.getHost(), remoteHost.getPort());
					// 5000 ms read timeout on the socket. Only its output stream is used here.
					remoteSocket.setSoTimeout(5000);
					remoteSocket.setKeepAlive(true);
					remoteHostOut = remoteSocket.getOutputStream();
				} catch (Exception e) {}
				// Cleared whether or not the connect worked, so a later write failure can trigger
				// another attempt.
				establishingConnection = false;
			}
			
		}.start();
		
	}
	
	/**
	 * This method will cycle the Log file.  We will replace the logFile and oldLogFile references
	 * The system should be halted/paused prior to invocation
	 */
	private void cycleLogFile() {
		
			//===========================================
			//If the log has a 'Number designator' on it, then
			//we grab it from there
			//===========================================
	    String format = logFormat;
			// The current file becomes oldLogFile so the worker can archive it after switching.
			File theLogFile = null;
			
			//Set our old log file
			oldLogFile = logFile;

			//===========================================
			//We have no designator...so we must add it
			//===========================================
			if (!format.contains(NUMBER_DESIGNATOR)) {
				// Without a designator the number is appended: "'logfile-'yyyy-MMM-dd'.log'"
				// becomes "...'.log'.#", giving names ending ".log.1".
				format += "." + NUMBER_DESIGNATOR;
			}

			//===========================================
			// Recreate our name
			//===========================================
			//We have to be sure to reset our count if we are a new day
			if (lastLogDate == null || Calendar.getInstance().get(Calendar.DATE) != lastLogDate.get(Calendar.DATE)) { //A NEW DAY
				lastLogDate = Calendar.getInstance();
				// The count restarts at 1 when the day of month differs from the last cycle's. On
				// the same day it continues from the previous value.
				currentCount = 1; //We reset the current count to one
			} 
			//===========================================
			try {
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					// '#' is not a pattern letter, so it survives date formatting. If the pattern
					// is invalid, the raw format string is used and only '#' is replaced.
					format = sdf.format(new Date());
				} catch (Exception e) {}

			// Existing files are skipped by counting up. E.g. with -1.log and -2.log present and
			// the count at 1, -3.log is chosen and the count is left at 4. Every '#' in the name
			// gets the same number.
			while (theLogFile == null || theLogFile.exists()) {
				theLogFile = new File(format.replaceAll(NUMBER_DESIGNATOR, Integer.toString(currentCount)));
				currentCount++;
			}
		
			
		//Set our new log file
		logFile = theLogFile;
		// Lets a running worker close its stream and reopen on the new file. startWorkerThread
		// clears it after opening the stream itself.
		cycleLogFile = true;
	}
	
	/**
	 * An enumeration of valid logging level(s)
	 */
	public enum LogLevel {
		
		//Debug level
		DEBUG(0),
		//Informational level
		INFO(1),
		//Warning level
		WARNING(2),
		//Severe level
		CRITICAL(3);
		
		private final int level;
		/**
		 * Filtering compares these values, so the order DEBUG < INFO < WARNING < CRITICAL is what
		 * a Log's level cuts off.
		 */
		LogLevel(int value) {
			this.level = value;
		}
		
		/**
		 * @return the value of this level
		 */
		public int getValue() {
			return this.level;
		}

	}

}
