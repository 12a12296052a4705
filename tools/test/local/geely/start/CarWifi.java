package local.geely.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import javax.net.SocketFactory;

/**
 * The host's part: the phone's car Wi-Fi under Robolectric, as the system would describe it, with
 * the addresses of the tools/netns.sh network (the phone 10.77.0.3 on wlan1, the head unit
 * 10.77.0.2 as the default gateway).
 */
public final class CarWifi {
    public static final String UNIT = "10.77.0.2";
    public static final String PHONE = "10.77.0.3";

    private CarWifi() {}

    public static Network give(Context context) throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(77);
        // Code that asks this network for a socket factory gets the JVM's plain one, so its
        // sockets reach the addresses through the host's own network.
        shadowOf(network).setSocketFactory(SocketFactory.getDefault());
        // Clearing first leaves this network as the only one the manager reports.
        shadowOf(manager).clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).addNetwork(network, info);
        // Wi-Fi transport plus NOT_VPN, so a check for a Wi-Fi network that is not a VPN matches
        // it.
        shadowOf(manager).setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build());
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan1");
        properties.addLinkAddress(new LinkAddress(PHONE + "/24"));
        // A null gateway makes the /24 reachable directly on wlan1; all other traffic takes the
        // default route below through UNIT.
        properties.addRoute(new RouteInfo(new IpPrefix("10.77.0.0/24"), null, "wlan1"));
        properties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(UNIT), "wlan1"));
        shadowOf(manager).setLinkProperties(network, properties);
        return network;
    }
}
