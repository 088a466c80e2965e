#!/usr/bin/env python3
"""Stand-in for the reporting server that the library talks to, for local runs of the example.

It is not the real service: it keeps its devices in memory, listens on localhost only, and plays
the person in the web console through POST /console/approve. It answers the calls that
DeviceRegistration and PritaTix.submitReport make:

  POST /v1/devices/register   register a device, or return the state of the one named by its token
  GET  /v1/devices/status     the state of the device named by X-Reporter-Device
  POST /console/approve       form field code: approve the device that shows that code
  POST /v1/reports            store an uploaded report as DIR/<submissionId>.json

Usage: python3 stubs/reporter_server.py --port 8787 --api-key KEY --reports DIR
"""
import argparse
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LEASE_SECONDS = 300


class Devices:
    def __init__(self):
        self.lock = threading.Lock()
        self.by_token = {}
        self.by_installation = {}

    def register(self, token, installation_id, label):
        with self.lock:
            if token in self.by_token:
                return self.by_token[token], False
            if installation_id in self.by_installation:
                return None, False
            device = {
                "token": secrets.token_urlsafe(24),
                "installationId": installation_id,
                "label": label,
                "status": "pending",
                "code": "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6)),
            }
            self.by_token[device["token"]] = device
            self.by_installation[installation_id] = device
            return device, True

    def approve(self, code):
        with self.lock:
            for device in self.by_token.values():
                if device["code"] == code and device["status"] == "pending":
                    device["status"] = "approved"
                    device["code"] = None
                    return device
            return None


def state(device):
    approved = device["status"] == "approved"
    return {"status": device["status"], "code": device["code"], "leaseSeconds": LEASE_SECONDS if approved else 0}


def handler_for(api_key, reports, devices):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, body=None):
            data = json.dumps(body if body is not None else {}).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def body(self):
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))

        def authorized(self):
            return self.headers.get("Authorization") == "Bearer " + api_key

        def device(self):
            return devices.by_token.get(self.headers.get("X-Reporter-Device"))

        def do_GET(self):
            if self.path != "/v1/devices/status":
                return self.reply(404, {"error": "not found"})
            if not self.authorized():
                return self.reply(401, {"error": "wrong api key"})
            device = self.device()
            if device is None:
                return self.reply(403, {"error": "unknown device"})
            self.reply(200, state(device))

        def do_POST(self):
            raw = self.body()
            if self.path == "/console/approve":
                code = (parse_qs(raw.decode()).get("code") or [""])[0].strip().upper()
                device = devices.approve(code)
                if device is None:
                    return self.reply(404, {"error": "no device shows that code"})
                print(f"approved device {device['label']} ({device['installationId']})", flush=True)
                return self.reply(200, state(device))
            if not self.authorized():
                return self.reply(401, {"error": "wrong api key"})
            try:
                data = json.loads(raw or b"{}")
            except ValueError:
                return self.reply(400, {"error": "body is not JSON"})
            if self.path == "/v1/devices/register":
                return self.register(data)
            if self.path == "/v1/reports":
                return self.report(data)
            self.reply(404, {"error": "not found"})

        def register(self, data):
            installation_id = data.get("installationId")
            if not isinstance(installation_id, str) or not installation_id:
                return self.reply(400, {"error": "installationId is required"})
            device, new = devices.register(
                self.headers.get("X-Reporter-Device"), installation_id, str(data.get("label") or "device"))
            if device is None:
                return self.reply(409, {"error": "installation id is bound to another device"})
            answer = state(device)
            if new:
                answer["deviceToken"] = device["token"]
            if device["code"]:
                print(f"device {device['label']} waits for approval with code {device['code']}: "
                      f"curl -d code={device['code']} http://localhost:{self.server.server_port}/console/approve",
                      flush=True)
            self.reply(200, answer)

        def report(self, data):
            device = self.device()
            if device is None or device["status"] != "approved":
                return self.reply(403, {"error": "device not approved"})
            submission_id = data.get("submissionId")
            consent = data.get("consent") or {}
            if (not isinstance(submission_id, str) or not submission_id.strip()
                    or os.path.basename(submission_id) != submission_id
                    or not isinstance(data.get("title"), str) or not data["title"].strip()
                    or consent.get("accepted") is not True):
                return self.reply(400, {"error": "submissionId, title and accepted consent are required"})
            with open(os.path.join(reports, submission_id + ".json"), "w", encoding="utf-8") as out:
                json.dump(data, out, indent=2)
            print(f"report {submission_id}: {data['title']!r}, {len(data.get('events') or [])} events, "
                  f"{len(data.get('frames') or [])} frames, "
                  f"{'with' if data.get('screenshot') else 'no'} screenshot", flush=True)
            self.reply(201, {"id": submission_id})

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Local stand-in for the reporting server.")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--reports", required=True, help="folder that receives the reports")
    args = parser.parse_args()
    os.makedirs(args.reports, exist_ok=True)
    server = ThreadingHTTPServer(("localhost", args.port), handler_for(args.api_key, args.reports, Devices()))
    print(f"reporting server stand-in on http://localhost:{args.port}, reports in {args.reports}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
