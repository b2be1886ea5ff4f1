/*
 * Reports uncaught exceptions to a server, then passes them on to whatever default handler was
 * installed when this handler was constructed. The report joins device info, the user id if
 * stored, the exception or its cause, and one stack frame per line, separated by "<br>".
 */
package com.valravik;

import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.utils.AndroidUtil;

public class ValraVikExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler handler;

	public ValraVikExceptionHandler() {
		// Captured at construction, so the earlier handler stays reachable for chaining.
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
	
		final int uid = AppFactory.getTNSharedPreferences().getInt("userid", 0);
		final StringBuffer buffer = AndroidUtil.getMobileInfo();
		buffer.append("<br>");
		if(uid != 0){
			buffer.append("用户:").append(uid).append("<br>");
		}
		final Throwable cause = ex.getCause();
		final StackTraceElement[] stackTraceElements;
		// When a cause exists, its class, message and trace replace the outer exception's.
		if(cause != null){
			stackTraceElements = cause.getStackTrace();
			buffer.append(cause.getClass()).append(":").append(cause.getMessage()).append("<br>");
		}else{
			stackTraceElements = ex.getStackTrace();
			buffer.append(ex.getClass()).append(":").append(ex.getMessage()).append("<br>");
		}
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			buffer.append(stackTraceElement).append("<br>");
		}
		Thread reporter = new Thread(new Runnable() {
			@Override
			public void run() {
				NetAccess.submitBug(buffer.toString());
			}
		});
		reporter.start();
		// Waits for the submission to finish before the earlier handler runs; an interrupt cuts
		// the wait short and the flag is restored.
		try {
			reporter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		if (handler != null) {
			handler.uncaughtException(thread, ex);
		}
	}
}
