/*
 * url() starts the server once and points the Firebase client's authentication at it. token()
 * makes credentials that server accepts, because both use SECRET. await() lets a test wait for
 * results that reach Unity later. The port is picked once and cached, so every test in the JVM
 * shares one server and whatever it stores.
 */
package com.obvanix.ldm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.firebase.client.Firebase;
import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Firebase backend stand-in (npm's firebase-server from stubs/firebase-server) on loopback,
 * started once per run, and the caller's side of the Firebase setup: its auth server, tokens
 * signed with the stand-in's secret, and waiting for Unity's messages on the main looper.
 */
final class FirebaseStandIn {

    /**
     * Used both as the server's -s argument and as token's HMAC key; if one changes without the
     * other, every token is refused.
     */
    private static final String SECRET = "ldm-stand-in-secret";
    private static String url;

    /**
     * synchronized so that two first callers cannot start two servers.
     */
    static synchronized String url() throws Exception {
        if (url == null) {
            int port;
            // Port 0 asks the OS for a free port; the socket is closed at once so that the server
            // can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            final Process server = new ProcessBuilder("stubs/firebase-server/node_modules/.bin/firebase-server",
                    "-p", "" + port, "-n", "localhost:" + port, "-s", SECRET)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The hook stops the node process when the JVM exits, since nothing else here destroys
            // it.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls until the server accepts a connection: at most 201 attempts 50 ms apart, about
            // 10 s. It gives up early with the last connect error if the process has already died.
            for (int tries = 0; ; tries++) {
                try (Socket ignored = new Socket("localhost", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    if (tries == 200 || !server.isAlive()) throw notYet;
                    Thread.sleep(50);
                }
            }
            url = "http://localhost:" + port;
            Firebase.getDefaultConfig().setAuthenticationServer(url);
        }
        return url;
    }

    /** A custom token (JWT, HS256) whose auth claims are {"uid": uid}, valid for an hour. */
    static String token(String uid) throws Exception {
        // In seconds, as iat and exp are, so exp = now + 3600 is one hour later.
        long now = System.currentTimeMillis() / 1000;
        // Header and payload are each base64url-encoded and joined by a dot, which is the signing
        // input. uid is pasted into the JSON as is, so it must not contain quotes or backslashes.
        String signed = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + base64(("{\"v\":0,\"iat\":" + now + ",\"exp\":" + (now + 3600) + ",\"d\":{\"uid\":\"" + uid + "\"}}").getBytes(UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA256"));
        // The signature is HMAC-SHA256 of the signing input under SECRET, appended as the third
        // dot-separated part.
        return signed + "." + base64(mac.doFinal(signed.getBytes(UTF_8)));
    }

    private static String base64(byte[] bytes) {
        // URL-safe alphabet without '=' padding, as JWT parts use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Runs the main looper until Unity gets a message for method, takes it, and gives its text. */
    static String await(String method) throws InterruptedException {
        // Matches messages shaped "AndroidIntegration.<method>(<text>)"; for example
        // "AndroidIntegration.ReceiveSetValueResult(ok)" gives "ok".
        String prefix = "AndroidIntegration." + method + "(";
        // Up to 500 rounds, each running the tasks queued on the main looper and then sleeping 20
        // ms, so it waits about 10 s before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(prefix)) {
                    // The removal is followed at once by a return, so the loop never goes on over
                    // the changed list. Removing the message also lets a second await for the same
                    // method find the next result.
                    UnityPlayer.messages.remove(message);
                    // Strips the prefix and the closing parenthesis.
                    return message.substring(prefix.length(), message.length() - 1);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Unity got no " + method + "; it got " + UnityPlayer.messages);
    }
}
