/*
 * ThreadFactory that places each new thread in the group given at construction, with Thread's
 * default naming.
 */
package obbebex;

import java.util.concurrent.ThreadFactory;

public class SchedulerThreadFactory implements ThreadFactory {
	
	private final ThreadGroup group;

	public SchedulerThreadFactory( ThreadGroup group ){
		this.group = group;
	}
	
	public Thread newThread( Runnable r ){
		return new Thread(group,r);
	}
	
}
