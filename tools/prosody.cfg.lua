-- The XMPP server for the app (Debian's prosody), run by tools/servers.sh as a process of the project.
-- Port and host match valravik_config.properties (jabber_port, jabber_server); 10000 is jabber_system_account.
pidfile = "/tmp/valravik-prosody/prosody.pid"
data_path = "/tmp/valravik-prosody/data"
run_as_root = true
certificates = "/tmp/valravik-prosody"
plugin_paths = { ENV_PWD .. "/tools/prosody-modules" } -- servers.sh runs prosody in the project folder -- relative to the project folder, where servers.sh runs prosody
log = { info = "/tmp/valravik-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
admins = { "10000@localhost" }
-- No SASL: Android lacks javax.security.sasl, so the app logs in with jabber:iq:auth (legacyauth).
modules_enabled = { "roster"; "disco"; "presence"; "message"; "iq"; "offline"; "legacyauth"; "admin_adhoc"; "ping"; "legacy_error_codes" }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
VirtualHost "localhost"
