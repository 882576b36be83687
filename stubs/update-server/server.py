#!/usr/bin/env python3
"""Stand-in for the program's update server (UpdateFrame/UpdateTask): a plain HTTP file server
that asks for Basic authentication, so a wrong user or password gets 401 ("Acceso denegado").
Usage: server.py DIR [PORT [USER PASSWORD]]  (defaults: 8765 cont cont). DIR holds update.txt,
written by `Cont update` with 9 arguments, and the jar it names in UPDATE."""
import base64, functools, http.server, sys

root = sys.argv[1]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
user, password = (sys.argv[3], sys.argv[4]) if len(sys.argv) > 4 else ("cont", "cont")
expected = "Basic " + base64.b64encode(f"{user}:{password}".encode()).decode()

class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.headers.get("Authorization") != expected:
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="update"')
            self.end_headers()
            return
        super().do_GET()

http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=root)).serve_forever()
