/*
 * Starts two windowless peers on loopback, each in its own temporary home, and drives real traffic
 * between them: a sealed encrypted message and its open notice, absence replies, and attachments
 * fetched over TCP. Each Peer records its ServerListener callbacks and send results in blocking
 * queues that the tests poll with timeouts. Peers are built one after the other because each sets
 * user.home just before initialize, and every test quits both peers in finally.
 */
package obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sending and receiving over the wire: two IP Messenger peers, each built by BaseMain.initialize
 * and started through MessengerFacade.start from its launch configuration.
 */
public class MessengerTransportTest {

	/** A peer without windows: the shared services of BaseMain and a recording listener. */
	public static class Peer extends BaseMain implements ServerListener {
		/**
		 * Blocking queues let a test wait for a callback with a timeout instead of sleeping.
		 */
		public final BlockingQueue messages = new LinkedBlockingQueue();
		public final BlockingQueue results = new LinkedBlockingQueue();
		public final BlockingQueue notices = new LinkedBlockingQueue();

		public Peer(String name, int port, int peerPort, String launch) throws Exception {
			this(name, "ipmsg", "127.0.0.1", "127.0.0.1:" + peerPort, "port=" + port + "\n" + launch);
		}

		/** A peer of the protocol, bound to the address and broadcasting only to the list. */
		public Peer(String name, String protocol, String bind, String broadcast, String launch) throws Exception {
			// user.home is set just before initialize so that this peer reads its own home and
			// user name.
			File home = TestHomes.newHome("app.userName=" + name + "\napp.enableOldPetarouComponent=1\n");
			TestHomes.writeLaunch(home, protocol, protocol, bind, broadcast, launch);
			System.setProperty("user.home", home.getPath());
			initialize();
			startMessengers(this);
			messengerFacade.sendRegister();
		}

		/**
		 * Polls the member list every 100 ms for up to 100 tries, about ten seconds, and returns
		 * null if no member with that user name appeared.
		 */
		public UniqueMember waitForMember(String userName) throws InterruptedException {
			for (int i = 0; i < 100; i++) {
				UniqueMember[] all = members.getAllMembers();
				for (int j = 0; j < all.length; j++) {
					if (userName.equals(all[j].getUserName())) {
						return all[j];
					}
				}
				Thread.sleep(100);
			}
			return null;
		}

		public void send(String text, UniqueMember to, boolean sealed) {
			Message msg = new Message();
			msg.initialNewMessage();
			msg.message = text;
			msg.isOpened = !sealed;
			send(msg, to);
		}

		public void send(Message msg, UniqueMember to) {
			messengerFacade.sendMessage(msg, new UniqueMember[] {to}, new SendingResultListener() {
				public void onSendResult(Destination dest, Exception error) {
					// Each send result lands in results as the string ok or as the exception
					// itself, so a test can compare it with ok.
					results.add(error == null ? (Object) "ok" : error);
				}
				public void onTooLongMessage(Protocol proto, UniqueMember m, int length) {
					results.add("too long");
				}
			});
		}

		/**
		 * These callbacks keep the inherited member list current, which waitForMember reads; an
		 * update is handled as an add.
		 */
		public void addMember(Member member) { members.add(member); }
		public void deleteMember(Member member) { members.delete(member); }
		public void updateMember(Member member) { members.add(member); }
		public void onMessage(Message msg) { messages.add(msg); }
		public void onOpenNotice(Message msg) { notices.add(msg); }
		public void onError(String account, Throwable error) { error.printStackTrace(); }

		public void quit() { messengerFacade.quit(); }

		public AppPreferences pref() { return getAppPreferences(); }

		public MessengerFacade facade() { return messengerFacade; }
	}

	@Test
	public void anEncryptedSealedMessageArrivesAndItsOpenNoticeComesBack() throws Exception {
		// Alice listens on 2425 and broadcasts to 2426, bob the reverse, so each one's broadcast
		// reaches the other.
		Peer alice = new Peer("alice", 2425, 2426, "");
		Peer bob = new Peer("bob", 2426, 2425, "");
		try {
			UniqueMember toBob = alice.waitForMember("bob");
			assertNotNull("alice found bob", toBob);
			alice.send("hello bob", toBob, true);

			Message got = (Message) bob.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull("bob received the message", got);
			assertEquals("hello bob", got.message);
			assertEquals("alice", got.userName);
			assertEquals(Message.MESSAGE, got.messageType);
			assertEquals("ok", alice.results.poll(10, TimeUnit.SECONDS));
			assertNotNull("the message was encrypted", got.encryptMethod);

			// Displaying the pending message makes it a received one (as SWTDisplayWindow does),
			// and opening it sends the read receipt back to the sender.
			assertEquals(Message.PENDING, got.messageClass);
			got.messageClass = Message.RECEIVED;
			bob.messengerFacade.sendOpenNotice(got);
			Message notice = (Message) alice.notices.poll(10, TimeUnit.SECONDS);
			assertNotNull("alice got the open notice", notice);
			assertEquals("bob", notice.userName);
			// The open notice must come only through onOpenNotice, so alice's message queue stays
			// empty.
			assertNull(alice.messages.poll(1, TimeUnit.SECONDS));
		} finally {
			alice.quit();
			bob.quit();
		}
	}

