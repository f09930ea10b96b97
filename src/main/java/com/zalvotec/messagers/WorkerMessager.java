package com.zalvotec.messagers;

/**
 * The background thread of a DocumentMessager: setWorker starts it and recycle interrupts it.
 */
@Deprecated
public class WorkerMessager extends Thread {
}
