package fakebackend;

import java.util.Map;

/** The storage-ticket result socket (wss, port 7443): tells a member's open screen what the cashier did. */
final class EcdtSocket {

    static void push(String mberno, String type, Map<String, Object> data) {
        FakeBackend.log("socket to " + mberno + ": " + type + " " + Json.write(data));
    }
}
