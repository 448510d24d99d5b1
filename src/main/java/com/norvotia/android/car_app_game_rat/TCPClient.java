package com.norvotia.android.car_app_game_rat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the game's stats server. One request a connection: the message type as a short, then
 * the user, the level and the race type as UTF strings. The server answers with one text of
 * RESPONSE_MSG_LEN characters, its lines separated by "--", and keeps the connection open until
 * the client closes it.
 */
public class TCPClient {

	// the stats server: this machine, unless a setting points elsewhere
	static String SERVER_IP = "127.0.0.1";
	static int SERVER_PORT = 4444;

	static final int RESPONSE_MSG_LEN = 512;

	// The last reply outlives the client that read it: the connect task puts a fresh client in
	// place as soon as a request ends, and the menus keep showing the reply through it.
	static volatile String LastMessage = "";

	volatile boolean m_status = false;
	volatile boolean mRun = true;
	private volatile Socket m_socket;

	/**
	 * Sends one request and reads the reply into LastMessage. Returns once stopClient() is called
	 * or the connection fails or ends.
	 */
	void send_message(String user, String level, String race_type, short msg_type)
	{
		try (Socket socket = new Socket())
		{
			// a client stopped before its request connects to nothing
			m_socket = socket;
			if( !mRun )
			{
				return;
			}

			socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT));

			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(msg_type);
			out.writeUTF(user);
			out.writeUTF(level);
			out.writeUTF(race_type);
			out.flush();

			byte[] reply = new byte[RESPONSE_MSG_LEN];
			InputStream in = socket.getInputStream();
			new DataInputStream(in).readFully(reply);

			LastMessage = new String(reply, StandardCharsets.US_ASCII);
			m_status = true;

			// wait until the client is stopped or the server closes the connection
			while( mRun && in.read() != -1 )
			{
			}
		}
		catch (IOException e)
		{
			// a connection closed by stopClient() is no failure
			if( mRun )
			{
				LastMessage = "Stats server not reachable";
			}
		}
	}

	void stopClient()
	{
		mRun = false;

		Socket socket = m_socket;
		if( socket != null )
		{
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
