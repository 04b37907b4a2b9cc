/*
 * Runs an external process and gathers its standard output and error on two reader threads, each
 * copying into an in-memory buffer with a soft size cap. The constructor starts both readers at
 * once, so output is drained while the caller waits. Waiting first joins the readers, which end
 * when the process closes its streams, and then polls the exit status. The static execute method
 * wraps start, wait and exit check, turning start failures, timeouts, interruption and non-zero
 * exits into a ProcessException that carries the output gathered so far.
 */
package com.valrinex.common.util;

import com.castify.common.datatype.DurationSpec;
import com.castify.common.io.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provide thread safe access to command output as well as execution and time a blocking execution with
 * a timeout 
 * 
 *
 */
public class ProcessMonitor {
	/**
	 * Process has failed. Provide all necessary information
	 *
	 */
	public static class ProcessException extends IOException {
		private static final long serialVersionUID = 1L;
		private int m_ExitValue;
		private String m_ProcessOut;
		private String m_ProcessErr;
		
		public ProcessException(String pMessage, int pExitValue, String pProcessOut, String pProcessErr) {
			super(pMessage);
			m_ExitValue = pExitValue;
			m_ProcessOut = pProcessOut;
			m_ProcessErr = pProcessErr;
		}
		
		public int getExitValue() {
			return m_ExitValue;
		}
		
		public String getProcessOut() {
			return m_ProcessOut;
		}
		
		public String getProcessErr() {
			return m_ProcessErr;
		}
		
		@Override
		public String getMessage() {
			return super.getMessage() + " exit value [" + m_ExitValue + "]";
		}
	}
	
	private final Process m_Process;
	private final InputStream m_Out;
	private final InputStream m_Err;
	/**
	 * Soft cap in bytes per buffer: a chunk is written only while the buffer is below it, so with
	 * the 1024-byte read buffer a buffer can end up to 1023 bytes over, e.g. 65535 plus 1024 gives
	 * 66559.
	 */
	private final int m_MaxOutput;
	private final boolean m_ResetStreamOnGet;
	private final StreamReader m_OutReader;
	private final StreamReader m_ErrReader;

	private final ByteArrayOutputStream m_OutBaos = new ByteArrayOutputStream();
	private final ByteArrayOutputStream m_ErrBaos = new ByteArrayOutputStream();

	public ProcessMonitor(Process pProcess) {
		// Defaults are a 65536-byte cap, standard error merged into the output buffer so getErr
		// stays empty, and buffers kept on read.
		this(pProcess, 64 * 1024, true, false, "ProcessController-" + Integer.toHexString(System.identityHashCode(pProcess)));
	}
	
	public ProcessMonitor(Process pProcess, int pMaxOutput) {
		this(pProcess, pMaxOutput, true, false, "ProcessController-" + Integer.toHexString(System.identityHashCode(pProcess)));
	}
	
	public ProcessMonitor(Process pProcess, int pMaxOutput, boolean pMergeOutput, boolean pResetOutputOnGet, String pThreadBaseName ) {
		m_Process = pProcess;
		m_MaxOutput = pMaxOutput;
		m_ResetStreamOnGet = pResetOutputOnGet;
		m_Out = m_Process.getInputStream();
		m_Err = m_Process.getErrorStream();
		m_OutReader = new StreamReader(pThreadBaseName + "-out", m_Out, m_OutBaos);
		// When merged, both readers write into and lock the same buffer, so chunks from the two
		// streams interleave in arrival order.
		m_ErrReader = new StreamReader(pThreadBaseName + "-err", m_Err, pMergeOutput ? m_OutBaos : m_ErrBaos);
		m_OutReader.start();
		m_ErrReader.start();
	}
	
	public int exitValue(long pTimeout) throws InterruptedException, TimeoutException {
		return exitValue(pTimeout, true);
	}
	
	public int exitValue(long pTimeout, boolean pDestroyOnTimeout) throws InterruptedException, TimeoutException {
		try {
			return getExitValue(pTimeout);
		} catch (TimeoutException ex) {
			if (pDestroyOnTimeout) {
				destroy();
			}
			throw ex;
		}
	}
		
	/**
	 * Execute and monitor external process
	 * @param pCommand
	 */
	public static ProcessMonitor execute(ProcessBuilder pCommand, long pTimeout, boolean pDestroyOnTimeout) 
			throws ProcessException 
	{
		Process p = null;
		try {
			p = pCommand.start();
		} catch (IOException ex) {
			throw new ProcessException("External command execution failed. Error [" + ex.getMessage() + "] command " + pCommand.command(), 
					-1, "", "");
		}
		ProcessMonitor pm = new ProcessMonitor(p);
		int exit = 0;
		try {
			// The default constructor merges the streams, so the err text in each exception below
			// is empty and all output sits in the out text.
			exit = pm.getExitValue(pTimeout);
		} catch (TimeoutException ex) {
			if (pDestroyOnTimeout) {
				pm.destroy();
			}
			throw new ProcessException("External command execution timed out after [" + DurationSpec.formatAlternate(pTimeout)
					+ "]. Command " + pCommand.command(), 
					-1, pm.getOut(), pm.getErr());
		} catch (InterruptedException ex) {
			throw new ProcessException("External command execution interrupted. Command " + pCommand.command(), 
					-1, pm.getOut(), pm.getErr());
		}
		if (exit != 0) {
			throw new ProcessException("External command execution returned [" + exit + "]. Command " + pCommand.command(), 
					exit, pm.getOut(), pm.getErr());
		}
		return pm;
	}

