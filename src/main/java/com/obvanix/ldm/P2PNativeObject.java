/*
 * Bridges Unity to the Firebase client. Unity passes single strings whose fields are joined by
 * "|t|", or dictionaries encoded with "|m|" between items and "|k|" between key and value. Results
 * go back as UnitySendMessage calls to the AndroidIntegration object, and dictionaries use the
 * same encoding on the way back. connectImpl must run first, because every other method
 * dereferences the firebase field, which is null before connecting and again after disconnectImpl.
 * The listeners map is shared by the child-added start and stop methods and by disconnectImpl, and
 * it holds at most one listener per node.
 */
package com.obvanix.ldm;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class P2PNativeObject {

    // Firebase reference
    private Firebase firebase;

    // Listeners being used
    private final Map<String, ChildEventListener> listeners = new HashMap<String, ChildEventListener>();

    // Separators as regular expressions; the backslashes are removed when building a dictionary
    private static final String MAP_ITEMS_TOKEN = "\\|m\\|";
    private static final String MAP_KEY_VALUE_TOKEN = "\\|k\\|";
    private static final String VALUES_TOKEN = "\\|t\\|";
    /**
     * Stays true for the object's lifetime, so Firebase.setAndroidContext runs only on the first
     * connect.
     */
    private boolean initialized;

    public P2PNativeObject() {
        initialized = false;
    }

    public void connectImpl(final String url) {

        // If not intialized, initialize android context
        if (!initialized) {
            Firebase.setAndroidContext(UnityPlayer.currentActivity);
            initialized = true;
        }

        final String[] urlAndToken = url.split(VALUES_TOKEN);
        final String rootAddress = urlAndToken[0];
        final String token = urlAndToken[1];

        // Creating the Firebase; online again after a disconnectImpl
        firebase = new Firebase(rootAddress);
        Firebase.goOnline();

        final Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {

            @Override
            public void onAuthenticated(AuthData authData) {

                final Map<String, String> values = new HashMap<String, String>();

                final Map<String, Object> authMap = authData.getAuth();

                // Auth claims with null values are dropped, and every other claim is sent to Unity
                // as its toString text.
                for (final Map.Entry<String, Object> entry : authMap.entrySet()) {
                    final Object mapObject = entry.getValue();

                    if (null != mapObject) {

                        values.put(entry.getKey(), mapObject.toString());
                    }
                }

                UnityPlayer.UnitySendMessage("AndroidIntegration", "ReceiveAuthOkResult", buildDictionary(values));
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                UnityPlayer.UnitySendMessage("AndroidIntegration", "ReceiveAuthErrorResult", getErrorString(firebaseError));
            }
        };

        // The result arrives later on one of the two handler methods, not as a return value.
        firebase.authWithCustomToken(token, authResultHandler);
    }

    private String getErrorString(FirebaseError firebaseError) {
        final StringWriter errorSW = new StringWriter();
        final PrintWriter errorPW = new PrintWriter(errorSW);
        // The stack trace is captured into a string so it can travel to Unity as text.
        firebaseError.toException().printStackTrace(errorPW);
        final String stackTrace = errorSW.toString();

        final StringBuilder errorBuilder = new StringBuilder();

        // The result has the form "code - message. details - stack trace".
        errorBuilder.append(firebaseError.getCode());
        errorBuilder.append(" - ");
        errorBuilder.append(firebaseError.getMessage());
        errorBuilder.append(". ");
        errorBuilder.append(firebaseError.getDetails());
        errorBuilder.append(" - ");
        errorBuilder.append(stackTrace);

        return errorBuilder.toString();
    }

    public void disconnectImpl(final String value) {
        // Each tracked listener is detached from the child address it was stored under before the
        // map is cleared.
        for (Map.Entry<String, ChildEventListener> entry : listeners.entrySet()) {

            final String address = entry.getKey();

            final ChildEventListener listener = entry.getValue();

            firebase.child(address).removeEventListener(listener);
        }

        listeners.clear();

        firebase.unauth();

        Firebase.goOffline();

        // After this, every method except connectImpl throws NullPointerException until
        // connectImpl runs again.
        firebase = null;
    }

    public void setValueImpl(final String data) {

        // Expects "address|t|value". The value is stored as a string at the child path, and Unity
        // is told the outcome.
        final String[] addressAndValue = data.split(VALUES_TOKEN);
        final String address = addressAndValue[0];
        final String value = addressAndValue[1];

        firebase.child(address).setValue(value, new Firebase.CompletionListener() {

            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                // A null error means the write succeeded, and Unity receives the literal "ok".
                if (firebaseError == null) {
                    UnityPlayer.UnitySendMessage("AndroidIntegration", "ReceiveSetValueResult", "ok");
                } else {
                    UnityPlayer.UnitySendMessage("AndroidIntegration", "ReceiveSetValueResult", getErrorString(firebaseError));
                }
            }
        });
    }

    public void removeImpl(final String address) {
        // No completion listener is given, so Unity receives no result for removals.
        firebase.child(address).removeValue();
    }

    public void pushImpl(final String value) {

        final Map<String, String> data = parseDictionary(value);
        // The "_node_" entry names the parent path and is removed so it is not written. For
        // example, "_node_|k|chat|m|msg|k|hi" writes {t: server timestamp, msg: "hi"} under a new
        // child of "chat".
        final String node = data.remove("_node_");
        final Map<String, Object> dataMap = new HashMap<String, Object>();

        // Input entries are copied after this line, so an input key "t" replaces the server
        // timestamp.
        dataMap.put("t", ServerValue.TIMESTAMP);

        for (final Map.Entry<String, String> entry : data.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }

        // push() creates a child with a generated unique key, so repeated calls never overwrite
        // each other.
        firebase.child(node).push().setValue(dataMap);
    }

    public void callQueryOnceForDictionaryImpl(final String node) {

        final Map<String, String> dict = new HashMap<String, String>();

        final ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only non-null values are kept, as strings. A cancellation sends the same
                // callback with the error under the "_error_" key. A node with no value gives an
                // empty dictionary.
                final Map<String, Object> map = dataSnapshot.getValue(Map.class);

                if (null != map) {
                    for (final Map.Entry<String, Object> entry : map.entrySet()) {

                        final Object entryOfMap = entry.getValue();

                        if (null != entryOfMap) {
                            dict.put(entry.getKey(), entryOfMap.toString());
                        }
                    }
                }

                UnityPlayer.UnitySendMessage("AndroidIntegration", "CallQueryOnceForDictionaryResult", buildDictionary(dict));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Errors reuse the normal result callback, and the error text sits under "_error_"
                // alongside any entries already gathered.
                dict.put("_error_", getErrorString(firebaseError));
                UnityPlayer.UnitySendMessage("AndroidIntegration", "CallQueryOnceForDictionaryResult", buildDictionary(dict));
            }
        };

        final Firebase firebaseChild = firebase.child(node);
        // A single-value listener fires once and is not tracked in the listeners map.
        firebaseChild.addListenerForSingleValueEvent(valueEventListener);
    }

    public void callStopListenForChildAddedEventImpl(final String node) {

        // When no listener is stored for the node, remove returns null and the call does nothing.
        final ChildEventListener childEventListener = listeners.remove(node);

        if (null != childEventListener) {
            firebase.child(node).removeEventListener(childEventListener);
        }
    }

    public void callStartListenForChildAddedEventImpl(final String node) {

        final ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChild) {

                final Map<String, String> dict = new HashMap<String, String>();
                // Each added child is expected to be a map, and only its non-null values are
                // converted to strings.
                final Map<String, Object> map = snapshot.getValue(Map.class);

                for (final Map.Entry<String, Object> entry : map.entrySet()) {

                    final Object entryOfMap = entry.getValue();

                    if (null != entryOfMap) {
                        dict.put(entry.getKey(), entryOfMap.toString());
                    }
                }

                // Tags the result with the watched node so Unity can tell the listeners apart.
                // This replaces any child field that is also named "_node_".
                dict.put("_node_", node);

                UnityPlayer.UnitySendMessage("AndroidIntegration", "CallStartListenForChildAddedEventResult", buildDictionary(dict));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChild) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChild) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                // A cancelled listener stays in the listeners map until it is stopped or
                // disconnectImpl runs.
                UnityPlayer.UnitySendMessage("AndroidIntegration", "CallStartListenForChildAddedEventWithProblems", getErrorString(firebaseError));
            }
        };

        // A listener already started for node is removed first, so only one stays attached.
        callStopListenForChildAddedEventImpl(node);
        listeners.put(node, childEventListener);

        // On attach, onChildAdded fires for up to the last 20 existing children and then for each
        // child added later.
        firebase.child(node).limitToLast(20).addChildEventListener(childEventListener);
    }

    // This provides a way for the C# client to deserialize the items in the dictionary
    private String buildDictionary(final Map<String, String> dictionary) {
        final String data;

        // A null or empty map becomes the empty string.
        if ((null == dictionary) || (0 >= dictionary.size())) {
            data = "";
        } else {
            final StringBuilder dataBuilder = new StringBuilder(100);

            final Iterator<Map.Entry<String, String>> iterator = dictionary.entrySet().iterator();

            Map.Entry<String, String> entry;

            // A do-while is safe here because the map is known to be non-empty. For example,
            // {a:"1", b:"2"} becomes "a|k|1|m|b|k|2", with the order set by HashMap iteration.
            do {
                entry = iterator.next();

                // Removing the backslashes turns the regex constants into the literal separators
                // "|k|" and "|m|".
                dataBuilder.append(entry.getKey()).append(MAP_KEY_VALUE_TOKEN.replace("\\", "")).append(entry.getValue());

                if (iterator.hasNext()) {
                    dataBuilder.append(MAP_ITEMS_TOKEN.replace("\\", ""));
                }
            } while (iterator.hasNext());

            data = dataBuilder.toString();
        }

        return data;
    }

    // This provides a way for the Android client to deserialize the items in the dictionary
    private Map<String, String> parseDictionary(final String dictionary) {

        final Map<String, String> transferedDictionary = new HashMap<String, String>();

        // Blank input gives an empty map. Items that don't split into exactly key and value are
        // dropped; "a|k|" keeps its empty value. A repeated key keeps its last value.
        if ((null != dictionary) && (0 < dictionary.trim().length())) {
            // Splitting on the regex treats the "|" characters literally, and String.split drops
            // trailing empty items, so "a|k|1|m|" yields a single item.
            final String[] dictionaryItems = dictionary.split(MAP_ITEMS_TOKEN);

            for (final String dictionaryItem : dictionaryItems) {

                // Split the pair key and value
                final String[] keyAndValue = dictionaryItem.split(MAP_KEY_VALUE_TOKEN, -1);

                if (2 == keyAndValue.length) {

                    // Add value to the dictionary
                    transferedDictionary.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        }

        return transferedDictionary;
    }
}
