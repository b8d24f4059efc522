#!/usr/bin/env python3
"""Stand-in for the counting scale, a device these machines lack (not the device's own code).

Each argument is one closeout, comma-separated, in the order of the Out columns that the program
reads: user_id,cas_id,reg_id,clear,expected,bank,pick_up,take,other_media,
z100,z50,z20,z10,z5,z2,z1,y100,y50,y25,y10,y5,y1 (amounts per denomination; missing trailing
values are 0). The records go to a fresh SQLite file with table Out, one second apart. The file
is announced as absuite:127.0.0.1:<port>:<size> on 224.0.0.28:5358 with multicast TTL 0, so the
datagram never leaves this machine, and sent to the one connection that comes.

    python3 stubs/scale.py "Ann,Bob,R1,0,600,200,50,350,0,300,0,0,0,0,0,0,0,0,1"
"""
import os
import socket
import sqlite3
import sys
import tempfile
import time

COLUMNS = ("user_id,cas_id,reg_id,clear,expected,bank,pick_up,take,other_media,"
           "z100,z50,z20,z10,z5,z2,z1,y100,y50,y25,y10,y5,y1").split(",")


def write_records(path, records):
    db = sqlite3.connect(path)
    types = ["TEXT"] * 3 + ["INTEGER"] + ["REAL"] * (len(COLUMNS) - 4)
    db.execute("CREATE TABLE Out (create_date INTEGER, "
               + ", ".join(c + " " + t for c, t in zip(COLUMNS, types)) + ")")
    now = int(time.time() * 1000)
    for n, record in enumerate(records):
        values = record.split(",")
        values += ["0"] * (len(COLUMNS) - len(values))
        row = [now + 1000 * n] + values[:3] + [int(values[3])] + [float(v) for v in values[4:]]
        db.execute("INSERT INTO Out VALUES (" + ",".join("?" * len(row)) + ")", row)
    db.commit()
    db.close()


def main(records):
    fd, path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    os.remove(path)
    write_records(path, records)
    with open(path, "rb") as f:
        data = f.read()
    os.remove(path)

    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.bind(("127.0.0.1", 0))
    server.listen(1)
    server.settimeout(30)
    port = server.getsockname()[1]

    announcer = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    announcer.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 0)
    announcer.sendto(f"absuite:127.0.0.1:{port}:{len(data)}".encode(), ("224.0.0.28", 5358))
    announcer.close()

    conn, _ = server.accept()
    conn.sendall(data)
    conn.close()
    server.close()
    print(f"sent {len(records)} record(s), {len(data)} bytes")


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    main(sys.argv[1:])
