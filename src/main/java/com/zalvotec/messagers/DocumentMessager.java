/*
 * Holds a handler, a worker that is started when assigned, and the thread that constructed the
 * object. sendMsg posts typed messages to the handler, and recycle clears these references and
 * interrupts the worker.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

@Deprecated
public class DocumentMessager<W extends WorkerMessager> {
	public Handler threadHandler;
	public W worker;
	public Thread currentThread = Thread.currentThread();

	protected void setWorker(W worker) {
		this.worker = worker;
		worker.start();
	}

	/**
	 * threadHandler must be set before this is called.
	 */
	protected void sendMsg(int type, Object what) {
		Message msg = Message.obtain();
		msg.what = type;
		msg.obj = what;
		threadHandler.sendMessage(msg);
	}

	public void recycle() {
		threadHandler = null;
		currentThread = null;

		if(this.worker != null) {
			try {
				worker.interrupt();
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			worker = null;
		}
	}

}