	/**
	 * A negative timeout only checks once whether the process has already exited, zero waits
	 * without limit, and a positive one in milliseconds bounds the reader joins; with 5000 ms and
	 * the out reader ending at 3000 ms, the err reader gets the remaining 2000 ms.
	 */
	private int getExitValue(long pTimeout) throws InterruptedException, TimeoutException {
		long start = System.nanoTime();
		if (pTimeout < 0) {
			return exitValueWithRetry(start, -1L);
		}
		if (pTimeout == 0) {
			join(m_OutReader, 0L);
			join(m_ErrReader, 0L);
			return exitValueWithRetry(start, 0L);
		}
		join(m_OutReader, pTimeout);
		if (m_ErrReader.isAlive()) {
			long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			if (elapsed >= pTimeout) {
				throw new TimeoutException();
			}
			join(m_ErrReader, pTimeout - elapsed);
			if (m_ErrReader.isAlive()) {
				throw new TimeoutException();
			}
		}
		// Both streams are closed by now, and the 0 passed on means the exit status is polled with
		// no further deadline.
		return exitValueWithRetry(start, 0L);
	}
	
	public void destroy() {
		m_Process.destroy();
	}
	
	public Process getProcess() {
		return m_Process;
	}
	
	public String getOut() {
		return new String(get(m_OutBaos));
	}
	
	public String getErr() {
		return new String(get(m_ErrBaos));
	}
	
	public byte[] getOutBytes() {
		return get(m_OutBaos);
	}

	public byte[] getErrBytes() {
		return get(m_ErrBaos);
	}

	/**
	 * The copy is taken under the same lock the readers hold while writing, so it never sees half
	 * a chunk; with reset on, each call returns only bytes that arrived since the previous call.
	 */
	private byte[] get(ByteArrayOutputStream pBaos) {
		byte[] res = null;
		synchronized (pBaos) {
			res = pBaos.toByteArray();
			if (m_ResetStreamOnGet) {
				pBaos.reset();
			}
		}
		return res;
	}
	
	/**
	 * Process.exitValue throws IllegalThreadStateException while the process runs, so this polls,
	 * sleeping 100 ms a round or only the time left; with a 250 ms limit and 180 ms elapsed it
	 * sleeps 70 ms.
	 */
	private int exitValueWithRetry(long pStart, long pTimeout) throws TimeoutException, InterruptedException {
		while (true) {
			try {
				return m_Process.exitValue();
			} catch (IllegalThreadStateException ex) {
				// a negative timeout means: do not wait for the process
				if (pTimeout < 0) {
					throw new TimeoutException();
				}
				long wait = 100L;
				if (pTimeout > 0) {
					long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pStart);
					if (elapsed >= pTimeout) {
						throw new TimeoutException();
					}
					wait = Math.min(100L, pTimeout - elapsed);
				}
				Thread.sleep(wait);
			}
		}		
	}
	
	/**
	 * A timeout of 0 makes Thread.join wait until the reader ends; a negative one skips the join
	 * and only checks whether the thread still runs.
	 */
	private void join(StreamReader pReader, long pTimeout) throws TimeoutException, InterruptedException {
		if (pTimeout >= 0) {
			pReader.join(pTimeout);
		}
		if (pReader.isAlive()) {
			throw new TimeoutException();
		}
	}

	private class StreamReader extends Thread {
		private final InputStream m_Source;
		private final ByteArrayOutputStream m_Target;
		private boolean m_HasError;		
		public StreamReader(String pThreadName, InputStream pSource, ByteArrayOutputStream pTarget) {
			super(pThreadName);
			m_Source = pSource;
			m_Target = pTarget;
		}
		@Override
		public void run() {
			try {
				int read;
				byte[] buf = new byte[1024];
				// Reading continues after the cap is reached and extra bytes are dropped, which
				// keeps the pipe drained so the process is not left blocked writing to it.
				while ((read = m_Source.read(buf)) != -1) {
					synchronized (m_Target) {
						if (m_Target.size() < m_MaxOutput) {
							m_Target.write(buf, 0, read);
						}
					}
				}
			} catch (IOException ex) {
				m_HasError = true;
			} finally {
				IoHelper.close(m_Source);
				IoHelper.close(m_Target);
			}
		}
		public boolean hasError() {
			return m_HasError;
		}
	}
}
