/*
 * Ends the delay of a pending request: it clears the request's waiting flag and wakes every thread
 * waiting on its monitor.
 */
package com.obdalio.headuckblocker.service;

final class ClearWaitTask implements Runnable {
	
	private final UserDbService.ServiceRequest request;
	
	public ClearWaitTask(UserDbService.ServiceRequest request) {
		this.request = request;
	}
	
	@Override
	public void run() {
		synchronized(request.monitor) {
			request.waiting = false;
			request.monitor.notifyAll();
		}
	}
}
