#!/usr/bin/env python3
"""Stand-in servers for what the app calls and cannot reach here, all served on this machine:
the app's panel server (https apps.media-host.example), the games feed (https games.example),
TMDB's API and images (https api.themoviedb.org, image.tmdb.org) on port 443 with one certificate
for the four names, and an Xtream-style playlist server (plain http, iptv.example:8089).
Answers are computed from the request and data.json; POST /_reset (any https name) reloads it,
merging the JSON body's keys over it. Tests and runs point the names here with stubs/hosts."""
import base64, datetime, json, os, random, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGE = open(os.path.join(HERE, "image.png"), "rb").read()
state = {}


def reset(extra=None):
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        state.clear()
        state.update(json.load(f))
    state.update(extra or {})


def mac_label(mac):
    return ":".join(mac[i:i + 2] for i in range(0, 12, 2))


def device(mac):
    """The panel's record of a device; an unknown MAC is registered with a new key and no playlists."""
    mac = mac.upper()
    rec = state["devices"].setdefault(mac, {
        "device_key": "%06d" % random.randrange(10 ** 6),
        "expiredDate": (datetime.date.today() + datetime.timedelta(days=7)).isoformat(),
        "result": []})
    return dict(rec, mac_address=mac_label(mac), qr_url_short=state["panel"]["qr_url"] + mac)


def user_for(q):
    name, password = q.get("username", ""), q.get("password", "")
    return next((u for u in state["users"] if u["username"] == name and u["password"] == password), None)


def tmdb_search(kind, q):
    text = q.get("query", "").lower()
    year = q.get("year") or q.get("first_air_date_year")
    title, date = ("title", "release_date") if kind == "movie" else ("name", "first_air_date")
    return [{k: t.get(k) for k in ("id", title, date, "overview", "backdrop_path", "poster_path")}
            for t in state["tmdb"][kind]
            if text in t[title].lower() and (not year or t[date].startswith(year))]


def tmdb_details(kind, tid, q):
    t = next((t for t in state["tmdb"][kind] if str(t["id"]) == tid), None)
    if t is None:
        return 404, {"status_code": 34, "status_message": "The resource you requested could not be found."}
    return 200, {k: v for k, v in t.items() if k != "credits" or "credits" in q.get("append_to_response", "")}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, form):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        q.update(form)
        host = (self.headers.get("Host") or "").split(":")[0]
        path = url.path
        if host == "iptv.example":
            return self.playlist(path, q)
        if path == "/_reset":
            return reset(json.loads(form["body"]) if form.get("body") else None) or (200, {"ok": True})
        if host == "apps.media-host.example":
            if path == "/app/cores.json":
                return 200, state["theme"]
            if path == "/app/img/bg.png":
                return 200, IMAGE, "image/png"
            if path == "/app/api/backdrop.php":
                return 200, b"<html><body style='background:#0D47A1;color:#fff'>UniTV</body></html>", "text/html"
            if path == "/app/api/register.php":
                return 200, device(base64.b64decode(q["device_id"]).decode())
            if path == "/app/api/activate.php":  # the panel site's "Ative pelo MAC"
                mac = q["mac"].replace(":", "").upper()
                device(mac)
                rec = state["devices"][mac]
                rec["result"].append({"id": str(len(rec["result"]) + 1), "name": q["name"], "url": q["url"]})
                rec.update(note_title=state["panel"]["note_title"], note_content=state["panel"]["note_content"])
                return 200, device(mac)
        if host == "games.example" and path == "/retornojogosmx.json":
            return 200, state["jogos"]
        if host == "api.themoviedb.org":
            parts = path.strip("/").split("/")
            if parts[:2] == ["3", "search"] and parts[2] in ("movie", "tv"):
                return 200, {"page": 1, "results": tmdb_search(parts[2], q)}
            if len(parts) == 3 and parts[1] in ("movie", "tv"):
                return tmdb_details(parts[1], parts[2], q)
        if host == "image.tmdb.org" and path.startswith("/t/p/"):
            name = "/" + path.split("/", 4)[-1]
            if (name + '"') in json.dumps(state):
                return 200, IMAGE, "image/png"
        return 404, {"error": "not found"}

    def playlist(self, path, q):
        if path == "/player_api.php":
            user = user_for(q)
            action = q.get("action")
            if not action:
                if not user:
                    return 200, {"user_info": {"auth": 0}}
                return 200, {"user_info": dict(user, auth=1), "server_info": {"url": "iptv.example", "port": "8089"}}
            if not user:
                return 401, {"user_info": {"auth": 0}}
            key = {"get_vod_categories": "vod_categories", "get_vod_streams": "vod_streams",
                   "get_series_categories": "series_categories", "get_series": "series"}.get(action)
            return (200, state[key]) if key else (200, [])
        parts = path.strip("/").split("/")
        if len(parts) == 4 and parts[0] == "movie":
            if not user_for({"username": parts[1], "password": parts[2]}):
                return 401, {"error": "unauthorized"}
            sid, _, ext = parts[3].partition(".")
            if any(str(v["stream_id"]) == sid and v.get("container_extension") == ext for v in state["vod_streams"]):
                return 200, b"\x00\x00\x00\x18ftypmp42", "video/mp4"
        return 404, {"error": "not found"}

    def handle_one(self, form):
        code, body, *ctype = self.route(form)
        self.send(code, body, *ctype)

    def do_GET(self):
        self.handle_one({})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if "json" in (self.headers.get("Content-Type") or ""):
            form = {"body": raw}
        else:
            form = {k: v[0] for k, v in parse_qs(raw).items()}
        self.handle_one(form)

    def log_message(self, *args):
        pass


def main():
    reset()
    http = ThreadingHTTPServer(("127.0.0.1", 8089), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "standin.pem"))
    https.socket = ctx.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print("stand-ins: https on 127.0.0.1:443, playlist server on http://iptv.example:8089", flush=True)
    https.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
