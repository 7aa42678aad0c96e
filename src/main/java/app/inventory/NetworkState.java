package app.inventory;

/** One SMS payment: its address and text, and the shared status of the send that MessageSender runs. */
final class NetworkState {
	// 1 opening, 2 opened, 3 sending, 4 sent, 5 failed; -5..-7 a send that stopped at stage 1..3
	static int status;
	// 0 a text message, 1 a binary one
	private static int mode = 0;
	static String shown;
	private String address;
	private String payload;

	NetworkState(String address, String payload) {
		this.address = address;
		this.payload = payload;
	}

	static int getMode() {
		return mode;
	}

	static String getAddress(NetworkState state) {
		return state.address;
	}

	static String getPayload(NetworkState state) {
		return state.payload;
	}

	// the status line that the screen shows while the message goes out
	static void showStatus(String text) {
		shown = text;
	}
}
