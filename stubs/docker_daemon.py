#!/usr/bin/env python3
# Docker daemon stand-in: answers only the container inspect call.
# Usage: docker_daemon.py PORT CONTAINER_ID CONTAINER_PORT:HOST_PORT...
import http.server, json, sys

port, container_id, mappings = int(sys.argv[1]), sys.argv[2], sys.argv[3:]
ports = {}
for mapping in mappings:
    container_port, host_port = mapping.split(':')
    ports.setdefault(container_port + '/tcp', []).append({'HostIp': '0.0.0.0', 'HostPort': host_port})


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split('?')[0].endswith('/containers/%s/json' % container_id):
            status, body = 200, {'NetworkSettings': {'Ports': ports}}
        else:
            status, body = 404, {'message': 'No such container'}
        self.send_response(status)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


http.server.HTTPServer(('127.0.0.1', port), Handler).serve_forever()
