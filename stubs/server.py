#!/usr/bin/env python3
"""Stand-in for the servers the app talks to: the content/update server, the profile and leads
server (expo-server.example) and the news feed (feeds.example).

It listens on 127.0.0.1:<port> and answers the requests that reach it through the JVM's proxy
setting (absolute URLs); CONNECT is refused, so nothing leaves the machine. Every answer is
computed from the data folder (stubs/data, or the folder given after the port): each location's
pack.sql, expo.json and settings.json, and accounts.json. Accounts, visitors, leads and
subscribed devices are kept in memory from there on and change with the app's requests.

    python3 stubs/server.py PORT [DATA_DIR]
"""
import email.utils
import io
import json
import os
import random
import sqlite3
import struct
import sys
import tempfile
import threading
import time
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LOCK = threading.Lock()
STATE = {"tokens": {}, "sessions": {}, "devices": {}}


def load_accounts():
    with open(os.path.join(DATA, "accounts.json"), encoding="utf-8") as f:
        return json.load(f)


ACCOUNTS = load_accounts()


def location_dir(uid):
    d = os.path.join(DATA, "locations", uid)
    return d if uid and os.path.isfile(os.path.join(d, "expo.json")) else None


def read_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def mtime_ms(*paths):
    return max(int(os.path.getmtime(p) * 1000) for p in paths)


def png(color, w=64, h=64):
    """A solid placeholder image of the given #RRGGBB colour."""
    rgb = bytes(int(color[i:i + 2], 16) for i in (1, 3, 5))
    raw = b"".join(b"\0" + rgb * w for _ in range(h))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def lang_of(content_id):
    # android_2-<format>-<lang>-<mode>
    parts = content_id.split("-")
    return parts[2] if len(parts) > 3 else "ru"


def customs(uid, lang):
    """The expo's customisation files: name -> (file name, bytes, time in ms)."""
    d = location_dir(uid)
    expo_path, settings_path = os.path.join(d, "expo.json"), os.path.join(d, "settings.json")
    images = read_json(expo_path)["images"]
    t = mtime_ms(expo_path)
    files = {name: (name + ".png", png(images[name], 48, 80), t) for name in ("splash", "bg_main", "bg_other")}
    with open(settings_path, "rb") as f:
        files["settings"] = ("settings.json", f.read(), mtime_ms(settings_path))
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name, color in images["res"].items():
            z.writestr(name + ".png", png(color))
    files["res"] = ("res.zip", buf.getvalue(), t)
    return files


def pack_time(uid):
    d = location_dir(uid)
    return mtime_ms(os.path.join(d, "pack.sql"), os.path.join(d, "expo.json"))


def page(title, body, item):
    """A detail page; initData receives {fav, note} from the app. Its action links are the
    app's file:///<action> links."""
    script = ("<script>function initData(d){document.getElementById('fav').textContent=d.fav?'\u2605':'\u2606';"
              "document.getElementById('note').textContent=d.note||'';}</script>") if item else ""
    links = ('<p><a id="fav" href="file:///add_to_fav">\u2606</a> <a href="file:///remove_from_fav">\u2715</a> '
             '<a href="file:///add_to_notes">\u270e</a> <span id="note"></span></p>') if item else ""
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title>%s</head><body><h1>%s</h1>%s%s</body></html>'
            % (title, script, title, links, body)).encode("utf-8")


