#!/bin/sh
# Builds the bundled databases from the SQL beside this script, with the sqlite3 CLI and zip:
# target/gen-res/raw/cn.zip, cnpub.zip and cnuser.zip, each holding <name>.sqlite at its top level
# (raw resources R.raw.cn, R.raw.cnpub, R.raw.cnuser once target/gen-res is given to aapt with -S).
set -e
sql=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$sql/../../.." && pwd)
work="$root/target/gen-sql"
out="$root/target/gen-res/raw"
rm -rf "$work"
mkdir -p "$work" "$out"
cd "$sql"    # readfile() paths in the SQL are relative to src/main/sql
for db in cn cnpub cnuser; do
	sqlite3 -bail "$work/$db.sqlite" ".read $db-schema.sql" ".read $db-sample.sql"
	rm -f "$out/$db.zip"
	(cd "$work" && zip -q -X "$out/$db.zip" "$db.sqlite")
done
