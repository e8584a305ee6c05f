"""Stand-in for the bureau's web service (config.serverIP), which cannot be had.

Serves every endpoint that config.java names, over HTTPS, from data.json beside it and from what
the app sends: a case sent gets a new serial, uploads are kept under the name they were sent with,
and closed cases answer their reply files.
Usage: server.py CERT KEY UPLOAD_DIR [PORT]
"""
import datetime
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
CASES = {c["CaseNo"]: c for c in DATA["cases"]}
ITEMS = {str(i["idx"]): i for i in DATA["applyitems"]}
LOCK = threading.Lock()
UPLOADS = sys.argv[3]
PDF = (b"%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
       b"2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")


def record(case):
    """A case as android_record.aspx answers it; JSON null where nothing is known yet."""
    fields = ["CaseNo", "Apply_FillDate", "ApplySub_CalCloseDate", "ApplySub_CloseDate", "F8", "F9",
              "status", "attachment"]
    answer = {k: case[k] for k in fields}
    answer["name"] = ITEMS[str(case["applyitem_idx"])]["name"]
    if case["status"] == "結案" and case["token"]:
        answer["token"] = case["token"]
    return answer


def submit(form):
    item = ITEMS.get(form.get("applyitem_idx", ""))
    if item is None:
        return {"success": 0}
    today = datetime.date.today()
    with LOCK:
        serial = "%s%03d" % (today.strftime("%Y%m%d"), len(CASES) + 1)
        CASES[serial] = {"CaseNo": serial, "applyitem_idx": item["idx"], "form": form,
                         "Apply_FillDate": today.strftime("%Y/%m/%d"),
                         "ApplySub_CalCloseDate": (today + datetime.timedelta(days=item["days"])).strftime("%Y/%m/%d"),
                         "ApplySub_CloseDate": None, "F8": None, "F9": None, "status": "收件中",
                         "attachment": "1", "token": []}
    return {"success": 1, "serial": serial, "TaxList_Days": str(item["days"]), "tip": item["tip"]}


def upload(folder, body, content_type):
    """Keeps the file of a multipart body under the file name it was sent with."""
    boundary = content_type.split("boundary=", 1)[1].strip().encode()
    part = body.split(b"--" + boundary)[1]
    head, _, content = part.partition(b"\r\n\r\n")
    name = head.decode("utf-8").split('filename="', 1)[1].split('"', 1)[0]
    os.makedirs(os.path.join(UPLOADS, folder), exist_ok=True)
    with open(os.path.join(UPLOADS, folder, os.path.basename(name)), "wb") as f:
        f.write(content[:-2] if content.endswith(b"\r\n") else content)
    return "uploaded " + name


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if content_type.startswith("application/json")
                    else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        page = url.path.rsplit("/", 1)[-1]
        if page == "android_dataUpdate.aspx":
            self.answer(200, {"updateTable": [DATA["updated"]]})
        elif page == "android_data.aspx":
            self.answer(200, {k: DATA[k] or "0" for k in
                              ["types", "applyitems", "units", "units2", "filelinks", "texts", "dropdownItems"]})
        elif page == "android_celldata.aspx":
            self.answer(200, {"cells": [c for c in DATA["cells"] if str(c["applyitem_idx"]) == q.get("applyitem_idx")]})
        elif page == "android_record.aspx":
            with LOCK:
                found = [record(CASES[s]) for s in q.get("in", "").split(",") if s in CASES]
            self.answer(200, {"records": found})
        elif page == "android_mailurl.aspx":
            self.answer(200, {"url": "https://%s/android2/mail.html" % self.headers["Host"]})
        elif page == "mail.html":
            self.answer(200, "<html><body><h1>意見信箱</h1><form method='post'><textarea name='m'></textarea>"
                             "<input type='submit'></form></body></html>", "text/html; charset=utf-8")
        elif page == "DownldReplyFile.ashx":
            case = CASES.get(q.get("caseNo"))
            if case and case["status"] == "結案" and q.get("Token") in case["token"]:
                self.answer(200, PDF, "application/pdf")
            else:
                self.answer(404, "no such reply file", "text/plain; charset=utf-8")
        else:
            self.answer(404, "not found", "text/plain; charset=utf-8")

    def do_POST(self):
        page = urlsplit(self.path).path.rsplit("/", 1)[-1]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if page == "android_submit.aspx":
            form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
            self.answer(200, submit(form))
        elif page in ("android_uploadImg.aspx", "android_reattach.aspx"):
            self.answer(200, upload(page.split(".")[0], body, self.headers["Content-Type"]), "text/plain; charset=utf-8")
        else:
            self.answer(404, "not found", "text/plain; charset=utf-8")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[4]) if len(sys.argv) > 4 else 444), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in serving on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