def build_pack(uid, lang):
    """The content pack as a zip: data/db.<lang>, data/db_locals.sqlite, data/html, data/icons,
    data/ads, data/map/map.json and bin/TIMER."""
    d = location_dir(uid)
    expo = read_json(os.path.join(d, "expo.json"))
    with open(os.path.join(d, "pack.sql"), encoding="utf-8") as f:
        sql = f.read()
    tmp = tempfile.mkdtemp()
    db_path, locals_path = os.path.join(tmp, "db"), os.path.join(tmp, "locals")
    db = sqlite3.connect(db_path)
    db.executescript(sql)
    db.commit()
    loc = sqlite3.connect(locals_path)
    loc.executescript(";".join(s for s in sql.split(";") if "_fav (" in s or "_notes (" in s))
    loc.commit()
    loc.close()
    images = expo["images"]
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.write(db_path, "data/db." + lang)
        z.write(locals_path, "data/db_locals.sqlite")
        z.writestr("bin/TIMER", str(pack_time(uid)))
        html = "data/html/"
        z.writestr(html + "about.html", page(expo["name"][lang], "<p>%s</p>" % expo["about"][lang], False))
        for name, text in expo["pages"].items():
            z.writestr(html + name, page(name, "<p>%s</p>" % text[lang], False))
        for cid, name, descr, phone, site in db.execute("SELECT comp_id, name, description, phone, site FROM companies"):
            pav = [r[0] for r in db.execute("SELECT pav_name_id FROM pav_to_comp WHERE comp_id = ?", (cid,))]
            body = "<p>%s</p>" % descr
            body += "".join('<p><a href="file:///local_pavilion/%s">%s</a></p>' % (p, p) for p in pav)
            body += '<p><a href="tel:%s">%s</a></p>' % (phone, phone) if phone else ""
            body += '<p><a href="%s">%s</a></p>' % (site, site) if site else ""
            z.writestr(html + "%d.html" % cid, page(name, body, True))
        for eid, title, descr in db.execute("SELECT ev_id, title, description FROM ev_dates GROUP BY ev_id"):
            sp = db.execute("SELECT speakers.sp_id, name FROM sp_to_ev JOIN speakers ON speakers.sp_id = sp_to_ev.sp_id "
                            "WHERE ev_id = ?", (eid,)).fetchall()
            body = "<p>%s</p>" % descr + "".join(
                '<p><a href="file:///go_to_details?id=%d&type=speaker">%s</a></p>' % s for s in sp)
            z.writestr(html + "ev%d.html" % eid, page(title, body, True))
        for sid, name, reg in db.execute("SELECT sp_id, name, regaliums FROM speakers"):
            ev = db.execute("SELECT ev_dates.ev_id, title FROM sp_to_ev JOIN ev_dates ON ev_dates.ev_id = sp_to_ev.ev_id "
                            "WHERE sp_id = ? GROUP BY ev_dates.ev_id", (sid,)).fetchall()
            body = "<p>%s</p>" % reg + "".join('<p><a href="file:///go_to_details?id=%d&type=event">%s</a></p>' % e for e in ev)
            z.writestr(html + "sp%d.html" % sid, page(name, body, True))
        icons = db.execute("SELECT icon FROM companies UNION SELECT icon FROM speakers").fetchall()
        for (icon,) in icons:
            if icon:
                z.writestr("data/icons/" + icon, png(images["icons"]))
        for (ad,) in db.execute("SELECT image_file FROM ads"):
            base, ext = os.path.splitext(ad)
            z.writestr("data/ads/%s@2x%s" % (base, ext), png(images["ads"], 320, 50))
        m = expo["map"]
        z.writestr("data/map/map.json", json.dumps({
            "width": m["width"], "height": m["height"], "dests": m["dests"],
            "floors": [{"num": f["num"], "name": f["name"][lang]} for f in m["floors"]]}, ensure_ascii=False))
    db.close()
    for p in (db_path, locals_path):
        os.remove(p)
    os.rmdir(tmp)
    return buf.getvalue()


def rss(uid, lang):
    expo = read_json(os.path.join(location_dir(uid), "expo.json"))
    items = ""
    for n in expo["news"]:
        t = time.strptime(n["date"], "%Y-%m-%dT%H:%M:%SZ")
        items += ("<item><title>%s</title><link>http://feeds.example/location/%s/news/%d</link>"
                  "<description><![CDATA[<p>%s</p>]]></description><pubDate>%s</pubDate></item>"
                  % (n["title"][lang], uid, n["id"], n["text"][lang], email.utils.formatdate(time.mktime(t) - time.timezone)))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>%s</title>%s</channel></rss>'
            % (expo["name"][lang], items)).encode("utf-8")


