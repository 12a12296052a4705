/*
 * Defines a small byte link to the head unit. Writes go out whole, and each read fills a
 * caller-sized buffer completely. The network factory backs the link with one socket, whose read
 * timeout can be changed.
 */
package local.geely.phone;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Byte link to the head unit; {@link #network} wraps a socket. */
interface AtlasLink {
    void send(byte[] bytes) throws IOException;

    void readBlock(byte[] into) throws IOException;

    void timeout(int milliseconds) throws IOException;

    static AtlasLink network(Socket socket) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream output = socket.getOutputStream();
        return new AtlasLink() {
            @Override
            public void send(byte[] bytes) throws IOException {
                output.write(bytes);
            }

            @Override
            public void readBlock(byte[] into) throws IOException {
                // readFully blocks until the whole array is filled and throws EOFException if the
                // stream ends first, so the array length sets how many bytes one call consumes.
                input.readFully(into);
            }

            @Override
            public void timeout(int milliseconds) throws IOException {
                socket.setSoTimeout(milliseconds);
            }
        };
    }
}
