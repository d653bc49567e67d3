// Stand-in for the Bluetooth speaker device, used by the tests and the start commands (see the class comment).
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for the speaker device (its socket hook): connect() to the speaker opens a Speaker session on the socket's
 * streams (any other device refuses), and close() ends it, so the app's reader sees the end of the
 * stream as on a real socket.
 */
@Implements(BluetoothSocket.class)
public class ShadowSpeakerSocket extends ShadowBluetoothSocket {

    Speaker speaker;
    private Speaker.Session session;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (speaker == null) {
            throw new IOException("no RFCOMM service");
        }
        super.connect();
        session = speaker.open(getOutputStreamSink(), getInputStreamFeeder(), getInputStream());
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (session != null) {
            session.end();
        }
    }
}
