import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the unlock SMS through the Wireless Messaging API. The phone's SMS service is the billing
 * service: GameCanvas.submitOk is set only once the message went out.
 */
public class SmsSender implements Runnable {
    private final String text;
    private final String number;

    private SmsSender(final String text, final String number) {
        this.text = text;
        this.number = number;
    }

    public static void send(final String text, final String number) {
        new Thread(new SmsSender(text, number)).start();
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.number).toString());
            final TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
            // Reached only when send returned without throwing; any failure is printed and leaves
            // the flag as it was.
            GameCanvas.submitOk = true;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("sms err:").append(ex).toString());
        }
        finally {
            if (connection != null) {
                try {
                    // An error on close is dropped, since by then the message has already gone out
                    // or failed.
                    connection.close();
                }
                catch (Exception ex2) {
                }
            }
        }
    }
}
