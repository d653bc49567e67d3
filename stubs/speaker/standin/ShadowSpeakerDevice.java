// Stand-in for the Bluetooth speaker device, used by the tests and the start commands (see the class comment).
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for the speaker device (its Robolectric hook): each RFCOMM socket the app opens gets fresh streams, and a socket
 * to the attached Speaker's address is answered by that speaker (ShadowSpeakerSocket). Applied to
 * every test through src/test/resources/robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Speaker speaker = Speaker.current;
        if (speaker != null && Speaker.ADDRESS.equals(device.getAddress())) {
            ((ShadowSpeakerSocket) Shadow.extract(socket)).speaker = speaker;
        }
        return socket;
    }
}
