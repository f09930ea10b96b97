/*
 * Stand-in for the translation server at translations.example, which can't be had: a small local server of the two
 * requests the translation screen makes (TranslationImportFromServerTask, TranslationSaveChangesToServerTask).
 * - add.php?app_package=..&lang_code=..: stores the posted e[<name>]=<English>&t[<name>]=<translation> pairs under
 *   the package and language, answers {"success":true,"stored":<pairs stored>}.
 * - get.php?app_package=..&lang_code=..: answers the stored translations of the package and language,
 *   {"success":true,"translations":[{"name":..,"translation":..},..]}.
 * It keeps what it is sent while it runs. It listens on 127.0.0.1 at the ports of the screen's URLs, 80 (http) and
 * 443 (https), so the JVM that runs the screen needs two settings:
 *   -Djdk.net.hosts.file=stubs/example/translations/hosts            translations.example is 127.0.0.1
 *   -Djavax.net.ssl.trustStore=target/translations.example.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * The server's key store is that trust store: if it doesn't exist, the server makes it (keytool) with a self-signed
 * certificate of translations.example. Tests start it (start()) in the test method or @Before: TLS is then the
 * provider the Android host installed (Conscrypt), under which the JDK's own TLS fails. By hand: run main() with the
 * same two settings (as root, for the ports), e.g. java -cp target/classes:<gson jar> example.translations.TranslationServer.
 */
package example.translations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TranslationServer {
    public static final String HOST = "translations.example";
    static final String PATH = "/android/services/api/translations/";

    /** package -> language -> name -> {English, translation} */
    private final Map<String, Map<String, Map<String, String[]>>> store = new LinkedHashMap<>();
    private HttpServer http, https;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Translation server on http://" + HOST + " and https://" + HOST + " (127.0.0.1:80, :443)");
    }

    public static TranslationServer start() throws Exception {
        TranslationServer server = new TranslationServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.https = https;
        for (HttpServer s : new HttpServer[] { server.http, server.https }) {
            s.createContext(PATH, server::handle);
            s.start();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The stored translations of a package in a language, by name. */
    public synchronized Map<String, String> getTranslations(String appPackage, String langCode) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : translations(appPackage, langCode).entrySet())
            result.put(e.getKey(), e.getValue()[1]);
        return result;
    }

    private Map<String, String[]> translations(String appPackage, String langCode) {
        return store.computeIfAbsent(appPackage, p -> new LinkedHashMap<>()).computeIfAbsent(langCode, l -> new LinkedHashMap<>());
    }

    /** Stores the t[name] values of the form, each with its e[name]; gives how many. */
    private synchronized int add(String appPackage, String langCode, Map<String, String> form) {
        int stored = 0;
        for (Map.Entry<String, String> e : form.entrySet())
            if (e.getKey().startsWith("t[") && e.getKey().endsWith("]")) {
                String name = e.getKey().substring(2, e.getKey().length() - 1);
                translations(appPackage, langCode).put(name, new String[] { form.get("e[" + name + "]"), e.getValue() });
                stored++;
            }
        return stored;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String appPackage = query.get("app_package"), langCode = query.get("lang_code");
        JsonObject answer = new JsonObject();
        int status = 200;
        switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
            case "add.php":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer.addProperty("success", true);
                answer.addProperty("stored", add(appPackage, langCode, parseForm(body)));
                break;
            case "get.php":
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> e : getTranslations(appPackage, langCode).entrySet()) {
                    JsonObject translation = new JsonObject();
                    translation.addProperty("name", e.getKey());
                    translation.addProperty("translation", e.getValue());
                    list.add(translation);
                }
                answer.addProperty("success", true);
                answer.add("translations", list);
                break;
            default:
                status = 404;
                answer.addProperty("error", "no such service");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** name=value pairs joined by '&', each URL-encoded. */
    static Map<String, String> parseForm(String form) {
        Map<String, String> result = new LinkedHashMap<>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return result;
    }

    /** TLS with the key of the trust store the clients use, made first if it doesn't exist. */
    static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore"), password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (path == null || password == null)
            throw new IllegalStateException("set javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword (see TranslationServer)");
        if (!new File(path).exists()) {
            int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", HOST,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", path, "-storepass", password).inheritIO().start().waitFor();
            if (exit != 0)
                throw new IOException("keytool failed: " + exit);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(path)) {
            keyStore.load(is, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
