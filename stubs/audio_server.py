#!/usr/bin/env python3
"""Stand-in for the app's audio server (which can't be had here): serves a few short generated
tones, placeholder media, over HTTP on localhost. The bundled playlist (res/values/arrays.xml)
points at http://127.0.0.1:8765/.

    python3 stubs/audio_server.py [port]
"""
import http.server
import math
import struct
import sys

RATE = 8000


def info_chunk(tags):
    """A RIFF LIST/INFO chunk holding the track's tags."""
    body = b"INFO"
    for key, value in tags.items():
        data = value.encode() + b"\0"
        if len(data) % 2:
            data += b"\0"
        body += key.encode() + struct.pack("<I", len(data)) + data
    return b"LIST" + struct.pack("<I", len(body)) + body


def tone(frequency, seconds, tags):
    """A mono 8-bit WAV of a sine tone."""
    samples = bytes(int(128 + 100 * math.sin(2 * math.pi * frequency * i / RATE)) for i in range(int(RATE * seconds)))
    fmt = b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
    data = b"data" + struct.pack("<I", len(samples)) + samples
    body = b"WAVE" + fmt + (info_chunk(tags) if tags else b"") + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


TRACKS = {
    "/ballade.wav": tone(440, 2, {"INAM": "Ballade", "IART": "Stand-in Pianist", "IPRD": "Placeholder Album", "IGNR": "Classical"}),
    "/nocturne.wav": tone(523, 2, {"INAM": "Nocturne", "IART": "Stand-in Pianist", "IPRD": "Placeholder Album", "IGNR": "Classical"}),
    "/radio": tone(330, 5, None),
}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        track = TRACKS.get(self.path)
        if track is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(track)))
        self.end_headers()
        self.wfile.write(track)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
