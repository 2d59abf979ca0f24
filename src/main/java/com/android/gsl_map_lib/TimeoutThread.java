/*
 * Counts down on its own thread in fixed sleeps and then calls the map's _requestsTimeOut, unless
 * terminateThread sets the flag or interrupts the sleep first. Either way it ends by dropping its
 * map reference.
 */
package com.android.gsl_map_lib;

import android.util.Log;

public class TimeoutThread extends Thread {

	protected int _timeOutCount = 0;
	protected int _timeOutStep = 0;
	protected Map _map = null;
	protected boolean _terminated = false;
	protected int _waitPercentage = 40;
	
	public TimeoutThread(Map map, int timeoutCount) {
		super();
		setName("LoadLayerTimeOutThread_" + this.getId());
		
		_map = map;
		_timeOutCount = timeoutCount;
		// Each sleep is 40% of the total. A count of 1000 gives steps of 400, so the loop sleeps
		// three times (1000, 600, 200 remaining) before the count reaches -200.
		_timeOutStep = (int) Math.round(_timeOutCount * getWaitPercentage());
		_terminated = false;
	}
	
	private double getWaitPercentage() {
		return (this._waitPercentage / 100.0);
	}
	
	public void run() {
		if (this._map != null) {
			try {
				while(this._timeOutCount > 0 && !this._terminated) {
					this.sleep(this._timeOutStep);
					this._timeOutCount -= this._timeOutStep;
				}
				// The flag is checked again because terminateThread may run after the last sleep
				// has finished.
				if (!this._terminated) {
					this._map._requestsTimeOut();
				}
			} catch (InterruptedException e) {
				// Interruption before accomplished time
			}
		}
		clearThread();
	}
	
	public boolean isTerminated() {
		return this._terminated;
	}
	
	public void terminateThread() {
		this._terminated = true;
		this.interrupt();
	}
	
	public void clearThread() {
		this._map = null;
		try {
			this.finalize();
		} catch (Throwable ex) {
			Log.e("[TimeoutThread]", "Error on clear Thread");
			ex.printStackTrace();
		}
	}
}
