package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the camera data server: serves the camerasads.json that it is given at
 * https://speedcam-data.example:8888/camerasads.json (the host name reaches this machine through
 * the hosts file stubs/hosts, set as jdk.net.hosts.file).
 */
public class CameraDataServer extends StubHttpsServer {

    private final byte[] camerasAds;

    public CameraDataServer(byte[] camerasAds) throws Exception {
        super(8888);
        this.camerasAds = camerasAds;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())
                && "/camerasads.json".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 200, camerasAds);
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }
}
