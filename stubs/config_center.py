#!/usr/bin/env python3
"""Stand-in for the config center, a server that can't be had here.

It answers PropertyReaderUtil's POST of the form field
condition={"DOMAIN":...,"MODULE":...,"FILENAME":...} with the rows of a JSON data file (a list of
{"DOMAIN","MODULE","FILENAME","ATTR_NAME","ATTR_VALUE"}) that match all three, as
{"CODE":0,"RESULT":{"DATALIST":[...]}}. The file is read again on each call.

    python3 stubs/config_center.py PORT ROWS.json
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

KEYS = ("DOMAIN", "MODULE", "FILENAME")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        condition = json.loads(parse_qs(body).get("condition", ["{}"])[0])
        with open(sys.argv[2], encoding="utf-8") as f:
            rows = json.load(f)
        found = [row for row in rows if all(row.get(k) == condition.get(k) for k in KEYS)]
        reply = json.dumps({"CODE": 0, "RESULT": {"DATALIST": found}}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
