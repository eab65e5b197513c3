"""Stand-in for the Appium server and the phone with the speed test app (not Appium): answers, on
127.0.0.1:4723 in the JSON wire protocol, only the calls that SpeedTestApp makes.
Usage: python3 stubs/appium_stub.py wifi|data "DOWN/UP" ["DOWN/UP" ...]  (one measurement per test)"""
import base64, json, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer

network, results = sys.argv[1], [r.split("/") for r in sys.argv[2:]]
shown, tests = ["", ""], 0
ids = {"Begin Test": "0", "org.zwanoo.android.speedtest:id/downloadSpeed": "1",
       "org.zwanoo.android.speedtest:id/uploadSpeed": "2"}


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


# A blank 1x1 white PNG for the screen.
SCREEN = base64.b64encode(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
                          + chunk(b"IDAT", zlib.compress(b"\0\xff\xff\xff")) + chunk(b"IEND", b"")).decode()


class Phone(BaseHTTPRequestHandler):
    def answer(self):
        global shown, tests
        path = self.path[len("/wd/hub"):]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        status, value = 0, None
        if path == "/session":
            value = json.loads(body)["desiredCapabilities"]
        elif path.endswith("/network_connection"):
            value = 2 if network == "wifi" else 4
        elif path.endswith("/element"):
            query = json.loads(body)["value"]
            found = [i for key, i in ids.items() if key in query]
            status, value = (0, {"ELEMENT": found[0]}) if found else (7, {"message": "no such element"})
        elif path.endswith("/element/0/click"):
            shown, tests = results[min(tests, len(results) - 1)], tests + 1
        elif m := re.search(r"/element/([12])/attribute/text$", path):
            value = shown[int(m.group(1)) - 1]
        elif path.endswith("/screenshot"):
            value = SCREEN
        elif path.endswith(("/app/close", "/app/launch")):
            shown = ["", ""]
        elif not (path.endswith("/implicit_wait") or self.command == "DELETE"):
            status, value = 9, {"message": "unknown command"}
        print(self.command, path, "->", status, "PNG" if value is SCREEN else value, flush=True)
        data = json.dumps({"sessionId": "1", "status": status, "value": value}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_DELETE = answer

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", 4723), Phone).serve_forever()
