/*
 * Runnable that shows a warning with a member's user name, the protocol's maximum message length
 * and a given length, then enables the shell. The constructor is package-private, so only code in
 * this package creates it.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.widgets.Shell;

import obbebex.Protocol;
import obbebex.UniqueMember;

public class OnTooLongMessage implements Runnable{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private Protocol protocol;
	private Shell shell;
	private UniqueMember member;
	private int length;

	OnTooLongMessage(Shell shell, Protocol protocol, UniqueMember member, int length){
		this.protocol = protocol;
		this.shell = shell;
		this.member = member;
		this.length = length;
	}

	public void run(){
		// Order matters: these fill the message template's placeholders as name, maximum, then
		// actual length.
		Object[] args = new Object[]{
				member.getUserName(),
				new Integer(protocol.maxMessageLength),
				new Integer(length)
		};
		String msg = mm.get("OnTooLongMessage.message", args);
		SWTUtils.showWarning(shell, msg);
		shell.setEnabled(true);
	}
}
