-- Prosody (Debian 12 package "prosody") as the chat server for local runs and tests: loopback only,
-- no TLS, PLAIN allowed. Start it from this folder (the start command and the tests do):
--   mkdir -p data certs && prosody --config "$PWD/prosody.cfg.lua" -F
-- The virtual host is the XMPP domain that the API stand-in's config.do hands the app ("localhost").
run_as_root = true

pidfile   = "prosody.pid"
data_path = "data"
log = {
	{ levels = { min = "info" }, to = "console" };
}

interfaces     = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports      = { 5222 }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"ping";
	"register";
	"posix";
	"offline";  -- keeps messages for a user who is not connected
}
modules_disabled = {
	"s2s";
	"s2s_auth_certs";
}

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
certificates = "certs"

authentication = "internal_hashed"
storage = "internal"
allow_registration = true

VirtualHost "localhost"

-- group chats (XMucChatManager): rooms live on conference.localhost
Component "conference.localhost" "muc"
	-- a room that any member joins first is open at once and stays when empty, so the app's
	-- creator (who configures it later) and the other members find the same room
	muc_room_locking = false
	muc_room_default_persistent = true
