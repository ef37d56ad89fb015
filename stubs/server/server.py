#!/usr/bin/env python3
"""STAND-IN for the app's remote tracks: a small HTTP and SHOUTcast-style server on this machine.

It serves the files in files/ (the remote tracks and the .m3u playlist), a live stream on /live
and that stream's SHOUTcast status page on /7.html, whose figures are counted from the server's
own connections to /live. It listens on 127.0.0.1 only; the port is a setting:
    python3 stubs/server/server.py [--port PORT]    (default 8765, or $GURISONGS_STUB_PORT)
"""
import argparse
import math
import os
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
MAX_LISTENERS = 32
BITRATE = 64  # kbps of the live stream: 8000 samples a second of 8-bit mono
SONG = "Guri Live Tone"

lock = threading.Lock()
listeners = {"current": 0, "peak": 0, "unique": set()}
# One second of a 330 Hz tone, the live stream's endless content.
TONE = bytes(int(128 + 60 * math.sin(2 * math.pi * 330 * i / 8000)) for i in range(8000))


class Handler(SimpleHTTPRequestHandler):
    extensions_map = {".wav": "audio/x-wav", ".m3u": "audio/x-mpegurl", "": "application/octet-stream"}

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=FILES, **kwargs)

    def do_GET(self):
        if self.path == "/7.html":
            self.status_page()
        elif self.path == "/live":
            self.live()
        else:
            super().do_GET()

    def status_page(self):
        with lock:
            figures = (listeners["current"], 1, listeners["peak"], MAX_LISTENERS,
                       len(listeners["unique"]), BITRATE)
        body = ("<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % (figures + (SONG,))).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def live(self):
        with lock:
            listeners["current"] += 1
            listeners["peak"] = max(listeners["peak"], listeners["current"])
            listeners["unique"].add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/basic")
            self.send_header("icy-name", SONG)
            self.send_header("icy-br", str(BITRATE))
            self.end_headers()
            while True:
                self.wfile.write(TONE)
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with lock:
                listeners["current"] -= 1

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("GURISONGS_STUB_PORT", 8765)))
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("Stand-in server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
