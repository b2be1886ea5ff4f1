-- The XMPP server for the app (Debian's prosody), run by tools/servers.sh as a process of the project.
-- Address, port, domain and the admin (jabber_system_account) come from valravik_config.properties via servers.sh.
pidfile = "/tmp/valravik-prosody/prosody.pid"
data_path = "/tmp/valravik-prosody/data"
run_as_root = true
certificates = "/tmp/valravik-prosody"
plugin_paths = { ENV_PWD .. "/tools/prosody-modules" } -- servers.sh runs prosody in the project folder
log = { info = "/tmp/valravik-prosody/prosody.log" }
interfaces = { ENV_JABBER_HOST }
c2s_ports = { tonumber(ENV_JABBER_PORT) }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
admins = { ENV_JABBER_SYSTEM_ACCOUNT .. "@" .. ENV_JABBER_SERVER }
-- No SASL: Android lacks javax.security.sasl, so the app logs in with jabber:iq:auth (legacyauth).
modules_enabled = { "roster"; "disco"; "presence"; "message"; "iq"; "offline"; "legacyauth"; "admin_adhoc"; "ping";
	"legacy_error_codes"; "drop_deleted_roster" }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
VirtualHost(ENV_JABBER_SERVER)
