/*
 * Holds one protocol's limits and identifiers as public fields. MessengerFacade compares
 * maxMessageLength with a messenger's measured length and lists names and signatures from these
 * fields; toString prints all four.
 */
package obbebex;

/**
 * <p>プロトコルに関する静的情報を提供します。</p>
 */
public class Protocol{
	// 当プロトコルでのユーザ名の最大文字数
	public int maxUserNameLength;

	// 当プロトコルでのメッセージ本文の最大長
	public int maxMessageLength;

	// 人間がみてわかるプロトコル名ID
	public String protocolName;

	// マシンに認識されるシグネチャ
	public String signature;


	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("protocolName: ");
		sb.append(protocolName);
		sb.append(", signature: ");
		sb.append(signature);
		sb.append(", maxUserNameLength: ");
		sb.append(maxUserNameLength);
		sb.append(", maxMessageLength: ");
		sb.append(maxMessageLength);
		return sb.toString();
	}

}
