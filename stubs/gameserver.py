#!/usr/bin/env python3
"""Stand-in for the Lorvitra game server: a TCP listener on the SRV target's port. A player that joins
sends its name on one line; the name is appended to players.log and answered with a welcome line.

Usage: gameserver.py PORT PLAYERS_LOG"""
import socketserver, sys

port, log = int(sys.argv[1]), sys.argv[2]


class Player(socketserver.StreamRequestHandler):
    def handle(self):
        name = self.rfile.readline().decode('utf-8', 'replace').strip()
        if name:  # a bare connection is only a check that the server is up
            with open(log, 'a', encoding='utf-8') as f:
                f.write(name + '\n')
            print('joined:', name, flush=True)
            self.wfile.write(('Bienvenue sur Lorvitra, %s\n' % name).encode('utf-8'))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(('127.0.0.1', port), Player).serve_forever()
