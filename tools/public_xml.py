#!/usr/bin/env python3
"""Writes res/values/public.xml: the ids that the first commit's R pieces give, for each resource
that the project holds (its res/ and the apklibs' res, unpacked by the build under target/apklib).
aapt then keeps those ids and gives the other resources free ones.
Run from the project root after `mvn generate-sources`: python3 tools/public_xml.py"""
import glob, os, re
import xml.etree.ElementTree as ET

PIECES = "src/main/java/com/garbenor/waiqing_dichan/R*.java"
RES_DIRS = ["res"] + sorted(glob.glob("target/apklib/*/res"))
SKIP = {"styleable"}

def ids_in_pieces():
    ids = {}
    for path in sorted(glob.glob(PIECES)):
        kind = None
        for line in open(path, encoding="utf-8"):
            m = re.search(r"class\s+(\w+)\s*\{", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
            if m and kind not in SKIP:
                ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids

def held():
    names = {}
    for res in RES_DIRS:
        for d in os.listdir(res):
            kind = d.split("-")[0]
            for f in os.listdir(os.path.join(res, d)):
                path = os.path.join(res, d, f)
                if kind != "values":
                    names[(kind, f.split(".")[0])] = f.split(".")[0]
                    continue
                if f == "public.xml":
                    continue
                root = ET.parse(path).getroot()
                for el in list(root) + [a for s in root.iter("declare-styleable") for a in s]:
                    name = el.get("name")
                    if not name or ":" in name or el.tag == "declare-styleable":
                        continue
                    tag = el.get("type") if el.tag == "item" else el.tag
                    tag = "array" if tag.endswith("-array") else tag
                    names[(tag, name.replace(".", "_"))] = name
    return names

ids, names = ids_in_pieces(), held()
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/public_xml.py. -->", "<resources>"]
for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
    if (kind, name) in names:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, names[(kind, name)], value))
lines.append("</resources>")
open("res/values/public.xml", "w", encoding="utf-8").write("\n".join(lines) + "\n")
print(len(lines) - 3, "ids kept")
