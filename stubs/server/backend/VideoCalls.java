package backend;

import org.json.JSONObject;

/**
 * Calls between two users: each step of a call (videoCall with callEvent ring, accept, reject,
 * cancel or hangup) is handed to the other party as the server event videoCall, and the call is
 * kept as both parties' history, with how it ended and how long it was connected.
 */
class VideoCalls {

    static void register(Backend b) {
        Store s = b.store;
        b.on("videoCall", c -> {
            JSONObject step = c.body.getJSONObject("emitData");
            String event = step.optString("callEvent");
            JSONObject call;
            synchronized (s) {
                call = s.calls.get(step.optString("callID"));
                if (call == null && "ring".equals(event)) {
                    call = new JSONObject().put("callID", step.getString("callID"))
                            .put("callerID", c.userId()).put("calleeID", step.getString("calleeID"))
                            .put("isVideo", step.optBoolean("isVideo")).put("createdDate", Store.now())
                            .put("status", "ringing").put("duration", 0);
                    s.calls.put(call.getString("callID"), call);
                }
            }
            String caller = call == null ? null : call.getString("callerID");
            String callee = call == null ? null : call.getString("calleeID");
            if (call == null || !c.userId().equals(caller) && !c.userId().equals(callee)) {
                return Call.error(404, "No such call");
            }
            if ("accept".equals(event)) {
                call.put("status", "accepted").put("acceptedDate", Store.now());
            } else if ("reject".equals(event) || "cancel".equals(event)) {
                call.put("status", "reject".equals(event) ? "rejected" : "cancelled").put("endedDate", Store.now());
            } else if ("hangup".equals(event)) {
                long accepted = Store.millis(call.opt("acceptedDate"));
                call.put("status", "ended").put("endedDate", Store.now())
                        .put("duration", accepted > 0 ? System.currentTimeMillis() - accepted : 0);
            }
            c.backend.push(c.userId().equals(caller) ? callee : caller, step);
            return Call.ok("call", Store.copy(call));
        });
        b.on("getCallHistory", c -> Call.ok("calls", Store.array(s.callsOf(c.userId()))));
    }
}
