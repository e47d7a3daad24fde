#!/usr/bin/env python3
"""A plain stand-in for the box's control side (the box is a device), for runs and tests.

Listens on 127.0.0.1: UDP 1403 for "<id>#<command>" datagrams, and HTTP port 80 for
GET /httpapi.asp?command=<command> with Basic auth admin:admin. Every UDP command is acknowledged
with "<id>#<mac>#rsv_ok"; all but setApmode and wifiConnectAp then get "<id>#<mac>#<data>".
The networks the box sees, with their passwords, come from box_networks.json beside this file;
storage figures are the real usage of the folders it serves.
"""
import base64
import http.server
import json
import os
import shutil
import socketserver
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
MAC = "00:0C:43:30:52:88"
DISKS = [("share", "/tmp/sharebox-smb/share")]
ACK_ONLY = ("setApmode", "wifiConnectAp")

state = {"repeater": False, "joined": None, "status": "F", "apssid": ""}
lock = threading.Lock()


def networks():
    with open(os.path.join(HERE, "box_networks.json")) as f:
        return json.load(f)


def size_text(n):
    for unit in ("B", "KB", "MB", "GB"):
        if n < 1024:
            return "%.1f%s" % (n, unit)
        n /= 1024.0
    return "%.1fTB" % n


def storage():
    disks = []
    for name, path in DISKS:
        if os.path.isdir(path):
            usage = shutil.disk_usage(path)
            disks.append({"name": name, "Used": size_text(usage.used),
                          "Available": size_text(usage.free),
                          "Use": "%d%%" % round(100.0 * usage.used / usage.total)})
    return {"List": disks}


def run(command):
    """Carries out one command and returns the data it answers."""
    name, _, args = command.partition(",")
    with lock:
        if name == "storageInfo":
            return storage()
        if name == "getApStatus":
            return {"OpMode": "3" if state["repeater"] else "0",
                    "ConnStatus": state["status"], "apssid": state["apssid"]}
        if name == "setApmode":
            state["repeater"] = args == "2"
            if not state["repeater"]:
                state.update(joined=None, status="F")
            return "rsv_ok"
        if name == "GetApcliList":
            return {"aplist": [
                {key: net[key] for key in ("ssid", "bssid", "rssi", "channel", "auth", "encry", "extch")}
                | {"connected": "1" if net["ssid"] == state["joined"] else "0"}
                for net in networks()]}
        if name == "wifiConnectAp":
            fields = args.split(",")
            ssid, password = fields[0], fields[4] if len(fields) > 4 else ""
            net = next((n for n in networks() if n["ssid"] == ssid), None)
            ok = net is not None and password == net["password"]
            state.update(joined=ssid if ok else state["joined"], status="T" if ok else "F", apssid=ssid)
            return "rsv_ok"
        if name == "DisconnectAP":
            state.update(joined=None, status="F")
            return {"ConnStatus": "F"}
        return "unknown command"


def text(data):
    return data if isinstance(data, str) else json.dumps(data, separators=(",", ":"))


class UDPHandler(socketserver.BaseRequestHandler):
    def handle(self):
        packet, sock = self.request
        cmd_id, _, command = packet.decode("utf-8", "replace").strip("\0").partition("#")
        data = text(run(command))
        sock.sendto(("%s#%s#rsv_ok" % (cmd_id, MAC)).encode(), self.client_address)
        if not command.startswith(ACK_ONLY):
            sock.sendto(("%s#%s#%s" % (cmd_id, MAC, data)).encode(), self.client_address)


class HTTPHandler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        auth = self.headers.get("Authorization", "").strip()
        expected = "Basic " + base64.b64encode(b"admin:admin").decode()
        url = urllib.parse.urlparse(self.path)
        query = urllib.parse.parse_qs(url.query)
        if auth != expected:
            self.reply(401, "Unauthorized", {"WWW-Authenticate": 'Basic realm="box"'})
        elif url.path != "/httpapi.asp" or "command" not in query:
            self.reply(404, "Not found")
        else:
            self.reply(200, text(run(query["command"][0])))

    def reply(self, code, body, headers=None):
        self.send_response(code)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body.encode())))
        self.end_headers()
        self.wfile.write(body.encode())

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    socketserver.ThreadingUDPServer.allow_reuse_address = True
    http.server.ThreadingHTTPServer.allow_reuse_address = True
    udp = socketserver.ThreadingUDPServer(("127.0.0.1", 1403), UDPHandler)
    web = http.server.ThreadingHTTPServer(("127.0.0.1", 80), HTTPHandler)
    threading.Thread(target=udp.serve_forever, daemon=True).start()
    web.serve_forever()
