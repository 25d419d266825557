// Stand-in for the app's payment backend (rsa_url) and the payment gateway, on 127.0.0.1 at a free port. It answers
// unpaid; only a test sets paid.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PaymentBackend {
  public final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
  public volatile boolean paid;
  public volatile String decrypted;
  private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

  public PaymentBackend() throws IOException {
    server.createContext("/", this::handle);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  public void stop() {
    server.stop(0);
  }

  private static Map<String, String> parse(String form) {
    Map<String, String> values = new HashMap<>();
    for (String pair : form.split("&")) {
      int at = pair.indexOf('=');
      values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), UTF_8));
    }
    return values;
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
    String orderId = form.getOrDefault("order_id", "");
    String body;
    try {
      if (exchange.getRequestURI().getPath().equals("/rsa")) {
        if (orderId.isEmpty() || form.getOrDefault("access_code", "").isEmpty()) {
          body = "{\"rsakey\":\"!ERROR!Invalid order\"}";
        } else {
          KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
          keys.put(orderId, pair);
          body = "{\"rsakey\":\"" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\"}";
        }
      } else {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(orderId).getPrivate());
        decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(form.get("enc_val"))), UTF_8);
        Map<String, String> payment = parse(decrypted);
        body = String.format("{\"order_id\":\"%s\",\"amount\":\"%s\",\"currency\":\"%s\",\"order_status\":\"%s\"}",
            orderId, payment.get("amount"), payment.get("currency"), paid ? "Success" : "Failure");
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    byte[] bytes = body.getBytes(UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
