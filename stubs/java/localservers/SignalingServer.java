// Part of the backend replacement (stubs/java/localservers): the signaling WebSocket server that
// the server info's SIGNAL address names. It matches searching clients, makes rooms for direct
// calls, registers clients in rooms and relays SDP and ICE payloads between the two members.
//
// Client -> server frames:
//   {"cmd":"search","clientid":id,"msg":"{\"age\":..,\"genderCode\":..,\"regionId\":..}"}
//   {"cmd":"direct","clientid":id,"msg":"{\"answerid\":callee}"}
//   {"cmd":"register","roomid":room,"clientid":id}
//   {"cmd":"send","msg":payload}      payload goes as it is to the other member of the room
//   {"cmd":"bye"}                     leaves the room; closing the socket does the same
// Server -> client frames are {"msg":text,"error":text,"errorCode":n}; msg holds a JSON text:
//   {"type":"search","offerid","answerid","roomid"}  to both matched clients (offerid = the one
//                                                      that waited longer, who makes the offer)
//   {"type":"direct","offerid","answerid","roomid"}  to the caller
//   a relayed payload, or {"type":"bye"} when the other member leaves
// plus {"cmd":"registered","roomid","clientid","msg":"","error":"","errorCode":0} after a register.
// Errors: 1007 when a search finds no partner within the matching timeout (system property
// matchingTimeoutMs, default 30000), 1004 for a register in an unknown room or a send outside one.
//
// Two searchers match when each one's filters fit the other's profile, field by field (age,
// genderCode, regionId); "A", "00", "ALL" and "" mean any. Profiles come from setProfiles; a
// client without one fits every filter.
package localservers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class SignalingServer extends WebSocketServer {
    public static final int ERROR_INVALID_ROOM = 1004;
    public static final int ERROR_MATCHING_TIMEOUT = 1007;

    private static final List<String> ANY = Arrays.asList("A", "00", "ALL", "");

    private final long matchingTimeoutMs = Long.getLong("matchingTimeoutMs", 30000L);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SignalingServer-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Random random = new Random();
    // Not the server object itself: WebSocketServer.stop holds that while it waits for the
    // thread that calls onClose.
    private final Object lock = new Object();
    private final List<Client> searching = new ArrayList<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private volatile Function<String, String[]> profiles;

    /**
     * One connected socket.
     */
    private static final class Client {
        final WebSocket socket;
        String id;
        String[] filter;
        ScheduledFuture<?> timeout;
        Room room;

        Client(WebSocket socket) {
            this.socket = socket;
        }
    }

    /**
     * Two members; a member's frames wait in pending until it registers a socket.
     */
    private static final class Room {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, WebSocket> sockets = new HashMap<>();
        final Map<String, List<String>> pending = new HashMap<>();

        Room(String id) {
            this.id = id;
        }

        String other(String member) {
            for (String id : members) {
                if (!id.equals(member)) {
                    return id;
                }
            }
            return null;
        }
    }

    public SignalingServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /**
     * Sets where a client's profile comes from: client id to {age, genderCode, regionId} in the
     * codes the search filters use, or null when unknown.
     */
    public void setProfiles(Function<String, String[]> profiles) {
        this.profiles = profiles;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client(conn));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client client = conn.getAttachment();
        if (client != null) {
            synchronized (lock) {
                leave(client);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("SignalingServer: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = conn.getAttachment();
        synchronized (lock) {
            try {
                handle(client, JsonParser.parseString(message).getAsJsonObject());
            } catch (RuntimeException e) {
                sendError(conn, 1000, "bad frame: " + e.getMessage());
            }
        }
    }

    private void handle(Client client, JsonObject json) {
        WebSocket conn = client.socket;
        switch (text(json, "cmd")) {
            case "search":
                search(client, text(json, "clientid"), JsonParser.parseString(text(json, "msg")).getAsJsonObject());
                break;
            case "direct":
                direct(client, text(json, "clientid"), text(JsonParser.parseString(text(json, "msg")).getAsJsonObject(), "answerid"));
                break;
            case "register":
                register(client, text(json, "roomid"), text(json, "clientid"));
                break;
            case "send":
                Room room = client.room;
                if (room == null || room.sockets.get(client.id) != conn) {
                    sendError(conn, ERROR_INVALID_ROOM, "not registered in a room");
                } else {
                    deliver(room, room.other(client.id), text(json, "msg"));
                }
                break;
            case "bye":
                leave(client);
                break;
            default:
                sendError(conn, 1000, "unknown command");
        }
    }

    private void search(Client client, String clientId, JsonObject filter) {
        leave(client);
        client.id = clientId;
        client.filter = new String[]{text(filter, "age"), text(filter, "genderCode"), text(filter, "regionId")};
        for (Client other : searching) {
            if (!other.id.equals(clientId) && fits(client.filter, other.id) && fits(other.filter, clientId)) {
                searching.remove(other);
                other.timeout.cancel(false);
                Room room = newRoom(other.id, clientId);
                other.room = room;
                client.room = room;
                JsonObject match = new JsonObject();
                match.addProperty("type", "search");
                match.addProperty("offerid", other.id);
                match.addProperty("answerid", clientId);
                match.addProperty("roomid", room.id);
                sendMessage(other.socket, match.toString());
                sendMessage(client.socket, match.toString());
                return;
            }
        }
        searching.add(client);
        client.timeout = timer.schedule(() -> {
            synchronized (lock) {
                if (searching.remove(client)) {
                    sendError(client.socket, ERROR_MATCHING_TIMEOUT, "matching timeout");
                }
            }
        }, matchingTimeoutMs, TimeUnit.MILLISECONDS);
    }

    private void direct(Client client, String callerId, String calleeId) {
        leave(client);
        client.id = callerId;
        Room room = newRoom(callerId, calleeId);
        client.room = room;
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "direct");
        reply.addProperty("offerid", callerId);
        reply.addProperty("answerid", calleeId);
        reply.addProperty("roomid", room.id);
        sendMessage(client.socket, reply.toString());
    }

    private void register(Client client, String roomId, String clientId) {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.contains(clientId)) {
            sendError(client.socket, ERROR_INVALID_ROOM, "invalid room");
            return;
        }
        if (client.room != room) {
            leave(client);
        }
        client.id = clientId;
        client.room = room;
        room.sockets.put(clientId, client.socket);
        JsonObject reply = frame("", "", 0);
        reply.addProperty("cmd", "registered");
        reply.addProperty("roomid", roomId);
        reply.addProperty("clientid", clientId);
        client.socket.send(reply.toString());
        List<String> waiting = room.pending.remove(clientId);
        if (waiting != null) {
            for (String frame : waiting) {
                client.socket.send(frame);
            }
        }
    }

    /**
     * Ends the client's search, or takes it out of its room and tells the other member bye.
     */
    private void leave(Client client) {
        if (searching.remove(client)) {
            client.timeout.cancel(false);
        }
        Room room = client.room;
        client.room = null;
        if (room == null || (room.sockets.containsKey(client.id) && room.sockets.get(client.id) != client.socket)) {
            return;
        }
        room.members.remove(client.id);
        room.sockets.remove(client.id);
        room.pending.remove(client.id);
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        } else {
            deliver(room, room.other(client.id), "{\"type\":\"bye\"}");
        }
    }

    private void deliver(Room room, String to, String payload) {
        if (to == null) {
            return;
        }
        String frame = frame(payload, "", 0).toString();
        WebSocket socket = room.sockets.get(to);
        if (socket != null && socket.isOpen()) {
            socket.send(frame);
        } else {
            room.pending.computeIfAbsent(to, k -> new ArrayList<>()).add(frame);
        }
    }

    private Room newRoom(String offerId, String answerId) {
        String id;
        do {
            id = Integer.toString(100000000 + random.nextInt(900000000));
        } while (rooms.containsKey(id));
        Room room = new Room(id);
        room.members.add(offerId);
        room.members.add(answerId);
        rooms.put(id, room);
        return room;
    }

    /**
     * Whether a filter {age, genderCode, regionId} fits the profile of the given client.
     */
    private boolean fits(String[] filter, String clientId) {
        Function<String, String[]> source = profiles;
        String[] profile = source == null ? null : source.apply(clientId);
        if (profile == null) {
            return true;
        }
        for (int i = 0; i < filter.length; i++) {
            if (!ANY.contains(filter[i]) && !filter[i].equals(profile[i])) {
                return false;
            }
        }
        return true;
    }

    private static void sendMessage(WebSocket socket, String msg) {
        if (socket.isOpen()) {
            socket.send(frame(msg, "", 0).toString());
        }
    }

    private static void sendError(WebSocket socket, int code, String error) {
        if (socket.isOpen()) {
            socket.send(frame("", error, code).toString());
        }
    }

    private static JsonObject frame(String msg, String error, int errorCode) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", msg);
        json.addProperty("error", error);
        json.addProperty("errorCode", errorCode);
        return json;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }
}