	@Test
	public void twoAbsentPeersAnswerAMessageButNotEachOthersAbsenceReply() throws Exception {
		Peer alice = new Peer("alice", 2425, 2426, "");
		Peer bob = new Peer("bob", 2426, 2425, "");
		try {
			UniqueMember toBob = alice.waitForMember("bob");
			alice.pref().getRuntime().setPresence(RuntimeProperties.PRESENCE_ABSENCE);
			bob.pref().getRuntime().setPresence(RuntimeProperties.PRESENCE_ABSENCE);
			alice.pref().getRuntime().setAbsenceMessage("alice is away");
			bob.pref().getRuntime().setAbsenceMessage("bob is away");
			alice.send("hello bob", toBob, false);
			assertEquals("hello bob", ((Message) bob.messages.poll(10, TimeUnit.SECONDS)).message);
			assertEquals("bob is away", ((Message) alice.messages.poll(10, TimeUnit.SECONDS)).message);
			// Alice is absent too but must not answer bob's absence reply; two seconds without a
			// message in bob's queue shows it.
			assertNull("alice does not answer the absence reply", bob.messages.poll(2, TimeUnit.SECONDS));
		} finally {
			alice.quit();
			bob.quit();
		}
	}

	@Test
	public void anAttachedFileAndFolderAreDownloadedOverTcp() throws Exception {
		File dir = Files.createTempDirectory("attach").toFile();
		File file = new File(dir, "report.txt");
		TestHomes.write(file, "the report");
		File folder = new File(dir, "photos");
		TestHomes.write(new File(folder, "a.txt"), "in a folder");
		// A fixed modification time on the folder lets the last check tell the folder's own time
		// from that of the download folder.
		long folderTime = 1600000000000L;
		folder.setLastModified(folderTime);
		Peer alice = new Peer("alice", 2425, 2426, "");
		Peer bob = new Peer("bob", 2426, 2425, "");
		try {
			Message msg = new Message();
			msg.initialNewMessage();
			msg.message = "files";
			assertNotNull(msg.addAttachment(file.getPath()));
			assertNotNull(msg.addAttachment(folder.getPath()));
			alice.send(msg, alice.waitForMember("bob"));
			Message got = (Message) bob.messages.poll(10, TimeUnit.SECONDS);
			assertNotNull(got);
			assertEquals(2, got.attachments.size());

			File dest = Files.createTempDirectory("download").toFile();
			final BlockingQueue finished = new LinkedBlockingQueue();
			// Attachments are saved one at a time: each must report onFinished with its name
			// within ten seconds before the next starts, and an abort or suspend puts another
			// string in the queue so the assertion fails at once.
			for (int i = 0; i < 2; i++) {
				Attachment att = (Attachment) got.attachments.get(i);
				att.listener = new DownloadListener() {
					public void onAdd(Messenger source, Attachment attachment) {}
					public void onConnect(Attachment attachment) {}
					public void onFinished(Attachment attachment) { finished.add(attachment.name); }
					public void onAbort(Attachment attachment, String reason) { finished.add("aborted: " + reason); }
					public void onSuspend(Attachment attachment) { finished.add("suspended"); }
				};
				bob.messengerFacade.saveAttachment(got, att, dest);
				assertEquals(att.name, finished.poll(10, TimeUnit.SECONDS));
			}
			assertEquals("the report", new String(Files.readAllBytes(new File(dest, "report.txt").toPath()), "UTF-8"));
			assertEquals("in a folder", new String(Files.readAllBytes(new File(dest, "photos/a.txt").toPath()), "UTF-8"));
			assertEquals("the folder keeps its time, not its parent", folderTime, new File(dest, "photos").lastModified());
		} finally {
			alice.quit();
			bob.quit();
		}
	}
}
