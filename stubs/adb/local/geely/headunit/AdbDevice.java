/* Stand-in for the head unit's ADB side (its adbd), which is a device and can't be had here: ADB
 * framing, RSA authorization and shell streams over TCP or a pair of streams, answered by HeadUnit.
 * On 003_phone's test class path and its start only, never in an APK. */
package local.geely.headunit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One head unit's adbd: it serves any number of connections, one after another or at once. */
public final class AdbDevice {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    static final int VERSION = 0x01000000, MAX_PAYLOAD = 256 * 1024;
    private static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3;
    /** ASN.1 DigestInfo for SHA-1: adb signs the token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};

    private final HeadUnit unit;
    /** Keys the user allowed on the unit; a key offered after a refused signature is allowed at once. */
    private final List<PublicKey> trusted = new CopyOnWriteArrayList<>();

    public AdbDevice(HeadUnit unit) {
        this.unit = unit;
    }

    /** Listens on address:port until the returned socket is closed. */
    public ServerSocket listen(String address, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName(address));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> {
                        try (Socket open = client) {
                            serve(open.getInputStream(), open.getOutputStream());
                        } catch (IOException ended) {
                            // The phone closed the link.
                        }
                    }, "adbd session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public boolean trusts(PublicKey key) {
        return trusted.contains(key);
    }

    /** One connection: handshake, then shell streams until the phone goes away. */
    public void serve(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        Frame hello = Frame.read(in);
        if (hello.command != CNXN) throw new IOException("ожидался CNXN");
        if (!unit.direct) authorize(in, output);
        Frame.write(output, CNXN, VERSION, MAX_PAYLOAD, (unit.banner() + "\0").getBytes(StandardCharsets.UTF_8));
        int next = 0;
        while (true) {
            Frame open = Frame.read(in);
            if (open.command == CLSE || open.command == OKAY) continue;
            if (open.command != OPEN) throw new IOException("ожидался OPEN");
            stream(in, output, open.arg0, ++next, text(open.body));
        }
    }

    private void authorize(DataInputStream in, OutputStream out) throws IOException {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        Frame.write(out, AUTH, TOKEN, 0, token);
        while (true) {
            Frame answer = Frame.read(in);
            if (answer.command != AUTH) throw new IOException("ожидался AUTH");
            if (answer.arg0 == SIGNATURE) {
                for (PublicKey key : trusted) if (verify(key, token, answer.body)) return;
                new SecureRandom().nextBytes(token);
                Frame.write(out, AUTH, TOKEN, 0, token);
            } else if (answer.arg0 == PUBLIC_KEY) {
                // The user confirms the offered key on the unit's screen.
                trusted.add(decode(text(answer.body).split(" ")[0]));
                return;
            } else {
                throw new IOException("неизвестный AUTH");
            }
        }
    }

    private static boolean verify(PublicKey key, byte[] token, byte[] signed) {
        try {
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(key);
            check.update(SHA1_INFO);
            check.update(token);
            return check.verify(signed);
        } catch (Exception wrong) {
            return false;
        }
    }

    /** adb's public key: word count, n0inv, modulus and rr as little-endian words, then the exponent. */
    static PublicKey decode(String base64) throws IOException {
        try {
            ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
            int words = key.getInt();
            key.getInt();
            byte[] modulus = new byte[words * 4];
            for (int index = 0; index < words; index++) {
                int word = key.getInt();
                for (int part = 0; part < 4; part++)
                    modulus[modulus.length - 1 - index * 4 - part] = (byte) (word >>> (8 * part));
            }
            key.position(key.position() + words * 4);
            BigInteger exponent = BigInteger.valueOf(key.getInt());
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), exponent));
        } catch (Exception malformed) {
            throw new IOException("ключ телефона не читается", malformed);
        }
    }

    private static String text(byte[] body) {
        int end = body.length;
        while (end > 0 && body[end - 1] == 0) end--;
        return new String(body, 0, end, StandardCharsets.UTF_8);
    }

    /** One shell stream: data the command takes, then its output, then the close. */
    private void stream(DataInputStream in, OutputStream out, int remote, int local, String service)
            throws IOException {
        Frame.write(out, OKAY, local, remote, new byte[0]);
        if (!service.startsWith("exec:")) {
            Frame.write(out, CLSE, local, remote, new byte[0]);
            return;
        }
        String command = service.substring(5);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long wanted = HeadUnit.takes(command); data.size() < wanted; ) {
            Frame write = Frame.read(in);
            if (write.command == CLSE) return;
            if (write.command != WRTE || write.arg0 != remote) throw new IOException("ожидался WRTE");
            data.write(write.body);
            Frame.write(out, OKAY, local, remote, new byte[0]);
        }
        byte[] reply = unit.shell(command, data.toByteArray()).getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < reply.length; offset += 4096) {
            Frame.write(out, WRTE, local, remote, Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 4096)));
            Frame ready = Frame.read(in);
            if (ready.command != OKAY) throw new IOException("ожидался OKAY");
        }
        Frame.write(out, CLSE, local, remote, new byte[0]);
    }

    /** A 24-byte little-endian header with the body's checksum and the magic, then the body. */
    static final class Frame {
        int command, arg0, arg1;
        byte[] body;

        static Frame read(DataInputStream in) throws IOException {
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            Frame frame = new Frame();
            frame.command = fields.getInt();
            frame.arg0 = fields.getInt();
            frame.arg1 = fields.getInt();
            int length = fields.getInt(), checksum = fields.getInt();
            if (fields.getInt() != ~frame.command || length < 0 || length > MAX_PAYLOAD)
                throw new IOException("неверный заголовок");
            frame.body = new byte[length];
            in.readFully(frame.body);
            if (checksum(frame.body) != checksum) throw new IOException("неверная контрольная сумма");
            return frame;
        }

        /** The header and the body go as two writes, as adbd hands them to USB. */
        static void write(OutputStream out, int command, int arg0, int arg1, byte[] body) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(body.length).putInt(checksum(body)).putInt(~command);
            synchronized (out) {
                out.write(header.array());
                if (body.length > 0) out.write(body);
                out.flush();
            }
        }

        static int checksum(byte[] body) {
            int sum = 0;
            for (byte value : body) sum += value & 0xff;
            return sum;
        }
    }
}
