/*
 * Checks DocumentMessager's life cycle: setWorker starts the WorkerMessager thread, sendMsg
 * reaches the handler in threadHandler, and recycle drops both fields, after which sendMsg throws.
 */
package com.zalvotec.messagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentMessagerTest {

	/** The worker is started; messages reach the handler until recycle, which lets go of both. */
	@Test
	public void startsWorkerAndSendsMessagesUntilRecycled() throws Exception {
		List<Object> got = new ArrayList<>();
		DocumentMessager<WorkerMessager> document = new DocumentMessager<>();
		document.threadHandler = new Handler(Looper.getMainLooper(), msg -> got.add(msg.what + " " + msg.obj));
		WorkerMessager worker = new WorkerMessager();
		document.setWorker(worker);
		// Waits up to one second; TERMINATED also proves setWorker started the thread, since a
		// thread never started stays NEW.
		worker.join(1000);
		assertEquals(Thread.State.TERMINATED, worker.getState());

		document.sendMsg(3, "page");
		// Robolectric runs main-looper messages only when the looper is idled, so got stays empty
		// until this call.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("3 page"), got);

		document.recycle();
		assertNull(document.worker);
		assertNull(document.threadHandler);
		assertThrows(NullPointerException.class, () -> document.sendMsg(4, "late"));
	}
}
