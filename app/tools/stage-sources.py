#!/usr/bin/env python3
"""Stages the app's sources that build into OUT as symbolic links.

usage: stage-sources.py SRC_DIR EXCLUDED_LIST OUT [all]
Left out: the pieces (A.2.kt, A.3.java: another copy or the rest of class A, kept in the repo) and,
unless the last argument is "true", the files named in EXCLUDED_LIST (paths relative to SRC_DIR,
one a line, # comments): the files that do not compile yet.
"""
import os, re, shutil, sys

src, excluded_list, out = sys.argv[1:4]
stage_all = len(sys.argv) > 4 and sys.argv[4] == "true"
PIECE = re.compile(r"\.[0-9]+\.(kt|java)$")

excluded = set()
if not stage_all and os.path.exists(excluded_list):
    for line in open(excluded_list, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)

shutil.rmtree(out, ignore_errors=True)
count = 0
for root, _, files in os.walk(src):
    for name in files:
        path = os.path.join(root, name)
        rel = os.path.relpath(path, src)
        if PIECE.search(name) or rel in excluded or not name.endswith((".kt", ".java")):
            continue
        target = os.path.join(out, rel)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        os.symlink(os.path.abspath(path), target)
        count += 1
print(f"staged {count} sources, {len(excluded)} excluded")