def expo_list(org, lang):
    expos = []
    root = os.path.join(DATA, "locations")
    for uid in sorted(os.listdir(root)):
        if location_dir(uid):
            e = read_json(os.path.join(root, uid, "expo.json"))
            if e.get("organizer") == org:
                expos.append({"uniqueId": uid, "name": {lang: {"str": e["name"][lang]}}, "time": e["dates"]})
    return {"expos": expos, "total": len(expos)}


def account_by_email(mail):
    return next((a for a in ACCOUNTS["accounts"] if a["email"].lower() == (mail or "").lower()), None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: " + (fmt % args) + "\n")

    def do_CONNECT(self):
        self.send_error(405, "CONNECT is refused: only the stand-in hosts are served")

    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def params(self):
        q = {k: v[-1] for k, v in parse_qs(urlsplit(self.path).query).items()}
        if self.command == "POST":
            n = int(self.headers.get("Content-Length") or 0)
            q.update({k: v[-1] for k, v in parse_qs(self.rfile.read(n).decode("utf-8")).items()})
        return q

    def cookies(self):
        out = {}
        for part in (self.headers.get("Cookie") or "").split(";"):
            if "=" in part:
                k, v = part.strip().split("=", 1)
                out[k] = v.strip('"')
        return out

    def account(self, q):
        """The account that the request's token, session or credential cookies stand for."""
        c = self.cookies()
        with LOCK:
            mail = STATE["tokens"].get(q.get("ak-fivesec-token")) or STATE["sessions"].get(c.get("ak-session"))
            cred = STATE["sessions"].get(c.get("ak-triple-cred-token"))
        if not mail and cred and cred == c.get("ak-triple-cred-email"):
            mail = cred
        return account_by_email(mail)

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get("Host", "")).split(":")[0]
        parts = [p for p in url.path.split("/") if p]
        q = self.params()
        try:
            if host == "feeds.example" and len(parts) == 5 and parts[2:] == ["feeds", "news", "rss"]:
                if not location_dir(parts[1]):
                    return self.send(404, {"error": "unknown location"})
                return self.send(200, rss(parts[1], q.get("language", "ru")), "application/rss+xml; charset=utf-8")
            if host != "expo-server.example":
                return self.send(404, {"error": "unknown host " + host})
            if parts[:2] == ["mobile", "update"] and len(parts) >= 4:
                return self.update(parts[2], parts[3], parts[4:], q)
            if parts[:3] == ["expos", "rest", "orgexpolist"] and len(parts) == 5:
                return self.send(200, expo_list(parts[3], parts[4]))
            if parts[:2] == ["profile", "subscribe"] and len(parts) == 3:
                with LOCK:
                    STATE["devices"][parts[2]] = {"orgid": q.get("orgid"), "token": q.get("token")}
                return self.send(200, {"ok": True})
            if parts[0] == "auth":
                return self.auth(parts[1:], q)
            if parts[0] in ("tracked", "leadgenapi"):
                return self.leads(parts, q)
            return self.send(404, {"error": "unknown path"})
        except BrokenPipeError:
            pass

    def update(self, uid, content_id, rest, q):
        lang = lang_of(content_id)
        if not location_dir(uid):
            if rest and rest[0] == "alldatacheck":
                return self.send(200, {})
            return self.send(200, {"res": {"recaching": False}, "error": "unknown uid " + uid}, "text/plain; charset=utf-8")
        files = customs(uid, lang)
        if not rest:
            return self.send(200, build_pack(uid, lang), "application/zip",
                             [("Content-Disposition", 'attachment; filename="%s%s.zip"' % (uid, lang))])
        if rest[0] == "alldatacheck":
            out = {}
            for name, (_, body, t) in files.items():
                if t > int(q.get(name, "0") or 0):
                    out[name] = {"l": len(body)}
            out["app_data"] = pack_time(uid) > int(q.get("app_data", "0") or 0)
            return self.send(200, out)
        if rest[0] == "getdata" and q.get("data") in files:
            fname, body, _ = files[q["data"]]
            return self.send(200, body, "application/zip", [("Content-Disposition", 'attachment; filename="%s"' % fname)])
        return self.send(404, {"error": "unknown update request"})

    def auth(self, parts, q):
        if parts == ["login"]:
            acc = account_by_email(q.get("email"))
            if not acc or acc["password"] != q.get("pass"):
                return self.send(200, {"status": 1, "error": "invalid credentials"})
            token = "%032x" % random.getrandbits(128)
            with LOCK:
                STATE["tokens"][token] = acc["email"]
            return self.send(200, {"status": 0, "temptoken": token})
        acc = self.account(q)
        if parts == ["zones"]:
            if not acc:
                return self.send(200, {"status": "invalid_cred"})
            session = "%032x" % random.getrandbits(128)
            headers = [("Set-Cookie", "ak-session=%s; Path=/" % session)]
            with LOCK:
                STATE["sessions"][session] = acc["email"]
                if q.get("ak-fivesec-token-remember-credentials") == "true":
                    cred = "%032x" % random.getrandbits(128)
                    STATE["sessions"][cred] = acc["email"]
                    for k, v in (("serial", "1"), ("email", acc["email"]), ("token", cred)):
                        headers.append(("Set-Cookie", "ak-triple-cred-%s=%s; Path=/; Max-Age=2592000" % (k, v)))
            return self.send(200, acc["zones"], headers=headers)
        if parts == ["check"]:
            return self.send(200, {"loggedin": acc is not None})
        if parts == ["logout"]:
            session = self.cookies().get("ak-session")
            with LOCK:
                STATE["sessions"].pop(session, None)
            return self.send(200, {"ok": True})
        return self.send(404, {"error": "unknown auth request"})

    def leads(self, parts, q):
        acc = self.account(q)
        if not acc:
            return self.send(403, {"error": "not logged in"})
        since, limit = int(q.get("from_time") or 0), int(q.get("limit") or 100)
        if parts == ["tracked", "UniRegUser"]:
            with LOCK:
                vis = sorted((v for v in ACCOUNTS["visitors"] if v["ts"] > since), key=lambda v: v["ts"])[:limit]
            return self.send(200, {"arr": [{"obj": v["obj"], "ts": v["ts"]} for v in vis]})
        zone_ids = {z["id"] for z in acc["zones"]}
        if parts == ["tracked", "ScanUserRef"]:
            zone = int(q.get("extraId", "zone_-1")[5:])
            with LOCK:
                found = [dict(l) for l in ACCOUNTS["leads"] if l["zone"] == zone and zone in zone_ids and l["updated_at"] > since]
            return self.send(200, {"arr": [{"obj": l} for l in found]})
        if parts == ["leadgenapi", "upload"]:
            users = []
            now = int(time.time() * 1000)
            with LOCK:
                for v in json.loads(q.get("vals") or "[]"):
                    if v.get("zone") not in zone_ids:
                        continue
                    lead = {"barcode": v.get("barcode") or "", "comment": v.get("comment") or "", "zone": v["zone"],
                            "manager": v.get("manager", -1), "updated_at": now}
                    if v.get("shortcode"):
                        lead["code"] = v["shortcode"]
                    ACCOUNTS["leads"] = [l for l in ACCOUNTS["leads"] if not (
                        l["zone"] == lead["zone"] and l["barcode"] == lead["barcode"])] + [lead]
                    answer = {"synched": 1, "time": now, "zone": v["zone"], "barcode": lead["barcode"]}
                    if v.get("shortcode"):
                        answer["shortcode"] = v["shortcode"]
                    users.append(answer)
            return self.send(200, {"users": users})
        return self.send(404, {"error": "unknown leads request"})


def main():
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stub server on 127.0.0.1:%d with data %s" % (port, DATA), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
