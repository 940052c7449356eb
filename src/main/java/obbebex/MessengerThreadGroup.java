/*
 * Thread group for messenger threads. After the default ThreadGroup handling of an uncaught
 * throwable, it logs the throwable and, unless it is a ThreadDeath, passes it to the event broker
 * as "UnexpectedMessengerError".
 */
package obbebex;

import jp.selnolio.logging.Logger;

/**
 * <p>各Messengerの動作するスレッドグループです。
 * 各Messengerの動作するスレッドの未捕捉の例外を処理します。</p>
 */
public class MessengerThreadGroup extends ThreadGroup{
	private static final Logger logger = Logger.getLogger(MessengerThreadGroup.class);

	private EventBroker broker;

	public MessengerThreadGroup( String name, EventBroker broker ){
		super(name);
		this.broker = broker;
	}


	/**
	 * <p>このスレッドグループに属すスレッドが、未捕捉な例外を発生したときに発せられます。
	 * </p>
	 */
	public void uncaughtException( Thread t, Throwable ex ){
		super.uncaughtException(t,ex);
		if( ex instanceof ThreadDeath ){
			// ThreadDeathなら想定されたこと。
			logger.debug("This thread will die. name="+t.getName());
		}else{
			// それ以外なら想定外の例外。
			logger.error("Unchecked exception or error occurred.",ex);
			broker.notifyEvent("UnexpectedMessengerError",ex);
		}
	}
	

}
