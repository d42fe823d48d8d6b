package com.obvanix.ldm;

import static com.obvanix.ldm.FirebaseStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class P2PNativeObjectTest {

    private final P2PNativeObject firebase = new P2PNativeObject();
    private String url;

    @Before
    public void connect() throws Exception {
        url = FirebaseStandIn.url();
        Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
        UnityPlayer.messages.clear();
        // Connect takes "url|t|token"; the auth result is awaited so that the test's calls run
        // authenticated.
        firebase.connectImpl(url + "|t|" + FirebaseStandIn.token("player1"));
        assertEquals("uid|k|player1", await("ReceiveAuthOkResult"));
    }

    @After
    public void disconnect() {
        // Takes an empty argument; disconnecting also stops listeners, as the last test shows, so
        // none carry into the next test.
        firebase.disconnectImpl("");
    }

    /** Unity's side of the dictionary format: "key|k|value" items joined by "|m|". */
    private static Map<String, String> dictionary(String data) {
        Map<String, String> map = new HashMap<String, String>();
        // The -1 limit keeps an empty value, so "note|k|" maps note to "" instead of leaving no
        // second element.
        for (String item : data.split("\\|m\\|")) {
            String[] keyAndValue = item.split("\\|k\\|", -1);
            map.put(keyAndValue[0], keyAndValue[1]);
        }
        return map;
    }

    @Test
    public void malformedTokenIsRefused() throws Exception {
        // A second object with a bad token; its error text must start with the code -7 followed by
        // " - ".
        new P2PNativeObject().connectImpl(url + "|t|not-a-token");

        assertTrue(await("ReceiveAuthErrorResult").startsWith("-7 - "));
    }

    @Test
    public void setValueIsAcknowledgedAndReadBack() throws Exception {
        // setValue takes "path|t|value"; reading the parent gives its children as a dictionary,
        // here "player1|k|42".
        firebase.setValueImpl("scores/player1|t|42");
        assertEquals("ok", await("ReceiveSetValueResult"));

        firebase.callQueryOnceForDictionaryImpl("scores");
        assertEquals("player1|k|42", await("CallQueryOnceForDictionaryResult"));
    }

    @Test
    public void removedValueIsGone() throws Exception {
        firebase.setValueImpl("inventory/sword|t|1");
        firebase.setValueImpl("inventory/shield|t|2");
        // Both acknowledgements are awaited, so both writes have landed before the removal.
        await("ReceiveSetValueResult");
        await("ReceiveSetValueResult");

        // The removal gives no awaited result, yet the query right after it must already miss the
        // child.
        firebase.removeImpl("inventory/sword");
        firebase.callQueryOnceForDictionaryImpl("inventory");

        assertEquals("shield|k|2", await("CallQueryOnceForDictionaryResult"));

        firebase.callQueryOnceForDictionaryImpl("inventory/sword");
        // A path holding no data gives an empty string.
        assertEquals("", await("CallQueryOnceForDictionaryResult"));
    }

    @Test
    public void pushedChildrenReachTheListenerUntilItStops() throws Exception {
        // The _node_ entry names the list to push to, and the other pairs become the child's
        // fields. Each child comes back with _node_ and a numeric t besides those fields.
        firebase.pushImpl("_node_|k|chat|m|msg|k|hi|m|note|k|");
        // The listener starts after the first push and still reports it, so children that already
        // exist are delivered when it starts.
        firebase.callStartListenForChildAddedEventImpl("chat");

        Map<String, String> first = dictionary(await("CallStartListenForChildAddedEventResult"));
        assertEquals("chat", first.get("_node_"));
        assertEquals("hi", first.get("msg"));
        assertEquals("", first.get("note"));
        assertTrue(first.get("t"), Long.parseLong(first.get("t")) > 1500000000000L);

        firebase.pushImpl("_node_|k|chat|m|msg|k|again");
        assertEquals("again", dictionary(await("CallStartListenForChildAddedEventResult")).get("msg"));

        firebase.callStopListenForChildAddedEventImpl("chat");
        firebase.pushImpl("_node_|k|chat|m|msg|k|unheard");
        // Awaiting this later write shows the server has handled the unheard push too, so an empty
        // message list really means no child event was sent.
        firebase.setValueImpl("chat-done|t|yes");
        assertEquals("ok", await("ReceiveSetValueResult"));
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void disconnectStopsListeningAndConnectIsAnsweredAgain() throws Exception {
        firebase.callStartListenForChildAddedEventImpl("lobby");
        // A listener is started and at once dropped by the disconnect; after reconnecting as
        // player2, a push to lobby must not reach it.
        firebase.disconnectImpl("");

        firebase.connectImpl(url + "|t|" + FirebaseStandIn.token("player2"));
        assertEquals("uid|k|player2", await("ReceiveAuthOkResult"));
        firebase.pushImpl("_node_|k|lobby|m|msg|k|hi");
        firebase.setValueImpl("lobby-done|t|yes");
        assertEquals("ok", await("ReceiveSetValueResult"));
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }
}
