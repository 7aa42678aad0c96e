/*
 * Sends one message on a background thread using the wireless messaging API, as text in mode 0 or
 * as bytes in mode 1, and reports progress only through the shared NetworkState.status field.
 * Status becomes 2 once the connection opens, 3 while sending, 4 after send returns, or 5 on any
 * exception, and the connection is closed in every case. Other modes skip sending. The status
 * mapping at the end still runs and turns a stage left at 1, 2 or 3 into -5, -6 or -7.
 */
package app.inventory;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class MessageSender implements Runnable {
    private NetworkState owner;

    MessageSender(NetworkState owner) {
        this.owner = owner;
    }

    public final void run() {
        switch(NetworkState.getMode()) {
        case 0:
        case 1:
            MessageConnection connection = null;

            try {
                // The address comes from the owner passed to the constructor, so that owner must
                // be set before run is started.
                connection = (MessageConnection)Connector.open(NetworkState.getAddress(this.owner));
                NetworkState.status = 2;
                // The mode is read again here, so the branch follows whatever getMode returns now,
                // not the value the switch saw.
                if (NetworkState.getMode() == 0) {
                    TextMessage textMessage;
                    (textMessage = (TextMessage)connection.newMessage("text")).setPayloadText(NetworkState.getPayload(this.owner));
                    NetworkState.status = 3;
                    NetworkState.showStatus("[正在发送...]");
                    connection.send(textMessage);
                    NetworkState.status = 4;
                } else if (NetworkState.getMode() == 1) {
                    // The payload string is turned into bytes with getBytes(), so it uses the
                    // platform default encoding.
                    BinaryMessage binaryMessage;
                    (binaryMessage = (BinaryMessage)connection.newMessage("binary")).setPayloadData(NetworkState.getPayload(this.owner).getBytes());
                    NetworkState.status = 3;
                    NetworkState.showStatus("[正在发送...]");
                    connection.send(binaryMessage);
                    NetworkState.status = 4;
                }
            } catch (Exception e) {
                // Every failure is recorded as 5, whether it happens while opening, building the
                // message or sending, so the failing stage is not kept.
                NetworkState.status = 5;
            } finally {
                // The close is attempted even after a failure, and errors from close are swallowed
                // so they cannot overwrite the status set above.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }

            }
            break;
        default:
            break;
        }

        // map an unfinished send stage to its failure code
        if (NetworkState.status <= 0) {
            return;
        } else {
            // Only 1, 2 and 3 are rewritten, so 4, 5 and other positive values stay as they are.
            // For example, a status of 2 becomes -6.
            switch(NetworkState.status) {
            case 1:
                NetworkState.status = -5;
                break;
            case 2:
                NetworkState.status = -6;
                break;
            case 3:
                NetworkState.status = -7;
            }

        }
    }
}
