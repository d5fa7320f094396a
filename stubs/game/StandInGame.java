// Stand-in for the game on the PC that the app drives: not the game, only its side of the app's
// UDP protocol on port 27787. It answers a scan, a connect and a token request, takes the token-
// prefixed commands, prints each one, and keeps the two settings that the app reads.
// Run by hand: java stubs/game/StandInGame.java [address to bind, all by default]
package game;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInGame extends Thread {
	public final static int PORT=27787;
	private final static String QUERY="(concatword $sensitivity \" \" $aligncamera)";

	private final DatagramSocket socket;
	private final BlockingQueue<String> taken=new LinkedBlockingQueue<String>();
	private String token=null;
	public String sensitivity="3";
	public String aligncamera="0";

	public StandInGame(InetSocketAddress address) throws Exception {
		socket=new DatagramSocket(address);
	}

	public static void main(String[] args) throws Exception {
		new StandInGame(args.length>0 ? new InetSocketAddress(args[0], PORT)
		                              : new InetSocketAddress(PORT)).run();
	}

	/** The next command taken, without its token or trailing NUL; null after two seconds. */
	public String next() throws InterruptedException {
		return taken.poll(2, TimeUnit.SECONDS);
	}

	/** Closes the socket and waits until the port is free again. */
	public void close() throws InterruptedException {
		socket.close();
		join();
	}

	public void run() {
		byte[] buf=new byte[1024];
		try {
			for (;;) {
				DatagramPacket packet=new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String msg=new String(packet.getData(), 0, packet.getLength());
				String answer=handle(msg);
				if (answer!=null) {
					byte[] data=(answer+"\0").getBytes();
					socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	private String handle(String msg) {
		String answer=null;
		if (msg.equals("marco\0")) {
			answer="polo";
		} else if (msg.equals("connect_remote_client")) {
			answer="connect_success";
		} else if (msg.equals("communication_token")) {
			token=UUID.randomUUID().toString().substring(0, 8);
			answer=token;
		} else if (token!=null && msg.startsWith(token+"\0")) {
			msg=msg.substring(token.length()+1);
			for (String statement : msg.split(";")) {
				String[] words=statement.trim().split(" ");
				if (words.length==2 && words[0].equals("sensitivity")) sensitivity=words[1];
				if (words.length==2 && words[0].equals("aligncamera")) aligncamera=words[1];
			}
			if (msg.equals(QUERY)) answer=sensitivity+" "+aligncamera;
		} else {
			return null;
		}
		msg=msg.replace("\0", "");
		System.out.println(msg);
		taken.add(msg);
		return answer;
	}
}
