#!/usr/bin/env python3
"""Bubbles' score service: a plain stand-in for the game's server, not a rebuild of it.

Only enough for the game's client (app.game.RecordStorage, GameScreen) to run. It keeps the
players and their scores in memory while it runs, and listens on 127.0.0.1 only.
Run: python3 stubs/score_server.py [port]   (default 8642, the JAD's zedscores)

A request is a POST: type byte, the player's name (Java writeUTF), then by type
  3 a player with no name yet        -> 0
  2 register the name's bytes        -> 0, or 3 + a free variant (writeUTF) when taken
  0 submit: 1, 1, 3, long score, 9   -> 0 + the all-time table
  1 fetch: kind (1 all-time, 2 this week), 9 -> 0 + the table
An unknown player on 0 or 1 -> 7; a malformed body -> 6 + error byte 1.
A table: count byte, the player's rank int (0: none), per row the name (writeUTF), the month
of the score (3 letters, "DEC") and long points; at most 10 rows, a player's best score each,
the last row the player's own when ranked below them.
"""
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

MONTHS = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC"
ROWS = 10
players = {}  # name -> [(points, time), ...], from 0 points when registered


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def week_start():
    t = time.localtime()
    return time.mktime((t.tm_year, t.tm_mon, t.tm_mday - t.tm_wday, 0, 0, 0, 0, 0, -1))


def table(player, since):
    best = []
    for name, scores in players.items():
        kept = [s for s in scores if s[1] >= since]
        if kept:
            points, when = max(kept)
            best.append((-points, when, name))
    best.sort()
    rank = next((i + 1 for i, row in enumerate(best) if row[2] == player), 0)
    rows = best[:ROWS]
    if rank > ROWS:
        rows[-1] = best[rank - 1]
    out = struct.pack(">Bi", len(rows), rank)
    for points, when, name in rows:
        month = time.localtime(when).tm_mon * 3
        out += utf(name) + MONTHS[month - 3:month].encode() + struct.pack(">q", -points)
    return out


def free_name(name):
    """The name itself when no player has it (in any case), else a free variant: BOB2, BOB3..."""
    taken = {n.casefold() for n in players}
    variant, n = name, 1
    while variant.casefold() in taken:
        n += 1
        variant = name[:8 - len(str(n))] + str(n)
    return variant


def answer(body):
    kind, length = struct.unpack_from(">BH", body)
    name = body[3:3 + length].decode("utf-8")
    rest = body[3 + length:]
    if kind == 3:
        return b"\0"
    if kind == 2:
        wanted = rest.decode("utf-8")
        if not (3 <= len(wanted) <= 8 and wanted.isalnum()):
            raise ValueError(wanted)
        free = free_name(wanted)
        if free != wanted:
            return b"\3" + utf(free)
        players[wanted] = [(0, time.time())]
        return b"\0"
    if kind == 0:
        a, b, c, points, end = struct.unpack(">BBBqB", rest)
        if (a, b, c, end) != (1, 1, 3, 9):
            raise ValueError(rest)
        if name not in players:
            return b"\7"
        players[name].append((points, time.time()))
        return b"\0" + table(name, 0)
    if kind == 1:
        which, end = struct.unpack(">BB", rest)
        if which not in (1, 2) or end != 9:
            raise ValueError(rest)
        if name not in players:
            return b"\7"
        return b"\0" + table(name, 0 if which == 1 else week_start())
    raise ValueError(kind)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            reply = answer(body)
        except (ValueError, struct.error):  # UnicodeDecodeError is a ValueError
            reply = b"\6\1"
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    print("score service stand-in on http://127.0.0.1:%d/scores" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
