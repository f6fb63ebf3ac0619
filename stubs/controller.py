#!/usr/bin/env python3
"""Stand-in for a well controller (the real device is not available here).

It serves one .arh archive over the program's Modbus functions on a pseudo-terminal that is
linked under a serial port name (default /dev/ttyUSB0, which the port list shows):
  0x32 block            -> record count (bytes 4-6) and record size in bytes (7-8) of the block
  0x34 block index count -> 13 bytes (address, function, block, 0, index, count, text length),
                            the archive text of those records, CRC
Blocks: 0 header (up to and including its ':'), 1 settings (one register a record),
2 measurement records, 3 alarm records. Frames with a wrong CRC get no answer.
Written from what ModBusUI, Request32 and Request34 send and expect.

    python3 stubs/controller.py ARCHIVE.arh [--link /dev/ttyUSB0] [--measure-registers 10]
                                            [--alarm-registers 26]
"""
import argparse
import errno
import os
import time
import tty


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def load_blocks(path, measure_registers, alarm_registers):
    with open(path, encoding="ascii") as f:
        text = "".join(line.rstrip("\r\n") for line in f)
    head, rest = text.split(":", 1)
    settings, measures, alarms = rest.split(".:")

    def records(block, size):
        return [block[i:i + size] for i in range(0, len(block), size)]

    return [[head + ":"], records(settings, 4), records(measures, measure_registers * 4),
            records(alarms, alarm_registers * 4)]


def answer(frame, blocks):
    address, function, block = frame[0], frame[1], frame[2]
    records = blocks[block]
    if function == 0x32:
        count, size = len(records), len(records[0]) // 2 if records else 0
        body = bytes([address, 0x32, block, 0, count >> 16 & 0xFF, count >> 8 & 0xFF, count & 0xFF,
                      size >> 8 & 0xFF, size & 0xFF])
    else:
        index = int.from_bytes(frame[4:7], "big")
        count = int.from_bytes(frame[7:10], "big")
        text = "".join(records[index:index + count]).encode("ascii")
        body = bytes(frame[:10]) + len(text).to_bytes(3, "big") + text
    return body + crc16(body)


def serve(blocks, link):
    master, slave = os.openpty()
    tty.setraw(slave)
    name = os.ttyname(slave)
    os.close(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(name, link)
    print("serving on", link, "->", name, flush=True)
    buffer = b""
    while True:
        try:
            buffer += os.read(master, 1024)
        except OSError as e:
            # EIO: the program has closed the port; wait for it to open it again
            if e.errno != errno.EIO:
                raise
            time.sleep(0.05)
            continue
        while len(buffer) >= 2:
            need = {0x32: 5, 0x34: 12}.get(buffer[1])
            if need is None:
                buffer = buffer[1:]
                continue
            if len(buffer) < need:
                break
            frame, buffer = buffer[:need], buffer[need:]
            if crc16(frame[:-2]) != frame[-2:] or frame[2] > 3:
                print("refused frame", frame.hex(), flush=True)
                continue
            os.write(master, answer(frame, blocks))


def main():
    parser = argparse.ArgumentParser(description="Controller stand-in serving one .arh archive")
    parser.add_argument("archive")
    parser.add_argument("--link", default="/dev/ttyUSB0")
    parser.add_argument("--measure-registers", type=int, default=10,
                        help="registers in one measurement record (6 + measures)")
    parser.add_argument("--alarm-registers", type=int, default=26,
                        help="registers in one alarm record (channels x (5 + fastSize))")
    args = parser.parse_args()
    serve(load_blocks(args.archive, args.measure_registers, args.alarm_registers), args.link)


if __name__ == "__main__":
    main()
