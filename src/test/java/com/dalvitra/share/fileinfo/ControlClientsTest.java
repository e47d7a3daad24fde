/*
 * Checks the box's two control clients against real sockets on loopback addresses. TCPClient sends
 * an httpapi request and posts either the answer or a failure code. UDPClient sends a command and
 * posts a code when the reply carries the wrong id, has no fields, or never comes. Both clients
 * post to a main-looper handler that copies each message into received, and the tests read that
 * list through first().
 */
package com.dalvitra.share.fileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvitra.share.AppHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlClientsTest {

	/**
	 * Copies of the messages the clients post, in arrival order; each case that reuses the list
	 * clears it first.
	 */
	private final List<Message> received = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() {
		AppHost.prepare();
		// Bound to the main looper, so messages are handled only while AppHost.waitFor idles it.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a Message once handleMessage returns, so a copy is kept
				// instead of msg itself.
				received.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Rewrites the box's address setting that AppHost.prepare pointed at 127.0.0.1.
	 */
	private static void pointAt(String address) {
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_info_save", 0).edit()
				.putString("ipaddress_info_key", address).commit();
	}

	private Message first() {
		// The clients answer from their own threads, so the main looper is run until a message
		// lands; calling first() again returns the same message.
		AppHost.waitFor(() -> !received.isEmpty());
		return received.get(0);
	}

	@Test
	public void tcpClientPostsTheBoxsAnswerOrAFailure() {
		new TCPClient(RuntimeEnvironment.getApplication(), handler)
				.execute("httpapi.asp?command=getApStatus");
		assertEquals(192, first().what);
		assertTrue(((String) first().obj).contains("\"OpMode\""));

		received.clear();
		pointAt("127.0.0.2");
		new TCPClient(RuntimeEnvironment.getApplication(), handler)
				.execute("httpapi.asp?command=getApStatus");
		assertEquals(189, first().what);
	}

	/** A box on 127.0.0.3 that acknowledges each command, then answers it with the given text. */
	private static Thread fakeBox(DatagramSocket socket, boolean wrongId) {
		Thread box = new Thread(() -> {
			byte[] buffer = new byte[2048];
			try {
				// Serves until the socket is closed, which throws out of receive and ends the
				// thread.
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					// The id is the text before the first '#' of the client's command, and the
					// wrongId case needs it numeric. Example: a command starting "17#" gets
					// "17#00:01#rsv_ok" and then "117#00:01#{}", an acknowledgement under the
					// right id followed by an answer under an id 100 off. Otherwise the single
					// reply has no '#' fields at all.
					String id = new String(packet.getData(), 0, packet.getLength()).split("#")[0];
					String[] replies = wrongId
							? new String[] { id + "#00:01#rsv_ok", (Long.parseLong(id) + 100) + "#00:01#{}" }
							: new String[] { "no fields here" };
					for (String reply : replies) {
						// Each reply goes back to the address and port the command came from.
						socket.send(new DatagramPacket(reply.getBytes(), reply.length(), packet.getSocketAddress()));
					}
				}
			} catch (IOException closed) {
				// the test is over
			}
		});
		box.start();
		return box;
	}

	/**
	 * Sets up one failure case and returns the first code the client posts. A null wrongId means
	 * no fake box at all; true and false pick the kind of reply the fake box sends.
	 */
	private int udpFailure(String address, Boolean wrongId) throws IOException, InterruptedException {
		received.clear();
		pointAt(address);
		// The box's socket is bound before the client is made, so no command can arrive before the
		// box listens.
		DatagramSocket socket = wrongId == null ? null
				: new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 1403));
		Thread box = socket == null ? null : fakeBox(socket, wrongId);
		try {
			UDPClient client = new UDPClient(RuntimeEnvironment.getApplication(), handler);
			client.Connect(RuntimeEnvironment.getApplication(), handler);
			client.SendUDPData("storageInfo");
			int what = first().what;
			// Disconnect runs once the code has been read, before the finally closes the box's
			// socket.
			client.Disconnect();
			return what;
		} finally {
			if (socket != null) {
				// The port is free again only once the box's thread has left its receive.
				socket.close();
				box.join();
			}
		}
	}

	@Test
	public void udpClientReportsWrongIdsMalformedRepliesAndSilence() throws IOException, InterruptedException {
		// One case each: an answer under a wrong id, a reply without fields, and an address where
		// nothing answers; the last two share the code 188.
		assertEquals(186, udpFailure("127.0.0.3", true));
		assertEquals(188, udpFailure("127.0.0.3", false));
		assertEquals(188, udpFailure("127.0.0.2", null));
	}
}
