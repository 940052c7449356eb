package obbebex;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import obbebex.MessengerTransportTest.Peer;

/**
 * Two peers of a protocol with fixed ports, on 127.0.0.1 and 127.0.0.2. Run inside a network
 * namespace that has 127.0.0.2 on lo (PetarouProtocolsTest does). Prints each step; exits 0 when
 * a message went from alice to bob and, for Petarou, its open notice came back while another
 * connection to bob stays open and sends nothing.
 */
public class TwoPeersMain {

	public static void main(String[] args) throws Exception {
		String protocol = args[0];
		Peer alice = new Peer("alice", protocol, "127.0.0.1", "127.0.0.2", "");
		Peer bob = new Peer("bob", protocol, "127.0.0.2", "127.0.0.1", "");
		int status = 1;
		Socket silent = null;
		try {
			UniqueMember toBob = alice.waitForMember("bob");
			System.out.println("alice found bob: " + (toBob != null));
			if (toBob != null && bob.waitForMember("alice") != null) {
				if (protocol.equals("peta")) {
					silent = new Socket("127.0.0.2", 39377);
				}
				alice.send("hello over " + protocol, toBob, true);
				Message got = (Message) bob.messages.poll(10, TimeUnit.SECONDS);
				System.out.println("bob received: " + (got == null ? null : got.message + " from " + got.userName));
				if (got != null && got.message.equals("hello over " + protocol) && got.userName.equals("alice")) {
					status = 0;
				}
				if (status == 0 && protocol.equals("peta")) {
					got.messageClass = Message.RECEIVED;
					bob.messengerFacade.sendOpenNotice(got);
					Message notice = (Message) alice.notices.poll(10, TimeUnit.SECONDS);
					System.out.println("alice got the open notice: " + (notice != null));
					status = notice != null ? 0 : 1;
				}
			}
		} finally {
			if (silent != null) {
				silent.close();
			}
			alice.quit();
			bob.quit();
		}
		System.exit(status);
	}
}
