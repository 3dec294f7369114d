package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Sign-in, sessions and the account: syncOS (the team's app settings, pointing at this server),
 * loginV2, refreshTokenV2, logout, passwords, active sessions, push ids, onboarding, and the
 * sign-up queue that makes a new user and team.
 */
class AccountCalls {

    /**
     * Names served without a session: the bootstrap, sign-in and sign-up calls, and the closing of
     * the caller's own socket (sent after logout has ended the session).
     */
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("syncOS", "loginV2", "refreshTokenV2", "disconnectSocket",
            // A signed-out app still sends its logs (logout itself logs and uploads).
            "putLogs",
            "getUserOrganizations", "getDefaultPasswordStatus", "resetPassword", "getOrganizationDomain",
            "getAuthenticationMethod", "processInvite", "createInvitationUserV2", "syncOrganizationV2",
            "acceptInvitationV2", "updateProfileV2", "getAuthTokenSecretKeyV2", "getFileMobileDetails", "save_location", "mylist", "trackLocation"));

    /** Role the sign-up queue asks for (createInvitationUserV2 roleID): the team's creator. */
    private static final String CREATOR_ROLE_ID = "5513ef90540b17f2d9634755";
    /** What never leaves the server in a user record. */
    static final String[] PRIVATE = {"password", "defaultPassword", "favorites", "blocked", "notificationSettings",
            "searchKeys", "onboarding", "lastSeenDate"};

    static void register(Backend b) {
        Store s = b.store;
        b.on("syncOS", c -> syncOS(c));
        b.on("loginV2", c -> login(c));
        b.on("refreshTokenV2", c -> {
            // A token past its time is renewed too; one the server ended is not.
            synchronized (s) {
                Store.Session old = s.sessions.get(c.header("token"));
                if (old == null || !old.secret.equals(c.header("secretkey"))) {
                    return Call.error(1100, "Session expired");
                }
                s.sessions.remove(old.token);
                old.token = Store.randomHex(32);
                old.secret = Store.randomHex(32);
                old.expires = System.currentTimeMillis() + 86400000L;
                s.sessions.put(old.token, old);
                return Call.ok("token", old.token, "accessToken", old.token, "secretKey", old.secret);
            }
        });
        b.on("logout", c -> {
            synchronized (s) {
                s.sessions.remove(c.session.token);
            }
            return Call.ok();
        });
        b.on("disconnectSocket", c -> {
            if (c.client != null) {
                c.afterAck = c.client::disconnect;
            }
            return Call.ok();
        });
        b.on("getUserOrganizations", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject user : s.usersByEmail(c.body.optString("email"), null)) {
                list.put(org(s.orgs.get(user.getString("organizationID"))));
            }
            return Call.ok("organizations", list);
        });
        b.on("getDefaultPasswordStatus", c -> {
            JSONObject user = only(s.usersByEmail(c.body.optString("email"), c.body.optString("subdomain")));
            if (user == null || !user.optString("password").equals(c.body.optString("password"))) {
                return Call.error(500, "Invalid email or password");
            }
            return Call.ok("defaultPassword", user.optBoolean("defaultPassword"));
        });
        b.on("resetPassword", c -> {
            JSONObject user = only(s.usersByEmail(c.body.optString("email"), c.body.optString("organization")));
            if (user == null) {
                return Call.error(501, "This e-mail address belongs to no team");
            }
            // A new password to be changed at the next sign-in, sent by mail (kept in the outbox).
            user.put("password", Store.randomHex(8)).put("defaultPassword", true);
            s.received.add(new JSONObject().put("mail", "resetPassword").put("to", user.getString("email"))
                    .put("password", user.getString("password")));
            return Call.ok();
        });
        b.on("resetDefaultPassword", c -> {
            JSONObject user = s.users.get(c.body.optString("targetUserID", c.userId()));
            if (user == null || !user.optString("organizationID").equals(c.orgId())) {
                return Call.error(404, "No such user");
            }
            user.put("password", c.body.getString("password")).put("defaultPassword", false);
            return Call.ok();
        });
        b.on("updatePassword", c -> {
            c.user.put("password", c.body.getString("password")).put("defaultPassword", false);
            return Call.ok();
        });
        b.on("getUserActiveSessions", c -> {
            JSONArray list = new JSONArray();
            for (Store.Session session : s.sessionsOf(c.userId())) {
                list.put(new JSONObject().put("deviceID", session.deviceId).put("deviceName", session.deviceName)
                        .put("deviceType", String.valueOf(session.deviceType)).put("IP", session.ip)
                        .put("timestamp", String.valueOf(session.timestamp)).put("userID", c.userId())
                        .put("organizationID", c.orgId()));
            }
            return Call.ok("data", list);
        });
        b.on("terminateSession", c -> {
            for (Store.Session session : s.sessionsOf(c.userId())) {
                if (String.valueOf(session.timestamp).equals(c.body.optString("timestamp"))) {
                    end(c, session);
                }
            }
            return Call.ok();
        });
        b.on("terminateAllSessions", c -> {
            for (Store.Session session : s.sessionsOf(c.userId())) {
                if (session != c.session) {
                    end(c, session);
                }
            }
            return Call.ok();
        });
        b.on("updatePushIdentifierV2", c -> {
            c.session.pushId = c.body.optString("pushServiceID");
            return Call.ok();
        });
        b.on("getOnboardingStatus", c -> Call.ok("onboarding", c.user.optString("onboarding")));
        b.on("updateUserFirstLoginData", c -> {
            c.user.put("onboarding", Store.now()).put("isFirstLogin", false);
            return Call.ok("onboarding", c.user.getString("onboarding"));
        });
        b.on("atcw", c -> {
            // Sent when the user accepts the terms (the syncs ask for them until then, "Z"), with the
            // build the device runs, against the team's current one (ABV): isLatest unless older.
            c.user.put("termsAccepted", true);
            String current = s.orgs.get(c.orgId()).getJSONObject("settings").optString("ABV");
            String build = c.body.optString("buildVersion").replaceFirst("^a-", "");
            return Call.ok("buildVersion", current, "isLatest", current.isEmpty() || !older(build, current));
        });
        b.on("getUserBranding", c -> Call.ok("organization", org(s.orgs.get(c.orgId()))));
        registerSignup(b);
    }

    /** Whether dotted version a is older than b ("1.9" older than "1.10"). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int n = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (m != n) {
                return m < n;
            }
        }
        return false;
    }

    private static void end(Call c, Store.Session session) {
        synchronized (c.store) {
            c.store.sessions.remove(session.token);
        }
        c.backend.disconnect(session);
    }

    private static JSONObject only(List<JSONObject> users) {
        return users.isEmpty() ? null : users.get(0);
    }

    /** The team's app settings with every server address pointing at this stand-in. */
    private static JSONObject syncOS(Call c) throws JSONException {
        Store s = c.store;
        String subdomain = c.body.optString("subdomain");
        JSONObject org = s.orgBySubdomain(subdomain);
        List<JSONObject> users = s.usersByEmail(c.body.optString("email"), null);
        if (!users.isEmpty() && (org == null || s.usersByEmail(c.body.optString("email"), subdomain).isEmpty())) {
            org = s.orgs.get(users.get(0).getString("organizationID"));
        }
        if (org == null) {
            return Call.error(404, "No team " + subdomain);
        }
        JSONObject settings = new JSONObject(org.getJSONObject("settings").toString());
        String url = c.backend.url();
        settings.put("RU", url).put("SU", c.backend.socketUrl()).put("AFU", url).put("FU", url).put("ESU", url)
                .put("IU", url).put("BU", url).put("TU", url + "/pages/terms.html");
        return Call.ok("orgSettings", settings);
    }

    private static JSONObject login(Call c) throws JSONException {
        Store s = c.store;
        JSONObject user = only(s.usersByEmail(c.body.optString("email"), c.body.optString("domain")));
        if (user == null || user.optBoolean("isDelete")) {
            return Call.error(500, "Invalid email or password");
        }
        String authKey = s.orgs.get(user.getString("organizationID")).getJSONObject("settings").optString("AK");
        boolean valid = c.body.has("password")
                ? user.optString("password").equals(c.body.optString("password"))
                : !authKey.isEmpty() && authKey.equals(c.body.optString("authKey"));
        if (!valid) {
            return Call.error(500, "Invalid email or password");
        }
        String deviceId = c.header("deviceid") != null ? c.header("deviceid") : c.body.optString("deviceId");
        synchronized (s) {
            // A device signs in once: its earlier session ends.
            for (Store.Session old : s.sessionsOf(user.getString("userID"))) {
                if (deviceId.equals(old.deviceId)) {
                    s.sessions.remove(old.token);
                }
            }
        }
        Store.Session session = s.newSession(user.getString("userID"));
        session.deviceId = deviceId;
        session.deviceName = c.header("devicename");
        session.deviceType = c.body.optInt("deviceType", 2);
        session.ip = c.header("ip") != null ? c.header("ip") : c.remoteIp;
        return signedIn(c, user, session);
    }

    /** The sign-in reply: the user with its team, and the session's token and secret. */
    static JSONObject signedIn(Call c, JSONObject user, Store.Session session) throws JSONException {
        JSONObject org = org(c.store.orgs.get(user.getString("organizationID")));
        JSONObject json = Store.copy(user, PRIVATE);
        json.put("userId", user.getString("userID")).put("organization", org)
                .put("token", session.token).put("accessToken", session.token).put("secretKey", session.secret);
        return Call.ok("serverDate", Store.now(), "user", json, "userId", user.getString("userID"), "organization", org,
                "token", session.token, "accessToken", session.token, "secretKey", session.secret);
    }

    static JSONObject org(JSONObject org) throws JSONException {
        return Store.copy(org, "settings");
    }

    // ---------------------------------------------------------------------------------------
    // Sign-up: getAuthenticationMethod -> processInvite -> createInvitationUserV2 ->
    // syncOrganizationV2 -> acceptInvitationV2 -> updateProfileV2 (isSignUp), and invitations.

    private static void registerSignup(Backend b) {
        Store s = b.store;
        b.on("getOrganizationDomain", c -> Call.ok("Success", s.orgBySubdomain(c.body.optString("OrganizationDomain")) != null));
        b.on("getAuthenticationMethod", c -> {
            // A verification code sent to the address (kept in the outbox), valid for a day.
            String email = c.body.getString("email").toLowerCase(Locale.US);
            JSONObject invitation = new JSONObject().put("invitationID", Store.id()).put("email", email)
                    .put("name", c.body.optString("name")).put("key", String.format(Locale.US, "%06d", (int) (Math.random() * 1e6)))
                    .put("type", s.usersByEmail(email, null).isEmpty() ? "email" : "password")
                    .put("verificationSentDate", Store.now()).put("expires", System.currentTimeMillis() + 86400000L);
            synchronized (s) {
                s.invitations.put(invitation.getString("invitationID"), invitation);
            }
            s.received.add(new JSONObject().put("mail", "verification").put("to", email).put("key", invitation.getString("key")));
            return Call.ok("authenticationMethod", Store.copy(invitation, "expires", "email", "name").put("isExpired", 0));
        });
        b.on("processInvite", c -> {
            JSONObject invitation = s.invitations.get(c.body.optString("invitationID"));
            if (invitation == null || !invitation.getString("key").equals(c.body.optString("validationCode"))) {
                return Call.error(1001, "Invalid verification code");
            }
            if (invitation.getLong("expires") < System.currentTimeMillis()) {
                return Call.error(1002, "The verification code has expired");
            }
            invitation.put("personID", invitation.optString("personID", Store.id()));
            return Call.ok("personID", invitation.getString("personID"));
        });
        b.on("createInvitationUserV2", c -> {
            JSONObject invitation = byPerson(s, c.body.optString("personID"));
            if (invitation == null) {
                return Call.error(404, "No such invitation");
            }
            JSONObject user = new JSONObject().put("userID", Store.id()).put("personID", invitation.getString("personID"))
                    .put("name", c.body.optString("name")).put("email", invitation.getString("email"))
                    .put("roleType", CREATOR_ROLE_ID.equals(c.body.optString("roleID")) ? 1 : 20).put("userType", 1)
                    .put("organizationID", invitation.optString("organizationID")).put("isFirstLogin", true)
                    .put("status", "").put("lastSeenPrivacy", 1);
            synchronized (s) {
                s.users.put(user.getString("userID"), user);
            }
            return Call.ok("_id", user.getString("userID"));
        });
        b.on("syncOrganizationV2", c -> {
            if (!c.body.has("organization")) {
                // The signed-in user's sync form: the team as it is now.
                if (c.user == null) {
                    return Call.error(1101, "Invalid token");
                }
                return Call.ok("organizations", org(s.orgs.get(c.orgId())));
            }
            JSONObject user = s.users.get(c.body.optString("userID"));
            JSONObject wanted = c.body.getJSONObject("organization");
            if (user == null) {
                return Call.error(404, "No such user");
            }
            if (s.orgBySubdomain(wanted.optString("subdomain")) != null) {
                return Call.error(409, "The team address is taken");
            }
            JSONObject template = s.orgs.values().iterator().next();
            JSONObject org = new JSONObject().put("_id", Store.id()).put("name", wanted.optString("name"))
                    .put("subdomain", wanted.optString("subdomain").toLowerCase(Locale.US)).put("logoImage", "")
                    .put("logoThumbnail", "").put("adminUserID", user.getString("userID")).put("updatedOn", Store.now())
                    .put("settings", new JSONObject(template.getJSONObject("settings").toString()));
            synchronized (s) {
                s.orgs.put(org.getString("_id"), org);
            }
            user.put("organizationID", org.getString("_id"));
            return Call.ok("organization", org(org));
        });
        b.on("acceptInvitationV2", c -> {
            JSONObject user = s.users.get(c.body.optString("userID"));
            String orgId = c.body.optString("organizationID");
            if (user == null || !s.orgs.containsKey(orgId)) {
                return Call.error(404, "No such user or team");
            }
            user.put("organizationID", orgId);
            JSONObject invitation = s.invitations.get(c.body.optString("invitationID"));
            if (invitation != null) {
                invitation.put("accepted", Store.now());
            }
            return Call.ok();
        });
        b.on("sendInvitationV2", c -> {
            JSONArray people = c.body.optJSONArray("people");
            for (int i = 0; people != null && i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                JSONObject invitation = new JSONObject().put("invitationID", Store.id())
                        .put("organizationID", c.orgId()).put("invitedBy", c.userId())
                        .put("email", person.optString("email").toLowerCase(Locale.US)).put("phone", person.opt("phone"))
                        .put("key", String.format(Locale.US, "%06d", (int) (Math.random() * 1e6)))
                        .put("verificationSentDate", Store.now()).put("expires", System.currentTimeMillis() + 7 * 86400000L);
                synchronized (s) {
                    s.invitations.put(invitation.getString("invitationID"), invitation);
                }
                s.received.add(new JSONObject().put("mail", "invitation").put("to", person).put("key", invitation.getString("key")));
            }
            return Call.ok();
        });
    }

    private static JSONObject byPerson(Store s, String personId) {
        synchronized (s) {
            for (JSONObject invitation : s.invitations.values()) {
                if (personId.equals(invitation.optString("personID"))) {
                    return invitation;
                }
            }
        }
        return null;
    }
}
