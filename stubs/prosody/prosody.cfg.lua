-- Configuration of Debian's prosody as the app's XMPP server (domain argo) for local runs and tests.
-- Plain TCP without TLS, PLAIN authentication, in-band registration (the backend replacement creates
-- each new user's account) and offline messages. scripts/servers.sh starts it with
-- PROSODY_DATA and XMPP_PORT set; nothing listens beyond 127.0.0.1.

run_as_root = true
data_path = ENV_PROSODY_DATA or "prosody-data"
pidfile = "prosody.pid"
certificates = ENV_PROSODY_DATA or "." -- none there: TLS is off
log = { { levels = { min = "info" }, to = "console" } }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_XMPP_PORT) or 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true

modules_enabled = { "roster", "saslauth", "register", "offline", "disco", "ping", "smacks", "posix" }
modules_disabled = { "s2s", "tls" }

VirtualHost "argo"
